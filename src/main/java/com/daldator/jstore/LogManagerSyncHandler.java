package com.daldator.jstore;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This handler is used to compute a sync report, that is, to find all the
 * Storables (taking an operation ops: create, update or delete) since a given
 * stamp.
 *
 * The entries of the {@link LogManager} are parsed by {@link LogManagerHandler}
 * in a {@link InnerLogEntry} or {@link StorableLogEntry} depending of the XML
 * tag.
 */
public class LogManagerSyncHandler extends LogManagerHandler {

  public static final String REVISION = "$Revision: 27753 $";

  Stamp syncStamp;
  TreeMap<String, TreeSet<StorableLogEntry>> opMap = new TreeMap<String, TreeSet<StorableLogEntry>>();

  TreeMap<String, List<StorableLogEntry>> dataMap = new TreeMap<String, List<StorableLogEntry>>();
  ArrayList<StorableLogEntry> logEntryList = new ArrayList<StorableLogEntry>();
  int opCount = 0;

  /**
   * The last log entry seen before an entry newer than syncStamp was found.
   */

  LogEntry greatestCommonLogEntry;

  /**
   * when true, useless operation sequences like create + update + delete are
   * removed
   */

  boolean removeCUDSeq;

  StampTable progressTable;

  /**
   * This flag is set to true when the syncStamp is found
   */

  boolean found;

  /**
   * Store the operations actually needed
   *
   * @param syncStamp the stamp to start from
   */
  public LogManagerSyncHandler(Stamp syncStamp) {
    this(syncStamp, false, null);
  }

  public LogManagerSyncHandler(Stamp syncStamp, StampTable progressTable) {
    this(syncStamp, false, progressTable);
  }

  /**
   * Store the operations actually needed
   *
   * @param syncStamp the stamp to start from
   * @param removeCUDSeq this is TRUE when the current Store is equivalent to the remote Store,
   *          that means we're able to remove all useless operations sequences like create + update +
   *          delete
   */
  public LogManagerSyncHandler(Stamp syncStamp, boolean removeCUDSeq, StampTable progressTable) {
    this.syncStamp = syncStamp;
    this.removeCUDSeq = removeCUDSeq;
    this.progressTable = progressTable;
  }

  // --------------------------------- ACCESSORS ---------------------------------------

  public TreeMap<String, TreeSet<StorableLogEntry>> getOpMap() {
    return opMap;
  }

  public TreeMap<String, List<StorableLogEntry>> getDataMap() {
    return dataMap;
  }

  public ArrayList<StorableLogEntry> getLogEntryList() {
    return logEntryList;
  }

  public int getOpCount() {
    return opCount;
  }

  public LogEntry getGreatestCommonLogEntry() {
    return greatestCommonLogEntry;
  }

  // ------------------------------ END ACCESSORS ---------------------------------------

  // ------------------------------ HANDLER METHODS ---------------------------------------

  public void processInnerLogEntry(InnerLogEntry innerLogEntry) {
    updateGreatestCommonLogEntry(innerLogEntry);
  }

  // Records the last entry seen until an entry newer than syncStamp is found
  private void updateGreatestCommonLogEntry(LogEntry logEntry) {
    Stamp stamp = logEntry.getStamp();
    // update greatestCommonLogEntry
    if (!found) {
      boolean isGreatestLogEntry = stamp != null && stamp.compareTo(syncStamp) > 0;
      // The window opens at the first entry newer than syncStamp that the progress table, when
      // present, also accepts. Entries refused here become the common entry.
      if (isGreatestLogEntry && (progressTable == null || progressTable.isLesserThanStamp(stamp, true))) {
        found = true;
      } else {
        greatestCommonLogEntry = logEntry;
      }
    }
  }

  public void processStorableLogEntry(StorableLogEntry storableLogEntry) {
    updateGreatestCommonLogEntry(storableLogEntry);

    // if this is after syncStamp then add it to the logEntry list and
    // the dataMap
    if (found) {
      logEntryList.add(storableLogEntry);
      opCount++;

      addDataMap(storableLogEntry);

      // If it's a create it is added to the opMap, no matter the since time
      if (storableLogEntry.isCreate()) {
        addOpMap(storableLogEntry);
      } else {
        // the stamp of the ID is before sync time
        if (new Stamp(storableLogEntry.getID()).getTime() < syncStamp.getTime()) {
          addOpMap(storableLogEntry);
        } else {
          // cancel the pending create of a deleted element
          if (removeCUDSeq) {
            if (storableLogEntry.isDelete()) {
              // Objects created and deleted after syncStamp cancel out. Only the first matching
              // pending create is removed.
              removeOpMap("create", storableLogEntry.getID());
            }
          }
        }
      }
    }
  }

  /**
   * Add the entry to the op map, removing from the update map the entry having
   * the same ID
   */
  void addOpMap(StorableLogEntry entry) {
    // remove always from update map if the entry is update or delete
    if (entry.isUpdate() || entry.isDelete()) {
      // A later update or delete replaces any pending update of the same ID, so at most one update
      // per ID stays in the map.
      removeOpMap("update", entry.getID());
    }

    // insert operation
    TreeSet<StorableLogEntry> set = opMap.get(entry.getOperation());
    if (set == null) {
      set = new TreeSet<StorableLogEntry>();
      opMap.put(entry.getOperation(), set);
    }

    // The TreeSet orders entries by stamp, so an entry whose stamp equals one already present is
    // dropped.
    set.add(entry);
  }

  /**
   * Remove from the given operation set the first entry having the given ID
   */
  void removeOpMap(String op, String id) {
    TreeSet<StorableLogEntry> set = opMap.get(op);
    if (Util.isEmpty(set)) {
      return;
    }

    Iterator<StorableLogEntry> it = set.iterator();
    while (it.hasNext()) {
      StorableLogEntry e = it.next();
      if (e.getID().equals(id)) {
        it.remove();
        return;
      }
    }
  }

  /**
   * Add log entry to the data map
   */
  void addDataMap(StorableLogEntry entry) {
    // cancel the created sequence
    if (removeCUDSeq && entry.isDelete()) {
      List<StorableLogEntry> list = dataMap.get(entry.getID());
      // Only a list that starts with a create is dropped as a whole; the delete itself is then not
      // recorded.
      if (list != null && list.get(0).isCreate()) {
        dataMap.remove(entry.getID());
        return;
      }
    }

    List<StorableLogEntry> list = dataMap.get(entry.getID());
    if (list == null) {
      list = new ArrayList<StorableLogEntry>();
      dataMap.put(entry.getID(), list);
    }

    list.add(entry);
  }
}
