/*
 * Base type of JSync messages: each carries the sender URID and a local creation time, and renders
 * itself to XML wrapped in a <jsync> root element. parse turns an XML string back into the right
 * subclass by looking for a join, ack, update, disjoin or suggestjoin child of the root, tried in
 * that order, so the first one found wins. Subclasses supply toXml and build themselves from their
 * element, reusing the header, footer and stamp helpers here.
 */
package com.daldator.jstore.jsync;

import com.daldator.jstore.Stamp;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public abstract class Message {

  public static final String REVISION = "$Revision: 61968 $";

  private static final Logger logger = Logger.getLogger(Message.class);

  static final String XML_PI = "<?xml version='1.0' encoding='UTF-8'?>";
  static final String JSYNC_HEADER = "<jsync version='1.0'>";
  static final String JSYNC_FOOTER = "</jsync>";

  protected String    urid;
  protected long      time;

  public Message(String urid) {
    if (urid == null)
      throw new IllegalArgumentException("urid must not be null");
    this.urid = urid;
    // The time is set on creation even for parsed messages, so it records when this object was
    // built, not when the sender built its message.
    this.time = System.currentTimeMillis();
  }

  public Message(Element element) {
    // A missing urid attribute makes the parsed message fail with IllegalArgumentException.
    this(element.getAttributeValue("urid"));
  }

  public String getUrid() {
    return urid;
  }

  public String toString() {
    return toXml();
  }

  public abstract String toXml();

  public String stampToXml(Stamp stamp) {
    if (stamp == null)
      return "<stamp/>";
    return "<stamp urid='" + stamp.getUrid() + "' time='" + stamp.getTime() + "' />";
  }

  public String getXmlHeader() {
    return Message.XML_PI + "\n" + JSYNC_HEADER;
  }

  public String getXmlFooter() {
    return JSYNC_FOOTER;
  }

  public static Message parse(String xml) throws JDOMException, IOException {
    if (logger.isTraceEnabled())
      logger.trace("-----------------\n" + xml + "\n------------------");
    // Empty input returns null, which readAck passes on as a null ack.
    if (Util.isEmpty(xml))
      return null;

    // Build DOM
    SAXBuilder sax = new SAXBuilder(SAXParser.class.getName());
    // External general and parameter entities and external DTD loading are switched off before
    // building, so the parser reads only the message text itself.
    sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
    sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = sax.build(new StringReader(xml));
    Element element = doc.getRootElement();
    if (element == null)
      return null;

    // Check message type
    Element msgElement = element.getChild("join");
    if (msgElement != null)
      return new JoinMessage(msgElement);
    msgElement = element.getChild("ack");
    if (msgElement != null)
      return new AckMessage(msgElement);
    msgElement = element.getChild("update");
    if (msgElement != null)
      return new UpdateMessage(msgElement);
    msgElement = element.getChild("disjoin");
    if (msgElement != null)
      return new DisjoinMessage(msgElement);
    msgElement = element.getChild("suggestjoin");
    if (msgElement != null)
      return new SuggestJoinMessage(msgElement);
    // A root without any of these five children returns null.
    return null;
  }

  public long getTime() {
    return time;
  }
}
