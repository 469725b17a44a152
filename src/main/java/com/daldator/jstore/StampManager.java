/*
 * Keeps an id, a logical time and a table holding the latest stamp seen for each id. `update` adds
 * an incoming stamp to that table only when the caller asks it to, and subclasses supply the
 * current stamp.
 */
package com.daldator.jstore;

/**
 * 
 * @version $Revision: 16792 $
 */
public abstract class StampManager {

  public static final String REVISION = "$Revision: 16792 $";

  String urid;
  long logicalTime = 0L;
  /**
   * The table keeps one stamp per urid, so each new stamp for an id replaces the one before it,
   * whether it is older or newer.
   */
  StampTable progressTable = new StampTable();

  public StampManager(String urid, long lt) {
    this.urid = urid;
    this.logicalTime = lt;
  }

  public StampTable getProgressTable() {
    return progressTable;
  }

  void updateProgressTable(Stamp o) {
    progressTable.putStamp(o);
  }

  public Stamp getProgressStamp(String id) {
    return progressTable.getStamp(id);
  }

  public abstract Stamp getStamp();

  public void update(Stamp o, boolean updateProgress) {
    if (updateProgress) {
      updateProgressTable(o);
    }
  }

  public String getUrid() {
    return urid;
  }

  public void setUrid(String newUrid) {
    urid = newUrid;
  }
}
