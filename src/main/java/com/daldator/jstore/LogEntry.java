package com.daldator.jstore;

import com.daldator.util.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * This implements a log entry in the log file, when parsed by the SAX parser.
 * They are inserted in the log file by {@link LogManager} following calls by
 * {@link Store} and catched by the <code>LogManagerHandler</code>.
 */

public abstract class LogEntry implements Comparable<LogEntry> {

  public static final String REVISION = "$Revision: 28011 $";

  /** The stamp of this entry. See {@link StampManager} */
  Stamp stamp;

  /** The XML tag of the element */
  String elementName;

  /** The list of other XML attributes (including the ID for StorableLogEntry?) */
  Map<String, String> attributes;

  /** The line number in the log file where this entry was parsed */
  int lineNumber;

  /**
   * Exception raised while processing this entry, otherwise null
   */
  Exception exception;

  /**
   * Instantiate a new LogEntry, this is called by {@link LogManagerHandler}
   * 
   * @param elementName the XML tag of this element
   * @param attributes the attributes the SAX parser found
   */
  public LogEntry(String elementName, Map<String, String> attributes) {
    // The map is kept, not copied, so the "stamp" removal below changes the caller's map as well.
    this.elementName = elementName;

    // retrieve the stamp
    Object stampObj = attributes.get("stamp");
    // A stamp attribute may already be a Stamp object or its string form "urid_time"; anything
    // else goes through toString().
    if (stampObj != null) {
      if (stampObj instanceof Stamp) {
        this.stamp = (Stamp) stampObj;
      } else {
        this.stamp = new Stamp(stampObj.toString());
      }
      // The stamp is held in its own field so toXML writes it once, through openXMLElement, and
      // not again among the attributes.
      attributes.remove("stamp");
    }

    this.attributes = attributes;
  }

  /**
   * Copy constructor
   *
   * @param logEntry the log entry to copy
   */
  public LogEntry(LogEntry logEntry) {
    this.stamp = logEntry.stamp;
    this.elementName = logEntry.elementName;
    // The copy gets its own HashMap so later setAttributes or edits on it leave the source entry
    // alone; the Stamp itself is shared, not cloned.
    this.attributes = new HashMap<String, String>();
    this.attributes.putAll(logEntry.attributes);
  }

  /**
   * Set the stamp of this entry
   * 
   * @param st - the stamp
   */
  public void setStamp(Stamp st) {
    stamp = st;
  }

  /**
   * Get the stamp of this entry
   * 
   * @return the stamp
   */
  public Stamp getStamp() {
    return stamp;
  }

  /**
   * Get the XML tag of this entry
   * 
   * @return the name of this entry
   */
  public String getName() {
    return elementName;
  }

  /**
   * Get the attributes of this entry
   * 
   * @return the attributes map
   */
  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> map) {
    attributes = map;
  }

  /**
   * Get the number of parsing
   * 
   * @return the line in store file
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Store the number of parsing, used by the {@link LogManagerHandler}
   * 
   * @param n the line in store file
   */
  public void setLineNumber(int n) {
    lineNumber = n;
  }

  public Exception getException() {
    return exception;
  }

  public void setException(Exception e) {
    exception = e;
  }

  /**
   * Get a sorted list of the attributes
   * 
   * @return the sorted attributes
   */
  public Map<String, String> getSortedAttributeMap() {
    Map<String, String> sortedAttributeMap = new TreeMap<String, String>();
    // A TreeMap orders the keys alphabetically, so the same attributes always give the same XML
    // text.
    sortedAttributeMap.putAll(attributes);
    return sortedAttributeMap;
  }

  /**
   * XML String representation of this entry, including all attributes and
   * infos.
   * 
   * @return string representation of this entry
   * @see #getSortedAttributeMap()
   */
  public String toXML() {
    StringBuffer sb = new StringBuffer(openXMLElement());
    for (Iterator<Map.Entry<String, String>> it = getSortedAttributeMap().entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> entry = it.next();
      String key = entry.getKey();
      Object oval = entry.getValue();
      // A null value is written as an empty attribute, key="", so the element stays well formed.
      String val = "";
      if (oval != null) {
        val = XmlUtil.normalize(oval.toString());
      }
      // Keys go out as they are; only values pass through XmlUtil.normalize.
      sb.append(key + "=\"" + val + "\" ");
    }
    sb.append(" />");
    return sb.toString();
  }

  /**
   * String representation of this entry
   * 
   * @return the string representation of the stamp of this entry
   */
  public String toString() {
    // Throws NullPointerException when no stamp is set.
    return stamp.toString();
  }

  protected String openXMLElement() {
    StringBuffer sb = new StringBuffer('<' + elementName + ' ');
    // A null stamp is written as the text "null".
    sb.append("stamp=\"" + stamp + "\" ");
    return sb.toString();
  }

  /**
   * Equality based on LogEntry's Comparable implementation. It allows to have
   * XX set of LogEntry and should not be used otherwise.
   *
   * @param o
   *          comparable object
   * @return true if this object equals <code>o</code>, false otherwise
   */
  @Override
  public boolean equals(Object o) {
    // Two entries are equal whenever their stamps compare equal, whatever their names or
    // attributes. Anything that is not a LogEntry, null included, is not equal.
    return o instanceof LogEntry && compareTo((LogEntry) o) == 0;
  }

  @Override
  public int hashCode() {
    return stamp == null ? 0 : stamp.hashCode();
  }
  /**
   * Comparison is based on stamps of log entries
   *
   * @param le
   *          the LogEntry to compare
   * @return a negative integer, 0 or a positive integer as this entry's stamp
   *         is less than, equal to, or greater than the specified <code>le</code>
   */
  public int compareTo(LogEntry le) {
    Stamp leStamp = le.getStamp();
    if (stamp == null) {
      // An entry without a stamp sorts before every stamped entry, and equals another unstamped
      // one.
      return leStamp == null ? 0 : -1;
    }
    // Stamp.compareTo returns 1 for a null argument, so a stamped entry sorts after an unstamped
    // one.
    return stamp.compareTo(leStamp);
  }
}
