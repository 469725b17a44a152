package com.daldator.jstore;

/**
 * This <code>TemporalStampManager</code> advances the logical time of its
 * stamps according to the elapsed system time, measured in units of
 * <code>granularity</code> milliseconds (1 second by default).
 */

public class TemporalStampManager extends StampManager { 
  
  public static final String REVISION = "$Revision: 27753 $";

	final static boolean debug = true;
  
  boolean isClockInitialized = false;
  long    referenceTime; // system time up to which elapsed units have been counted
  long    granularity    = 1000L; // interpret system time as in 1/Sec 
  
  public TemporalStampManager(String urid, long logicalTime) {
    super (urid, logicalTime);
  }
  
  public TemporalStampManager(String urid) {
    super (urid, 0L);
  }
  
  public void setGranularity(long l) {
    // Must be positive. Zero makes the next getStamp throw ArithmeticException.
    granularity = l;
  }
  
   private Stamp initClock() {
    isClockInitialized = true;
    referenceTime = System.currentTimeMillis();
    // The first stamp reuses the current logical time unchanged and is not added to the progress
    // table.
    return new Stamp(urid,logicalTime);
  }

  public synchronized Stamp getStamp() {
    if (!isClockInitialized) {
      return initClock();
    }

    long now = System.currentTimeMillis();
   
    // Example: with granularity 1000, 2500 ms elapsed gives interval 2, so logical time rises by
    // 2. Under 1000 ms gives 0, which adds 1, so stamps always strictly increase.
    long interval = (now - referenceTime) / granularity;
    // The remainder of a unit is kept for the next stamp.
    referenceTime += interval * granularity;
    // A backward clock jump counts by its size, so logical time still moves forward.
    if(interval < 0) interval = -interval;
    if (interval == 0) {
      logicalTime = logicalTime + 1;
    } else {
      logicalTime = logicalTime + interval;
    }
    Stamp newStamp = new Stamp(urid,logicalTime);
    updateProgressTable(newStamp);
    return newStamp;
  }

  public synchronized void update(Stamp stamp, boolean updateProgress) {
    super.update(stamp, updateProgress);
    // a later received time becomes the new logical time
    if(stamp != null && stamp.getTime() > logicalTime) {
      logicalTime = stamp.getTime();
      // Restarting the reference time here makes the next local stamp advance from the adopted
      // time.
      referenceTime = System.currentTimeMillis();
      isClockInitialized = true;
    }
  }
}
