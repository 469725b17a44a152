package com.daldator.jstore;

import java.util.Map;

/**
 * A log entry of the store itself rather than of a storable, named with the JSTORE prefix, e.g.
 * JSTORE:MILESTONE or JSTORE:SYNC.
 */
public class InnerLogEntry extends LogEntry {

  /**
   * The elementName is passed as given; no prefix is added here.
   */
  public InnerLogEntry(String elementName, Map<String, String> attributes) {
    super(elementName, attributes);
  }
}
