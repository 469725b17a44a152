package com.daldator.util;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * General purpose helpers.
 */
@SuppressWarnings("rawtypes")
public class Util {

  /**
   * Shared by every caller, so it must never be added to.
   */
  public static final TreeSet EMPTY_TREESET = new TreeSet();

  /**
   * Character that starts an escape; escapeChars writes it followed by two hex digits.
   */
  static final char ESCAPE_CHAR = '%';

  //
  // Emptiness and size
  //

  /**
   * True for null, an empty string, collection or map, and an array of length 0.
   */
  public static boolean isEmpty(Object o) {
    if (o == null) {
      return true;
    }
    if (o instanceof String) {
      return ((String) o).length() == 0;
    }
    if (o instanceof Collection) {
      return ((Collection) o).isEmpty();
    }
    if (o instanceof Map) {
      return ((Map) o).isEmpty();
    }
    // Covers every array, primitive ones included, through reflection.
    if (o.getClass().isArray()) {
      return Array.getLength(o) == 0;
    }
    // Any other object, a number or a blank string " " too, counts as not empty.
    return false;
  }

  public static boolean notEmpty(Object o) {
    return !isEmpty(o);
  }

  /**
   * Size of a collection, 0 for null.
   */
  public static int getSize(Collection c) {
    return c == null ? 0 : c.size();
  }

  //
  // Content comparison (null equals null)
  //

