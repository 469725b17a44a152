/*
 * Collects what one store load found: setters record the file, size, duration and memory, inc
 * methods count operations one at a time, and add methods append failing log entries to one of
 * five lists by kind. getOpCount and getErrorCount derive totals, and clone gives a snapshot whose
 * lists grow apart from the original.
 */
package com.daldator.jstore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a load of a store found: sizes, times, operation counts and the entries that failed.
 */
public class LoadReport implements Cloneable {

  File storeFile;

  /**
   * Kept as given; clone shares this same object with the copy.
   */
  StampTable progressTable;

  long duration;

  long memoryUsed;

  long storeSize;

  /**
   * Counters start at 0 and only rise, by one per inc call.
   */
  int createCount;

  int updateCount;

  int deleteCount;

  /**
   * Each list exists from construction, and its getter hands out the live list, so entries added
   * through a getter also show in getErrorCount.
   */
  List<LogEntry> classErrorList = new ArrayList<LogEntry>();

  List<LogEntry> createErrorList = new ArrayList<LogEntry>();

  List<LogEntry> mutationErrorList = new ArrayList<LogEntry>();

  List<LogEntry> stampErrorList = new ArrayList<LogEntry>();

  List<LogEntry> javaErrorList = new ArrayList<LogEntry>();

  /**
   * The copy has its own error lists.
   */
  @Override
  public Object clone() {
    try {
      // super.clone copies counters and references field by field, so without the next lines both
      // reports would share their error lists. The LogEntry objects themselves stay shared.
      LoadReport report = (LoadReport) super.clone();
      report.classErrorList = new ArrayList<LogEntry>(classErrorList);
      report.createErrorList = new ArrayList<LogEntry>(createErrorList);
      report.mutationErrorList = new ArrayList<LogEntry>(mutationErrorList);
      report.stampErrorList = new ArrayList<LogEntry>(stampErrorList);
      report.javaErrorList = new ArrayList<LogEntry>(javaErrorList);
      return report;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public void setStoreFile(File storeFile) {
    this.storeFile = storeFile;
  }

  public StampTable getProgressTable() {
    return progressTable;
  }

  public void setProgressTable(StampTable progressTable) {
    this.progressTable = progressTable;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public long getMemoryUsed() {
    return memoryUsed;
  }

  public void setMemoryUsed(long memoryUsed) {
    this.memoryUsed = memoryUsed;
  }

  public void setStoreSize(long storeSize) {
    this.storeSize = storeSize;
  }

  public int getCreateCount() {
    return createCount;
  }

  public void incCreateCount() {
    createCount++;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  public void incUpdateCount() {
    updateCount++;
  }

  public int getDeleteCount() {
    return deleteCount;
  }

  public void incDeleteCount() {
    deleteCount++;
  }

  /**
   * Creates, updates and deletes together.
   */
  public int getOpCount() {
    // E.g. 3 creates, 2 updates and 1 delete give 6.
    return createCount + updateCount + deleteCount;
  }

  public List<LogEntry> getClassErrorList() {
    return classErrorList;
  }

  public void addClassError(LogEntry entry) {
    classErrorList.add(entry);
  }

  public List<LogEntry> getCreateErrorList() {
    return createErrorList;
  }

  public void addCreateError(LogEntry entry) {
    createErrorList.add(entry);
  }

  public List<LogEntry> getMutationErrorList() {
    return mutationErrorList;
  }

  public void addMutationError(LogEntry entry) {
    mutationErrorList.add(entry);
  }

  public List<LogEntry> getStampErrorList() {
    return stampErrorList;
  }

  public List<LogEntry> getJavaErrorList() {
    return javaErrorList;
  }

  public void addJavaError(LogEntry entry) {
    javaErrorList.add(entry);
  }

  /**
   * All errors, of every list.
   */
  public int getErrorCount() {
    // Counts list entries, so one entry added to two lists counts twice.
    return classErrorList.size() + createErrorList.size() + mutationErrorList.size() + stampErrorList.size()
        + javaErrorList.size();
  }
}
