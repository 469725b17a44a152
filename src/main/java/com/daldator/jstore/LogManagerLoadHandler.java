package com.daldator.jstore;

import org.apache.log4j.Logger;

/**
 * This handler is used to load the {@link LogManager} into the {@link Store},
 * all the entries are parsed, {@link StorableLogEntry} instantiated as
 * {@link Storable} objects. The {@link Store} controls of the validity of every
 * entries.
 * 
 * This handler implements the SAX ContentHandler to catch all the
 * entries in {@link LogManager}. The <code>startElement</code> method is
 * overwritten to actually parse the entry in a {@link InnerLogEntry} or
 * {@link StorableLogEntry} depending of the XML tag.
 */

public class LogManagerLoadHandler extends LogManagerHandler {

  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(LogManagerLoadHandler.class);

  /** The current active store */
  Store store;

  /** The log manager : needed to set the log greatest stamp */
  LogManager logMgr;

  /** Should it call store#processStorableLogEntry */
  boolean processStorable;

  /** Should it call store#processInnerLogEntry */
  boolean processInner;

  /** The greatest time in the store */
  Stamp greatestStamp;

  LogManagerLoadHandler(Store store, LogManager logMgr, boolean processStorable, boolean processInner) {
    this.store = store;
    this.logMgr = logMgr;
    this.processStorable = processStorable;
    this.processInner = processInner;
  }

  public Stamp getGreatestStamp() {
    return greatestStamp;
  }

  void computeGreatestStamp(LogEntry logEntry) {
    Stamp stamp = logEntry.getStamp();
    if (stamp == null) {
      return;
    }

    // Only stamped entries are indexed. Here the locator must not be null, unlike in
    // getLocatorLineNumber.
    logMgr.indexLogEntry(logEntry, locator.getLineNumber() - 1);

    // A progress-table stamp greater than the current log line stamp is tolerated.
    Stamp progressTableStamp = store.getProgressStamp();
    if (progressTableStamp != null) {
      if (progressTableStamp.compareTo(stamp) > 0) {
      }
    }

    // We consider the entry stamp which is created by the server at sync time,
    // but also the "creation stamp" which can be set when a Storable is stored.
    Stamp greatest = stamp;
    if (logEntry instanceof StorableLogEntry) {
      // The ID of a storable is read as a stamp string, so its creation stamp can go past the sync
      // stamp.
      Stamp idStamp = new Stamp(((StorableLogEntry) logEntry).getID());
      // Only the sign counts: the URID branch of Stamp.compareTo returns String.compareTo, which
      // can be any value.
      switch (Integer.signum(idStamp.compareTo(stamp))) {
        case -1:
          greatest = stamp;
          break;
        case 1:
          greatest = idStamp;
          break;
        default:
          greatest = idStamp;
      }
    }

    // prepares the Stamp that is committed on the Store (greatestStamp)
    switch (Integer.signum(greatest.compareTo(greatestStamp))) {
      case 1:
        greatestStamp = greatest;
        break;
    }
  }

  /**
   * process the inner entries ONLY
   */
  public void processInnerLogEntry(InnerLogEntry innerLogEntry) {
    computeGreatestStamp(innerLogEntry);
    if (processInner) {
      store.processInnerLogEntry(innerLogEntry);
    }
  }

  public void processStorableLogEntry(StorableLogEntry storableLogEntry) {
    computeGreatestStamp(storableLogEntry);
    if (processStorable) {
      store.processStorableLogEntry(storableLogEntry);
    }
  }

  public void handleLogEntryException(LogEntry logEntry) {
    // With no store, or no load report, the failure is only logged.
    if (store == null) {
      logger.warn("handleLogEntryException: store is null. LogEntry: " + logEntry.toXML());
      return;
    }
    if (logMgr.getLoadReport() == null) {
      logger.warn("handleLogEntryException: logMgr.getLoadReport() is null. LogEntry: " + logEntry.toXML());
      return;
    }
    logMgr.getLoadReport().addJavaError(logEntry);
  }
}
