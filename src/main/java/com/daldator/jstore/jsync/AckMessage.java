/*
 * Carries an acknowledgement made of a sender urid, an integer status and a table of per-replica
 * stamps. It is built either from values or from a parsed ack element, and toXml writes the same
 * shape back out, so a sent ack reads back with its status and stamps.
 */
package com.daldator.jstore.jsync;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.util.Util;

import java.util.List;

import org.jdom.Element;

public class AckMessage extends Message {

  public static final String REVISION = "$Revision: 27753 $";

  int status;

  StampTable progressTable;

  /**
   * A null table is rejected here and the element constructor always creates one, so both
   * constructors leave progressTable non-null.
   */
  public AckMessage(String sndrUrid, int status, StampTable progressTable) {
    super(sndrUrid);
    if (progressTable == null) {
      throw new IllegalArgumentException("progressTable argument must not be null");
    }
    this.status = status;
    this.progressTable = progressTable;
  }

  public AckMessage(Element ackElm) {
    super(ackElm);
    // 0 is passed to Util.toInt as the fallback value for the status attribute.
    status = Util.toInt(ackElm.getAttributeValue("status"), 0);
    progressTable = new StampTable();
    List<Element> stampElmList = ackElm.getChildren("stamp");
    for (Element stampElm : stampElmList) {
      String peerUrid = stampElm.getAttributeValue("urid");
      // Stamp elements without a urid are skipped; a missing or non-numeric time makes
      // Long.parseLong throw out of the constructor.
      if (Util.notEmpty(peerUrid)) {
        Stamp stamp = new Stamp(peerUrid, Long.parseLong(stampElm.getAttributeValue("time")));
        progressTable.putStamp(stamp);
      }
    }
  }

  public int getStatus() {
    return status;
  }

  public StampTable getProgressTable() {
    return progressTable;
  }

  @Override
  public String toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append(getXmlHeader() + "\n");
    sb.append("  <ack urid='" + urid + "' status='" + status + "'>" + "\n");
    if (progressTable != null) {
      // Stamps are written in the table map's iteration order, one stampToXml line each.
      for (Stamp stamp : progressTable.getMap().values()) {
        sb.append("    " + stampToXml(stamp) + "\n");
      }
    }
    sb.append("  </ack>\n");
    sb.append(getXmlFooter() + "\n");
    return sb.toString();
  }

}
