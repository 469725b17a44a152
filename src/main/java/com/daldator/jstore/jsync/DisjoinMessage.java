/*
 * Message that carries only the sender urid and is written as an empty disjoin element between the
 * shared XML header and footer.
 */
package com.daldator.jstore.jsync;

import org.jdom.Element;

public class DisjoinMessage extends Message {

  public static final String REVISION = "$Revision: 27753 $";

  public DisjoinMessage(String sndrUrid) {
    super(sndrUrid);
  }

  /**
   * Any message element is accepted; only the base fields are read.
   */
  public DisjoinMessage(Element disjoinElm) {
    super(disjoinElm);
  }

  @Override
  public String toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append(getXmlHeader() + "\n");
    sb.append("  <disjoin urid='" + urid + "'/>\n");
    sb.append(getXmlFooter() + "\n");
    return sb.toString();
  }

}
