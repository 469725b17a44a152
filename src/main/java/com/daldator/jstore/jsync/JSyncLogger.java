package com.daldator.jstore.jsync;

import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Writes JSync events as XML entries in log files.<br>
 * 
 * File names are built from the FILE_PREFIX and FILE_SUFFIX constants. A
 * file is created each day, the date is computed from the current timestamp.
 */

public class JSyncLogger implements JSyncConstants {

  public static final String REVISION = "$Revision: 61968 $";

  private static final Logger logger = Logger.getLogger(JSyncLogger.class);

  /**
   * With "yyy", SimpleDateFormat still prints the full year, e.g. jsync_log_2024_03_05.xml.
   */
  static final String DATE_FORMAT = "yyy_MM_dd";

  static final String FILE_PREFIX = "jsync_log_";

  static final String FILE_SUFFIX = ".xml";

  File logDir;

  /**
   * SimpleDateFormat is not thread-safe; it is used only by the synchronized getLogFile.
   */
  SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

  public JSyncLogger(File logDirs) {
    this.logDir = logDirs;

    // create dirs if necessary
    if (logDirs != null && !logDirs.exists()) {
      logDirs.mkdirs();
    }
  }

  public synchronized File getLogFile(Date date) {
    return new File(logDir, FILE_PREFIX + sdf.format(date) + FILE_SUFFIX);
  }

  public List<File> getLogFileList(Date startDate, Date endDate) {
    List<File> fileList = new ArrayList<File>();

    // A reversed range gives an empty list.
    if (startDate.after(endDate)) {
      return fileList;
    }

    Date currentDate = startDate;
    long day = 86400000;
    // Steps one day at a time from startDate; a date past endDate still counts while it falls on
    // endDate's day, which covers endDate's file when start has a later time of day.
    while (!currentDate.after(endDate) || getLogFile(currentDate).equals(getLogFile(endDate))) {
      File logFile = getLogFile(currentDate);
      // Days with no log file are skipped.
      if (logFile.exists()) {
        fileList.add(logFile);
      }
      currentDate = new Date(currentDate.getTime() + day);
    }

    return fileList;
  }

  public String getStatusLabel(int statusCode, Locale locale) {

    try {
      ResourceBundle rb = ResourceBundle.getBundle("com.daldator.jstore.jsync.Messages",
          locale);
      // Labels are looked up under keys such as "sc.1200"; a missing bundle or key gives "Unknown
      // status".
      return rb.getString("sc." + statusCode);
    } catch (MissingResourceException e) {
      return "Unknown status";
    }
  }

  public synchronized void add(JSyncEvent jsyncEvent) {
    // Null events are ignored.
    if (jsyncEvent == null) {
      return;
    }
    
    add(jsyncEvent.getType(), jsyncEvent.getAction(), jsyncEvent.getUrid(),
            jsyncEvent.getStatusCode(), jsyncEvent.getDuration(), jsyncEvent.getJSyncLoggerExtraInfo());
  }

  /**
   * Add a log entry to the current log file.
   * 
   * @param type
   *          Type of interaction <code>in</code>, <code>out</code>,
   *          <code>internal</code>.
   * @param actionName
   *          Jsync action name
   * @param remoteUrid
   *          Urid of the remote replica
   * @param statusCode
   *          the complete result code
   * @param duration
   *          Duration of the request
   * @param extraMap
   *          extra attributes written on the entry
   */
  private synchronized void add(String type, String actionName, String remoteUrid,
      int statusCode, long duration, Map<String, String> extraMap) {
    try {
      // log dir not set, turn off logging
      if (logDir == null) {
        return;
      }
      // Opened in append mode for each entry, so each entry goes to the file for the day it is
      // written.
      PrintStream ps = new PrintStream(new FileOutputStream(getLogFile(new Date())
          .toString(), true), false, "UTF-8");
      StringBuffer sb = new StringBuffer(1024);
      sb.append("<entry type='").append(type).append("' ");
      sb.append("date='").append(System.currentTimeMillis()).append("' ");
      sb.append("action='").append(actionName).append("' ");
      sb.append("urid='").append(XmlUtil.normalize(String.valueOf(remoteUrid))).append("' ");
      sb.append("sc='").append(statusCode).append("' ");
      sb.append("duration='").append(duration).append("' ");
      if (extraMap != null) {
        for (Map.Entry<String, String> me : extraMap.entrySet()) {
          // Extra keys are names of the code; values are escaped.
          sb.append(me.getKey() + "='" + XmlUtil.normalize(String.valueOf(me.getValue())) + "' ");
        }
      }
      sb.append("/>");
      ps.println(sb.toString());
      // Not closed if an exception occurs after opening.
      ps.close();
    } catch (IOException e) {
      logger.warn("An exception occured while adding new entry to log", e);
    }
  }

}
