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
   * @param logicalTime
   *          Initial logical time
   */
  public LogicalStampManager(String urid, long logicalTime) {
    super(urid, logicalTime);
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
   * @param updateProgress
   *          whether the stamp is also recorded in the progress table
   * @see StampManager#update(Stamp,boolean)
   */
  public synchronized void update(Stamp aStamp, boolean updateProgress) {
    super.update(aStamp, updateProgress);
    // Logical time only moves forward, and it also follows stamps from other URIDs, whatever
    // updateProgress is.
    if (aStamp != null && aStamp.getTime() > logicalTime) {
      logicalTime = aStamp.getTime();
    }
  }

}
