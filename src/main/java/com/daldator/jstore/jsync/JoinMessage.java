/*
 * Join message carrying a replica's URID, the URL where it can be reached, and its progress table
 * as stamps. It can be built directly, with url and table required, or from the <join> element
 * that Message.parse finds. toXml writes the <join> element with one <stamp urid time> child per
 * table entry inside the shared jsync header and footer. The element constructor reads those same
 * attributes back, so the two must stay in step.
 */
package com.daldator.jstore.jsync;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.util.XmlUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class JoinMessage extends Message {

  public static final String REVISION = "$Revision: 27753 $";

  String     url;
  StampTable progressTable;

  public JoinMessage(String urid, String url, StampTable progressTable) {
    super(urid);
    // Both are needed later: toXml reads the url and walks the table's map.
    if (url == null || progressTable == null)
      throw new IllegalArgumentException("url and progressTable argument must not be null");
    this.url = url;
    this.progressTable = progressTable;
  }

  public JoinMessage(Element element) {
    super(element);
    // The url attribute is not checked here, so a <join> without it gives a message whose url is
    // null.
    url = element.getAttributeValue("url");
    List<Element> children = element.getChildren("stamp");
    progressTable = new StampTable();
    Iterator<Element> it = children.iterator();
    while (it.hasNext()) {
      Element stampEl = it.next();
      // A stamp with a missing or non-numeric time attribute makes Long.parseLong throw
      // NumberFormatException, and the whole message fails to build.
      Stamp stamp = new Stamp(stampEl.getAttributeValue("urid"), Long.parseLong(stampEl.getAttributeValue("time")));
      progressTable.putStamp(stamp);
    }
  }

  public String getUrl() {
    return url;
  }

  public StampTable getProgressTable() {
    return progressTable;
  }

  public String toXml() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getXmlHeader() + "\n");
    buffer.append("  <join urid='" + urid + "' url='" + XmlUtil.normalize(url) + "'>" + "\n");
    // Stamps are written in the order the table's map iterates them.
    Iterator<Map.Entry<String, Stamp>> it = progressTable.getMap().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Stamp> entry = it.next();
      buffer.append("    " + stampToXml(entry.getValue()) + "\n");
    }
    buffer.append("  </join>\n");
    buffer.append(getXmlFooter() + "\n");
    return buffer.toString();
  }

}
