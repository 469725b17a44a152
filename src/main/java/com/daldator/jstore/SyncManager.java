/*
 * Remembers the latest inner sync entry seen in the log and, on demand, parses the log from that
 * sync stamp into per-id operation and data maps, an operation count and the greatest common log
 * entry. processLogEntry records the sync point. The getters for those results first call
 * updateSyncInfo, which reparses only when the cached results are stale and a sync stamp is known.
 * The first parse registers this manager as a store listener, and create, commit-update and delete
 * events mark the cache stale. replaceDivergentSuffix cuts the log at the greatest common entry
 * set by the last successful parse.
 */
package com.daldator.jstore;

import com.daldator.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The <code>SyncManager</code> is the mechanism that enforces consistency
 * between 2 instances of a shared <code>Store</code>. It has predicates to
 * detect whether or not a <code>Store</code> is known by others and then
 * operations to <code>synchronize</code> with such a replicate.
 */

public class SyncManager implements StoreListener, StoreConstants {

  
  public static final String REVISION = "$Revision: 27753 $";
  
	private static final Logger logger = Logger.getLogger(SyncManager.class);	
  
  Store store;
  LogManager logMgr;
  InnerLogEntry lastSync;
  Stamp lastSyncStamp;
  Date lastSyncDate;
  
  LogEntry greatestCommonLogEntry;
  Stamp    greatestCommonStamp;
          
  boolean isUptodate = false;
  boolean isListenerAdded = false;
  
  // Temporary data used during last parsing
  
  TreeMap<String,TreeSet<StorableLogEntry>> opMap = null; 
  TreeMap<String,List<StorableLogEntry>>  dataMap = null;
  int opCount;
  
  public SyncManager(Store store, LogManager logMgr) {
    this.store = store;
    this.logMgr = logMgr;
  }

  /**
   * Entries whose name is not INNER_SYNC are ignored, and each sync entry overwrites the previous
   * one, so the last processed wins.
   */
  void processLogEntry(InnerLogEntry logEntry) {
    if (!INNER_SYNC.equals(logEntry.getName()))
      return;
    lastSync = logEntry;
    lastSyncStamp = lastSync.getStamp();
    
    String dateString = lastSync.getAttributes().get("date");
    // The date attribute is read as epoch milliseconds; a non-numeric value leaves the earlier
    // lastSyncDate in place.
    if (Util.notEmpty(dateString)) {
      try {
        lastSyncDate = new Date(Long.parseLong(dateString));
      }
      catch (NumberFormatException x) {
      }
    }
  }
  
  /**
   * A stamp comes either from a processed sync entry or from setLastSyncStamp.
   */
  public boolean isAvailable() {
    return lastSyncStamp != null;
  }
  
  public Date getLastSyncDate() {
    return lastSyncDate;
  }
  
  public LogEntry getLastSync() {
    return lastSync;
  }

  public void setLastSyncStamp(Stamp lastSyncStamp) {
    this.lastSyncStamp = lastSyncStamp;
  }
  
  public TreeMap<String,TreeSet<StorableLogEntry>> getOpMap() {
    updateSyncInfo();
    return opMap;
  }
  
  public TreeMap<String,List<StorableLogEntry>> getDataMap() {
    updateSyncInfo();
    return dataMap;
  }
  
  public int getOpCount() {
    updateSyncInfo();
    return opCount;
  }
  
  public Stamp getGreatestCommonStamp() {
    updateSyncInfo();
    return greatestCommonStamp;
  }
  
  public String getLogFilename() {
    return store.getLogFilename();
  }
  
  public Store getStore() {
    return store;
  }
  
  public void replaceDivergentSuffix(TreeSet<StorableLogEntry> outOfSyncOps) throws IOException {
    logMgr.replaceSuffix(outOfSyncOps, greatestCommonLogEntry, false, false);
  }

  void updateSyncInfo() {
    // With no sync stamp there is nothing to parse from, so the getters return whatever was
    // cached, null before any parse.
    if (isUptodate)
      return;
    if (lastSyncStamp == null)
      return;

    // Registering before parsing lets any later store change invalidate these results.
    registerListener();
    
    try { 
      LogManagerSyncHandler handler = new LogManagerSyncHandler(lastSyncStamp);
      logMgr.parseLog(handler);
      opMap = handler.getOpMap(); 
      dataMap = handler.getDataMap();
      opCount = handler.getOpCount();
      greatestCommonLogEntry = handler.getGreatestCommonLogEntry();
      greatestCommonStamp = greatestCommonLogEntry.getStamp();
      isUptodate = true;
    }
    catch (LogException x) {
      logger.warn ("An exception occured while updating sync info", x);
    }
  }
  
  void registerListener() {
    // The flag keeps the listener from being added more than once across reparses.
    if (!isListenerAdded) {
      store.addStoreListener(this, true);
      isListenerAdded = true;
    }
  }
  
  /**
   * Indicate that op map or opCount must be recomputed because a change
   * occured since the last call.
   */
  void invalidateSyncInfo() {
    isUptodate = false;
  }

  /**
   * @see com.daldator.jstore.StoreListener#handleCreate(com.daldator.jstore.Storable, boolean)
   */
  public void handleCreate(Storable sto, boolean live) {
    // Create, commit-update and delete all force a reparse; prepare-update changes nothing.
    invalidateSyncInfo();
  }

  /**
   * @see com.daldator.jstore.StoreListener#handlePrepareUpdate(com.daldator.jstore.Storable, java.util.Map, boolean)
   */
  public void handlePrepareUpdate(Storable sto, Map<String,String> map, boolean live) {
  }

  /**
   * @see com.daldator.jstore.StoreListener#handleCommitUpdate(com.daldator.jstore.Storable, com.daldator.jstore.Storable, boolean)
   */
  public void handleCommitUpdate(Storable oldData, Storable newData, boolean live) {
    invalidateSyncInfo();
  }

  /**
   * @see com.daldator.jstore.StoreListener#handleDelete(com.daldator.jstore.Storable, boolean)
   */
  public void handleDelete(Storable sto, boolean live) {
    invalidateSyncInfo();
  }

}
