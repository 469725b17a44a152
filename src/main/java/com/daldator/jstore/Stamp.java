package com.daldator.jstore;

/**
 * Stamp is made of two fields: the unique repository ID attached to the
 * repository where the stamp was created, and the time read from the local
 * clock. The clock is never reset, thus, one stamp is unique in the whole
 * system.
 * 
 * 
 * @see StampManager
 */
public class Stamp implements Comparable<Stamp> {

  public static final String REVISION = "$Revision: 30425 $";

  public static final String STAMP_SEPARATOR = "_";

  String urid;

  long time;

  /**
   * Constructor
   * 
   * @param urid - Unique repository identifier
   * @param time - Time
   */
  public Stamp(String urid, long time) {
    setUrid(urid);
    setTime(time);
  }

  /**
   * Constructor
   * 
   * @param stamp - String representation of the stamp (built by
   *          {@link #toString()}).
   */
  public Stamp(String stamp) {
    // The last separator is used so URIDs that contain "_" still parse. "a_b_42" gives urid "a_b"
    // and time 42.
    int index = stamp.lastIndexOf(STAMP_SEPARATOR);
    if (index < 0) {
      // Without a separator the stamp is left with a null urid and time 0. A non-numeric suffix
      // throws NumberFormatException.
      return;
    }

    urid = stamp.substring(0, index);
    time = Long.parseLong(stamp.substring(index + 1));
  }

  /**
   * Get URID
   * 
   * @return The repository ID
   */
  public String getUrid() {
    return urid;
  }

  /**
   * Set URID
   * 
   * @param urid - Unique repository identifier
   */
  public void setUrid(String urid) {
    this.urid = urid;
  }

  /**
   * Get time
   * 
   * @return The time
   */
  public long getTime() {
    return time;
  }

  /**
   * Set Time
   * 
   * @param time - Time
   */
  public void setTime(long time) {
    this.time = time;
  }

  /**
   * Compare with another stamp. We compare first times, then urids.
   * 
   * @param s - Stamp to compare with
   * @return a positive integer if the current stamp is greater than the one
   *         passed in argument, 0 if they are equals, a negative integer if the
   *         current stamp is lesser.
   */
  public int compareTo(Stamp s) {
    // Null sorts below every stamp.
    if (s == null) {
      return 1;
    }

    if (this.time > s.time) {
      return 1;
    }
    if (this.time < s.time) {
      return -1;
    }

    // Here time is equal, use urid to do the compare
    return this.urid.compareTo(s.urid);
  }

  /**
   * Used for Collection. Equality based on Stamp's Comparable implementation.
   * It allows to have a set of Stamp and should not be used otherwise.
   * 
   * @param o comparable object
   * @return true if this object equals <code>o</code>, false otherwise
   * @throws ClassCastException if the specified object's type prevents it from
   *           being compared to this Object.
   */
  public boolean equals(Object o) {
    return compareTo((Stamp) o) == 0;
  }

  /**
   * String representation of the stamp: readable and parseable
   *
   * @return Parseable String representation of the stamp
   */
  public String toString() {
    return urid + Stamp.STAMP_SEPARATOR + time;
  }

  /**
   * Compare both Stamp and returns the oldest one
   * 
   * @param s1 - First Stamp
   * @param s2 - Second Stamp
   * @return The oldest Stamp
   */
  public static Stamp min(Stamp s1, Stamp s2) {
    if (s1 == null || s2 == null) {
      // A null is ignored, so both min and max return the non-null stamp, or null when both are
      // null.
      return s1 == null ? s2 : s1;
    } else if (s1.compareTo(s2) > 0) {
      return s2;
    }
    return s1;
  }

  /**
   * Compare both Stamp and returns the latest one
   * 
   * @param s1 - First Stamp
   * @param s2 - Second Stamp
   * @return The latest Stamp
   */
  public static Stamp max(Stamp s1, Stamp s2) {
    if (s1 == null || s2 == null) {
      return s1 == null ? s2 : s1;
    }
    return s1.compareTo(s2) > 0 ? s1 : s2;
  }

  @Override
  public int hashCode() {
    // The hash comes from the "urid_time" string, which matches equals whenever the URIDs are
    // equal strings.
    return this.toString().hashCode();
  }
}
