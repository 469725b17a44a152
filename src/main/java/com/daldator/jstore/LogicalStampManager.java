package com.daldator.jstore;

/**
 * A <code>LogicalStampManager</code> is a {@link StampManager
 * StampManager}. It returns logical stamps.
 *
 * 
 * @see StampManager
 */
public class LogicalStampManager extends StampManager {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Reference time
   */
  long referenceTime;

  /**
   * Constructor
   *
   * @param urid
   *          Unique repository identifier
   * @param referenceTime
   *          Reference time
   */
  public LogicalStampManager(String urid, long referenceTime) {
    super(urid, referenceTime);
  }

  /**
   * Constructor
   *
   * @param urid
   *          Unique repository identifier
   */
  public LogicalStampManager(String urid) {
    super(urid, 0);
  }

  /**
   * Return a new logical stamp
   *
   * @return a new stamp
   */
  public synchronized Stamp getStamp() {
    // The time is raised before the stamp is built, so stamps from one manager strictly increase.
    logicalTime++;
    Stamp s = new Stamp(urid, logicalTime);
    updateProgressTable(s);
    return s;
  }

  /**
   * Take the value to update the clock: this value is the last received stamp.
   * The logical time is set to the time of the external stamp when it is
   * greater.
   *
   * @param aStamp
   *          The external stamp
   * @param onlyEqualsURID
   *          set if the stamp must be updated only if external URID = local URID : <code>true</code>,
   *          to update stamp even if URIDs are different: <code>false</code>.
   * @see StampManager#update(Stamp,boolean)
   */
  public synchronized void update(Stamp aStamp, boolean onlyEqualsURID) {
    super.update(aStamp, onlyEqualsURID);
    // Logical time only moves forward, and it also follows stamps from other URIDs, even when
    // onlyEqualsURID is true.
    if (aStamp != null && aStamp.getTime() > logicalTime) {
      logicalTime = aStamp.getTime();
    }
  }

}
