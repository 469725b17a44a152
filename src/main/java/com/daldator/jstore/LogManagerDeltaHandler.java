package com.daldator.jstore;

import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * This handler is used to build a delta file, that is, to find all the log
 * entries since a given stamp. The {@link LogManager} is parsed via a SAX
 * parser. When the start stamp is reached, all the subsequent log entries (up
 * to the end of the log file) are written to the given stream.
 * 
 */
public class LogManagerDeltaHandler extends LogManagerHandler {

  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(LogManagerDeltaHandler.class);

  /** The stamp to start from */
  Stamp startStamp;

  /** The stream where the XML delta will be written to */
  PrintStream ps;

  /** Is the given stamp found in the log */
  boolean found;

  /** Is the given stamp included in the delta */
  int includeStartStamp;

  /** Number of log entries written to the delta */
  int opCounter = 0;

  /**
   * Constructor
   * 
   * @param os - The stream where the XML operations will be written to
   * @param st - The stamp to start from
   * @param includeTheStamp - is the given stamp included in the delta
   */
  LogManagerDeltaHandler(OutputStream os, Stamp st, boolean includeTheStamp) {
    startStamp = st;
    // This offset is subtracted from the comparison. With 0 the start stamp itself qualifies
    // (compare >= 0); with 1 only strictly newer stamps do (compare - 1 >= 0).
    includeStartStamp = includeTheStamp ? 0 : 1;
    try {
      // If UTF-8 cannot be used, ps stays null and the first println throws NullPointerException.
      ps = new PrintStream(os, false, "UTF-8");
    } catch (Exception e) {
      logger.error(e, e);
    }
  }

  public void processAnyLogEntry(LogEntry logEntry) {
    Stamp stamp = logEntry.getStamp();
    // Entries without a stamp never open the window. Once it is open, every later entry is
    // written, stamped or not, even if its stamp is older.
    if (!found && stamp != null && stamp.compareTo(startStamp) - includeStartStamp >= 0) {
      found = true;
    }
    if (found) {
      ps.println(logEntry.toXML());
      opCounter++;
    }
  }

  public void processInnerLogEntry(InnerLogEntry innerLogEntry) {
    processAnyLogEntry(innerLogEntry);
  }

  public void processStorableLogEntry(StorableLogEntry storableLogEntry) {
    processAnyLogEntry(storableLogEntry);
  }
}
