package com.daldator.jstore.jsync;

import com.daldator.jstore.StampTable;
import com.daldator.util.DateUtil;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.XmlUtil;

import java.util.Date;

/**
 * What this store knows about one competitor store: its URID, URL, progression table and the dates
 * of its last join, update and ack.
 */
public class ReplicaInfo implements DaldatorConstants {

  public static final String REVISION = "$Revision: 27753 $";

  //
  // Protected Attributes
  //

  /**
   * The URID of the Daldator Store
   */
  protected String     urid;

  /**
   * The progression table of the Daldator Store
   */
  protected StampTable progressTable;

  /**
   * The URL to reach Daldator Store <i>competitor</i>
   */
  protected String     url;

  /**
   * Whether Daldator Store <i>competitor</i> is currently enable
   * (is sending join messages)
   */
  protected boolean    isEnabled;

  /**
   * The date of the last join message send by Daldator Store
   * <i>competitor</i>
   */
  protected Date       joinDate;

  /**
   * The date of the last update send by Daldator Store <i>competitor</i>
   */
  protected Date       lastUpdateDate;

  /**
   * The date of the last ack message send by Daldator Store <i>competitor</i>
   */
  protected Date       lastAckDate;

  //
  // Xml key word
  //

  public static final String RI_ELT_NAME         = "replica";
  public static final String RI_URID              = "urid";
  public static final String RI_URL               = "url";
  public static final String RI_IS_ENABLED        = "isenabled";
  public static final String RI_JOIN_DATE         = "joindate";
  public static final String RI_LAST_UPDATE_DATE  = "lastupdatedate";
  public static final String RI_LAST_ACK_DATE     = "lastackdate";

  //
  // Ctor
  //

  /**
   * Package-private Ctor
   * 
   * @param urid
   * @param url
   * @param progressTable
   * @param joinDate
   */
  ReplicaInfo(String urid, String url, StampTable progressTable, Date joinDate) {
    this.urid = urid;
    this.url = url;
    this.progressTable = progressTable;
    this.joinDate = joinDate;
  }

  //
  // Methods 
  //

  /**
   * Whether the reference progression table given in argument is greater than
   * the one of the replica.
   * 
   * @param master
   *          the reference progression to compare
   * @return <code>true</code> if the replica progression table is out of date /
   *         <code>false</code> otherwise
   * @see #progressTable
   */
  public boolean isOutOfDate(StampTable master) {
    return isOutOfDate(master, true);
  }

  /**
   * Whether the reference progression table given in argument is greater than
   * the one of the replica.
   * 
   * @param master
   * @param checkUrid
   *          whether to remove the own stamp. Should be <code>true</code> on client side to take into account the
   *          joining time, and should be <code>false</code> on master side not to remove the stamp for updates.
   * @return
   */
  public boolean isOutOfDate(StampTable master, boolean checkUrid) {
  	// With checkUrid, the replica's own URID is passed to the comparison. Otherwise null is
  	// passed.
  	String checkUridValue = checkUrid ? urid : null;
    // progressTable must have been set, or this throws NullPointerException.
    return progressTable.isLesserThan(master, false, checkUridValue);
  }

  public String toString() {
    // Only the URID is returned, so logs and string joins show the URID, not the URL.
    return urid;
  }

  //
  // Getters/Setters
  //

  /**
   * @return Returns the urid.
   */
  public String getUrid() {
    return urid;
  }

  /**
   * @param urid
   *          The urid to set.
   */
  public void setUrid(String urid) {
    this.urid = urid;
  }

  /**
   * @return Returns the progressTable.
   */
  public StampTable getProgressTable() {
    return progressTable;
  }

  /**
   * @param progressTable
   *          The progressTable to set.
   */
  public void setProgressTable(StampTable progressTable) {
    this.progressTable = progressTable;
  }



  /**
   * @return Returns the url.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @param url
   *          The url to set.
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * @return Returns the isEnabled.
   */
  public boolean isEnabled() {
    return isEnabled;
  }

  /**
   * @param isEnabled
   *          The isEnabled to set.
   */
  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  /**
   * @return Returns the joinDate.
   */
  public Date getJoinDate() {
    return joinDate;
  }

  /**
   * @param joinDate
   *          The joinDate to set.
   */
  public void setJoinDate(Date joinDate) {
    this.joinDate = joinDate;
  }

  /**
   * @return Returns the lastUpdateDate.
   */
  public Date getLastUpdateDate() {
    return lastUpdateDate;
  }

  /**
   * @param lastUpdateDate
   *          The lastUpdateDate to set.
   */
  public void setLastUpdateDate(Date lastUpdateDate) {
    this.lastUpdateDate = lastUpdateDate;
  }

  /**
   * @return Returns the lastAckDate.
   */
  public Date getLastAckDate() {
    return lastAckDate;
  }

  /**
   * @param lastAckDate
   *          The lastAckDate to set.
   */
  public void setLastAckDate(Date lastAckDate) {
    this.lastAckDate = lastAckDate;
  }

  public String toXml() {
    return toXml(true);
  }

  public String toXml(boolean encloseInXmlPI) {
    StringBuffer buffer = new StringBuffer();
    if (encloseInXmlPI) {
      buffer.append("<?xml version='1.0' encoding='UTF-8'?>\n");
    }
    // Values are inserted inside single quotes, the url escaped. Dates are formatted by
    // DateUtil.formatW3cDate, including those not yet set.
    buffer.append(
        "<" + RI_ELT_NAME + " " + RI_URID + "='" + getUrid() + "' "
          + RI_URL + "='" + XmlUtil.normalize(getUrl()) + "' "
          + RI_IS_ENABLED + "='" + isEnabled() + "' "
          + RI_JOIN_DATE + "='" + DateUtil.formatW3cDate(getJoinDate()) + "' "
          + RI_LAST_UPDATE_DATE + "='" + DateUtil.formatW3cDate(getLastUpdateDate()) + "' "
          + RI_LAST_ACK_DATE + "='" + DateUtil.formatW3cDate(getLastAckDate()) + "' "
          + ">" + CRLF);
    // The element never has children. It is always written as an open and close pair, each line
    // ended by CRLF.
    buffer.append("</" + RI_ELT_NAME + ">" + CRLF);
    return buffer.toString();
  }
}
