/*
 * Turns each SAX element of the store log into a log entry and hands it to a subclass.
 * startElement copies the attributes into a map keyed by qualified name, picks InnerLogEntry for
 * tags starting with INNER_PREFIX and StorableLogEntry for all others, records the locator's
 * current line on the entry, then calls the matching abstract process method. A processing failure
 * is kept on the entry, passed to the overridable handleLogEntryException hook and logged, so
 * parsing goes on with the next element. The locator set by the parser is the shared state read by
 * startElement and endDocument.
 */
package com.daldator.jstore;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This is the SAX ContentHandler to catch all the entries in
 * {@link LogManager}. The startElement() method is overwritten to actually
 * parse the entry in a {@link InnerLogEntry} or {@link StorableLogEntry}
 * depending of the XML tag.
 */
public abstract class LogManagerHandler implements ContentHandler, StoreConstants {

  public static final String REVISION = "$Revision: 21412 $";

  private static final Logger logger = Logger.getLogger(LogManagerHandler.class);

  /** Document Locator */
  protected Locator locator;

  /**
   * Set only by endDocument, so it stays 0 until the whole document has been parsed.
   */
  protected int maxLineNumber;

  public abstract void processInnerLogEntry(InnerLogEntry entry);

  public abstract void processStorableLogEntry(StorableLogEntry entry);

  /**
   * Empty by default; it runs after the exception has been stored on the entry, so overrides can
   * read it through getException.
   */
  public void handleLogEntryException(LogEntry entry) {
  }

  public int getMaxLineNumber() {
    return maxLineNumber;
  }

  public void startElement(String uri, String localName, String tagName, Attributes atts) {
    Map<String, String> attMap = new HashMap<String, String>();
    for (int i = 0; i < atts.getLength(); i++) {
      String attTagName = atts.getQName(i);
      String attValue = atts.getValue(i);
      attMap.put(attTagName, attValue);
    }

    LogEntry entry = null;

    // inner entries are identified by their tag prefix
    if (tagName.startsWith(INNER_PREFIX)) {
      entry = new InnerLogEntry(tagName, attMap);
    } else {
      entry = new StorableLogEntry(tagName, attMap);
    }

    entry.setLineNumber(getLocatorLineNumber());

    // Catching here keeps one bad entry from aborting the whole parse; the SAX parser never sees
    // the exception.
    try {
      if (entry instanceof StorableLogEntry) {
        processStorableLogEntry((StorableLogEntry) entry);
      } else {
        processInnerLogEntry((InnerLogEntry) entry);
      }
    } catch (Exception e) {
      entry.setException(e);
      handleLogEntryException(entry);
      logger.warn("An exception occured while processing log entry " + entry.elementName, e);
    }
  }

  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  public void endDocument() throws SAXException {
    maxLineNumber = getLocatorLineNumber() - 2;
  }

  public void startDocument() throws SAXException {
  }

  public void endElement(String uri, String localName, String tagName) throws SAXException {
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  public void processingInstruction(String target, String data) throws SAXException {
  }

  public void startPrefixMapping(String prefix, String uri) {
  }

  public void endPrefixMapping(String prefix) throws SAXException {
  }

  public void skippedEntity(String name) throws SAXException {
  }

  // ---------- ErrorHandler Implementation (not part of ContentHandler) ----------

  public void warning(SAXParseException e) {
    logger.warn("[Warning] " + getLocationString(e) + ": " + e.getMessage());
  }

  public void error(SAXParseException e) {
    logger.error("[Error] " + getLocationString(e) + ": " + e.getMessage());
  }

  /**
   * Unlike warning and error, which only log, rethrowing here stops the parse.
   */
  public void fatalError(SAXParseException e) throws SAXException {
    logger.error("[Fatal Error] " + getLocationString(e) + ": " + e.getMessage());
    throw e;
  }

  // ---------- End ErrorHandler Implementation ----------

  // ---------- Utils ----------

  private String getLocationString(SAXParseException e) {

    StringBuffer sb = new StringBuffer();

    String systemId = e.getSystemId();
    if (systemId != null) {
      int index = systemId.lastIndexOf('/');
      if (index != -1) {
        systemId = systemId.substring(index + 1);
      }
      sb.append(systemId);
    }

    sb.append("::");
    sb.append(e.getLineNumber());
    sb.append('/');
    sb.append(e.getColumnNumber());

    return sb.toString();
  }

  private int getLocatorLineNumber() {
    if (locator == null) {
      return 0;
    }

    return locator.getLineNumber();
  }

}
