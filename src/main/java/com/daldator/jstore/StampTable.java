/*
 * Holds one logical stamp per urid and compares whole tables or single stamps against them. Most
 * comparisons go through getRealStamp, which treats an id absent from a table as a stamp at time
 * zero. Two tables therefore compare over the union of their ids, while lookups such as getStamp
 * and compareStamp see a missing id as null or "behind".
 */
package com.daldator.jstore;

import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Table/vector of logical stamps.
 * 
 * @version $Revision: 28011 $
 */
public class StampTable implements Cloneable {

  public static final String REVISION = "$Revision: 28011 $";

  /**
   * The map is keyed by the stamp's own urid, so iteration follows the urid order.
   */
  TreeMap<String, Stamp> map = new TreeMap<String, Stamp>();

  public StampTable() {
  }

  public StampTable(StampTable m) {
    // TreeMap.clone copies the map but not its Stamp objects, so the copy and the source share the
    // same stamps.
    map = (TreeMap) m.map.clone();
  }

  public Map<String, Stamp> getMap() {
    return map;
  }

  public Object clone() {
    return new StampTable(this);
  }

  public void putStamp(Stamp o) {
    if (o == null) {
      return;
    }

    map.put(o.getUrid(), o);
  }

  public Stamp getStamp(String urid) {
    return map.get(urid);
  }

  public Stamp getRealStamp(String urid) {
    Stamp s = getStamp(urid);
    return (s != null) ? s : new Stamp(urid, 0L);
  }

  public int compareStamp(Stamp s) {
    Stamp own = getStamp(s.getUrid());

    // An id this table has never seen counts as behind: -1 is returned without calling compareTo.
    return (own == null) ? -1 : own.compareTo(s);
  }

  public int compareLogEntry(LogEntry entry) {
    return compareStamp(entry.getStamp());
  }

  public boolean equals(Object o) {
    if (!(o instanceof StampTable)) {
      return false;
    }

    StampTable t = (StampTable) o;
    if (map.size() != t.map.size()) {
      return false;
    }

    for (Stamp s : map.values()) {
      if (!s.equals(t.getStamp(s.getUrid()))) {
        return false;
      }
    }

    return true;
  }

  // Completely greater => soft=ok et strict=ko
  // Strictly greater => greater and different

  public boolean isGreaterThan(StampTable t, boolean strict) {
    return isGreaterThan(t, strict, null);
  }

  public boolean isGreaterThan(StampTable t, boolean strict, String urid) {
    boolean greater = false;
    Set<String> urids = Util.unionSet(map.keySet(), t.map.keySet());

    if (urid != null) {
      urids.remove(urid);
    }

    for (String urid2 : urids) {
      // Missing ids on either side count as time zero. For example, {a:3} against {b:1} compares a
      // as 3 to 0 and b as 0 to 1.
      int comp = getRealStamp(urid2).compareTo(t.getRealStamp(urid2));

      // Any id that is behind fails the test, and strict mode also fails on any tie. For
      // this={a:3,b:2} and t={a:1,b:2}, non-strict gives true but strict gives false because b
      // ties. Identical tables give false even when not strict, since greater is never set.
      if (comp < 0 || (strict && comp == 0)) {
        return false;
      }

      if (comp > 0) {
        greater = true;
      }
    }

    return greater;
  }

  public boolean isLesserThan(StampTable t, boolean strict) {
    return isLesserThan(t, strict, null);
  }

  public boolean isLesserThan(StampTable t, boolean strict, String urid) {
    return t.isGreaterThan(this, strict, urid);
  }

  /**
   * Returns true as soon as one own stamp is above s, or equal to it when not strict. An empty
   * table gives false.
   */
  public boolean isGreaterThan(Stamp s, boolean strict) {
    for (Stamp own : map.values()) {
      int comp = own.compareTo(s);

      if (comp <= 0 && (strict || comp != 0)) {
        continue;
      }
      return true;
    }

    return false;
  }

  public boolean isLesserThan(Stamp s, boolean strict) {
    // This is the plain negation under the same strict flag, so an empty table gives true.
    return !isGreaterThan(s, strict);
  }

  /**
   * Only this table's ids are checked, so ids that exist only in t never make this true.
   */
  public boolean isPartiallyGreaterThan(StampTable t) {
    for (Stamp own : map.values()) {
      if (own.compareTo(t.getRealStamp(own.getUrid())) > 0) {
        return true;
      }
    }

    return false;
  }

  public boolean isGreaterThanStamp(Stamp s, boolean strict) {
    Stamp own = getRealStamp(s.getUrid());
    if (own == null) {
      return false;
    }
    int comp = own.compareTo(s);
    return (comp > 0) || (!strict && comp == 0);
  }

  public boolean isLesserThanStamp(Stamp s, boolean strict) {
    // The strict flag is inverted so the negation works out. Strict lesser is !(own>=s), which
    // means own<s. Non-strict lesser is !(own>s), which means own<=s.
    return !isGreaterThanStamp(s, !strict);
  }

  /**
   * An empty table yields null. Otherwise Stamp.min folds over every stored stamp.
   */
  public Stamp getMinStamp() {
    if (map.isEmpty()) {
      return null;
    }

    Stamp min = null;

    for (Stamp s : map.values()) {
      min = Stamp.min(min, s);
    }

    return min;
  }

  public Stamp getMaxStamp() {
    if (map.isEmpty()) {
      return null;
    }

    Stamp max = null;

    for (Stamp s : map.values()) {
      max = Stamp.max(max, s);
    }

    return max;
  }

  public Stamp getBehindStamp(StampTable t) {
    return getBehindStamp(t, true);
  }

  /**
   * Walks t's ids and returns the smallest own stamp that is behind t's stamp, or null if none is
   * behind. With real stamps, an id missing here is a zero stamp and counts as behind. Without
   * them, that id is skipped.
   */
  public Stamp getBehindStamp(StampTable t, boolean useRealStamps) {
    Stamp min = null;

    for (String urid : t.map.keySet()) {
      Stamp own = useRealStamps ? getRealStamp(urid) : getStamp(urid);
      if (own == null) {
        continue;
      }

      int comp = own.compareTo(t.getStamp(urid));

      if (comp < 0) {
        min = Stamp.min(min, own);
      }
    }

    return min;
  }

  /**
   * Builds the per-id minimum over both tables' ids, with a side that lacks an id supplying a
   * zero-time stamp.
   */
  public StampTable getMinTable(StampTable t) {
    StampTable min = new StampTable();

    for (String urid : Util.unionSet(map.keySet(), t.map.keySet())) {
      min.putStamp(Stamp.min(getRealStamp(urid), t.getRealStamp(urid)));
    }

    return min;
  }

  public String toString() {
    return map.toString();
  }
}
