package com.daldator.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and duration formatting.
 */
public class DateUtil {

  /**
   * Formats a duration in milliseconds, e.g. 3723045 gives "1h 2min 3s 45ms".
   */
  public static String formatDuration(long duration) {
    StringBuffer sb = new StringBuffer();
    // Hours are not wrapped at 24; for example, 90000000 gives "25h 0min 0s 0ms".
    long hours = duration / 3600000;
    long minutes = (duration / 60000) % 60;
    long seconds = (duration / 1000) % 60;
    if (hours > 0) {
      sb.append(hours).append("h ");
    }
    if (hours > 0 || minutes > 0) {
      sb.append(minutes).append("min ");
    }
    if (duration >= 1000) {
      sb.append(seconds).append("s ");
    }
    return sb.append(duration % 1000).append("ms").toString();
  }

  /**
   * Formats a date as W3C date time, e.g. 2024-03-05T10:15:30+01:00; null gives "".
   */
  public static String formatW3cDate(Date date) {
    if (date == null) {
      return "";
    }
    // A new SimpleDateFormat on each call, since instances are not thread-safe. The JVM default
    // time zone applies.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(date);
  }
}