  public static boolean isSameContent(boolean[] a, boolean[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(char[] a, char[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(double[] a, double[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(float[] a, float[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(int[] a, int[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(long[] a, long[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(short[] a, short[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(Object[] a, Object[] b) {
    return Arrays.equals(a, b);
  }

  public static boolean isSameContent(Set a, Set b) {
    return Objects.equals(a, b);
  }

  public static boolean isSameContent(List a, List b) {
    return Objects.equals(a, b);
  }

  public static boolean isSameContent(Map a, Map b) {
    return Objects.equals(a, b);
  }

  //
  // Strings
  //

  public static String join(Object[] array, String separator) {
    // A null array gives "", as a null collection does.
    return array == null ? "" : join(Arrays.asList(array), separator);
  }

  public static String join(Collection c, String separator) {
    StringBuffer sb = new StringBuffer();
    if (c != null) {
      for (Iterator it = c.iterator(); it.hasNext();) {
        // A null element is written as "null".
        sb.append(it.next());
        if (it.hasNext()) {
          sb.append(separator);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Splits on every separator, keeping empty tokens as valueForEmptyToken. "a||b" gives
   * {"a", valueForEmptyToken, "b"}; the empty string gives no token.
   */
  public static String[] split(String s, char separator, String valueForEmptyToken) {
    if (isEmpty(s)) {
      return new String[0];
    }
    // Quoting makes '|' or '.' split literally; the limit -1 keeps trailing empty tokens, so "a|"
    // gives {"a", valueForEmptyToken}.
    String[] tokens = s.split(Pattern.quote(String.valueOf(separator)), -1);
    for (int i = 0; i < tokens.length; i++) {
      if (tokens[i].length() == 0) {
        tokens[i] = valueForEmptyToken;
      }
    }
    return tokens;
  }

  /**
   * Escapes each of the given characters, and the escape character itself, as '%' and two hex
   * digits ('|' gives "%7C"), so that the result holds none of them. null gives "".
   */
  public static String escapeChars(String s, String chars) {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only characters below 0x100 are escaped, so two hex digits always suffice. '%' is always
      // escaped so that unescapeChar can undo it. forDigit writes lower case: '|' gives "%7c", '%'
      // gives "%25".
      if (c == ESCAPE_CHAR || (c < 0x100 && chars.indexOf(c) >= 0)) {
        sb.append(ESCAPE_CHAR).append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xF, 16));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Reverses escapeChars. A '%' that is not followed by two hex digits is kept as it is.
   */
  public static String unescapeChar(String s) {
    // null stays null here, unlike in escapeChars; with no '%' the same string comes back.
    if (s == null || s.indexOf(ESCAPE_CHAR) < 0) {
      return s;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // i + 2 < length makes sure both digits exist, so a trailing "%7" is copied as it is.
      if (c == ESCAPE_CHAR && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
          && Character.digit(s.charAt(i + 2), 16) >= 0) {
        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
        // Skips the two digits; the loop's increment passes the third character.
        i += 2;
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Cuts s to at most max characters, ending with suffix when cut.
   */
  public static String truncate(String s, int max, String suffix) {
    if (s == null || s.length() <= max) {
      return s;
    }
    // "abcdef" with max 5 and "..." gives "ab..."; a suffix longer than max gives the suffix
    // alone, which is longer than max.
    return s.substring(0, Math.max(0, max - suffix.length())) + suffix;
  }

  public static String getClassShortName(String className) {
    // With no dot lastIndexOf is -1, so the whole name is kept; "a.B$C" gives "B$C".
    return className == null ? null : className.substring(className.lastIndexOf('.') + 1);
  }

  public static String getClassShortName(Class<?> clazz) {
    return getClassShortName(clazz.getName());
  }

  public static byte[] getBytesUtf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static int toInt(String s, int defaultValue) {
    try {
      // null, non-numeric and out-of-range input all give defaultValue, since the
      // NullPointerException and NumberFormatException are both caught.
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static long toLong(String s, long defaultValue) {
    try {
      return Long.parseLong(s.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  /**
   * Keeps letters and digits; any other character becomes '_'.
   */
  public static String buildID(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // isLetterOrDigit takes any Unicode letter, so 'é' is kept; spaces and punctuation become
      // '_'.
      sb.append(Character.isLetterOrDigit(c) ? c : '_');
    }
    return sb.toString();
  }

  public static String encodeUrl(String url) {
    return ServletUtil.encodeURL(url);
  }

  public static String decodeUrl(String url) {
    return ServletUtil.decodeURL(url);
  }

  /**
   * Human readable size, e.g. 1536 gives "1.5 KB".
   */
  public static String formatFileSize(long size) {
    String[] units = { "bytes", "KB", "MB", "GB", "TB" };
    double value = size;
    int unit = 0;
    // abs lets negative sizes scale too. TB is the last unit, so larger sizes stay in TB. 1536 /
    // 1024 = 1.5 gives "1.5 KB".
    while (Math.abs(value) >= 1024 && unit < units.length - 1) {
      value /= 1024;
      unit++;
    }
    // Below 1024 the exact count is printed. String.format uses the default locale, so the decimal
    // mark may be a comma.
    return unit == 0 ? size + " " + units[0] : String.format("%.1f %s", value, units[unit]);
  }

  //
  // Sets
  //

  /**
   * A new set holding the elements found in both sets.
   */
  public static <T> Set<T> interSet(Set<? extends T> a, Set<? extends T> b) {
    // Copies a, so neither argument changes.
    Set<T> result = new HashSet<T>(a);
    result.retainAll(b);
    return result;
  }

  /**
   * A new set holding the elements of both sets.
   */
  public static <T> Set<T> unionSet(Set<? extends T> a, Set<? extends T> b) {
    Set<T> result = new HashSet<T>(a);
    result.addAll(b);
    return result;
  }

  //
  // Runtime
  //

  /**
   * Runs the garbage collector until the free memory stops growing or maxDuration ms have passed.
   */
  public static void forceFullGarbageCollection(long maxDuration) {
    Runtime runtime = Runtime.getRuntime();
    long end = System.currentTimeMillis() + maxDuration;
    long free;
    do {
      // Free memory is read before each collection; the loop goes on only while a collection frees
      // more.
      free = runtime.freeMemory();
      System.gc();
    } while (runtime.freeMemory() > free && System.currentTimeMillis() < end);
  }

  /**
   * True when the logger, or an ancestor it forwards to, has an appender.
   */
  public static boolean hasAppenderDefined(Logger logger) {
    for (Category c = logger; c != null; c = c.getParent()) {
      Enumeration appenders = c.getAllAppenders();
      if (appenders.hasMoreElements()) {
        return true;
      }
      // A logger with additivity off does not pass events to its parents, so their appenders do
      // not count.
      if (!c.getAdditivity()) {
        return false;
      }
    }
    return false;
  }
}
