/*
 * Replays storable log entries to answer one of three queries chosen by the constructor: the
 * successive versions of one ID, the IDs deleted for a class or its subclasses, or the latest
 * rebuilt version of each listed ID along with its deletion data. Inner entries are ignored.
 * Versions are rebuilt by store.processVersionOfStorableLogEntry with a single Swizzler shared by
 * every entry of the parse, and the results are read through the getters once parsing ends.
 */
package com.daldator.jstore;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class LogManagerVersionHandler extends LogManagerHandler {

  public static final String REVISION = "$Revision: 39635 $";

  private static final Logger logger = Logger.getLogger(LogManagerVersionHandler.class);

  /** The current active store */
  Store store;

  /**
   * Set only by the ID constructor; while it is null, the final branch of processStorableLogEntry
   * never matches a String ID.
   */
  String searchedID;

  Class<?> searchedClass;

  /**
   * Copied into a HashSet, so duplicate IDs in the given list count once.
   */
  HashSet<String> searchedIDSet;

  boolean searchForVersion = false;

  boolean searchForDeletedID = false;

  boolean searchForDeletedVersion = false;

  ArrayList<Storable> versionList = new ArrayList<Storable>();

  ArrayList<String> deletedIDList = new ArrayList<String>();

  /**
   * Each new version for an ID replaces the one the swizzler held for that ID before the entry was
   * processed.
   */
  TreeSet<Storable> deletedSet = new TreeSet<Storable>();

  Swizzler versionSwizzler;

  /**
   * Constructor
   *
   * @param store
   */
  LogManagerVersionHandler(Store store) {
    this.store = store;
    // Created once per handler, so what the swizzler holds carries over from entry to entry.
    versionSwizzler = new Swizzler(store);
  }

  LogManagerVersionHandler(Store store, String searchedId) {
    this(store);
    this.searchedID = searchedId;
    searchForVersion = true;
  }

  LogManagerVersionHandler(Store store, Class<?> searchedClass) {
    this(store);
    this.searchedClass = searchedClass;
    searchForDeletedID = true;
  }

  LogManagerVersionHandler(Store store, List<String> idList) {
    this(store);
    searchedIDSet = new HashSet<String>(idList);
    searchForDeletedVersion = true;
  }

  List<Storable> getVersionList() {
    return versionList;
  }

  List<String> getDeletedIDList() {
    return deletedIDList;
  }

  TreeSet<Storable> getDeletedSet() {
    return deletedSet;
  }

  @Override
  public void processInnerLogEntry(InnerLogEntry logEntry) {
    // NOP
  }

  @Override
  public void processStorableLogEntry(StorableLogEntry storableLogEntry) {
    // This mode looks only at delete entries and returns before the other branches.
    if (searchForDeletedID) {
      if (storableLogEntry.isDelete()) {
        try {
          Class<?> clazz = store.getClassFromTag(storableLogEntry.getName());
          // A tag with no known class gives null and is skipped; subclasses of the searched class
          // match too.
          if (clazz != null && searchedClass.isAssignableFrom(clazz)) {
            deletedIDList.add(storableLogEntry.getID());
          }
        } catch (ClassNotFoundException e1) {
          logger.warn("A ClassCastException occured while searching for deleted IDs (id='" + storableLogEntry.getID()
              + "', stamp='" + storableLogEntry.getStamp() + "', class='" + storableLogEntry.getName() + "', line='"
              + storableLogEntry.getLineNumber()
              + "') during process of a StorableLogEntry. Enable TRACE log level for complete StackTrace");
          if (logger.isTraceEnabled()) {
            logger.trace("An exception occured while searching for deleted IDs during process of a StorableLogEntry",
                e1);
          }
        } catch (Exception e2) {
          logger.warn("An exception occured while searching for deleted IDs during process of a StorableLogEntry", e2);
        }

      }
      return;
    }

    if (searchForDeletedVersion) {
      if (!searchedIDSet.contains(storableLogEntry.getID())) {
        return;
      }

      try {
        // Read before processing, because processing the entry may change what the swizzler holds
        // for this ID.
        Storable oldv = versionSwizzler.getStorable(storableLogEntry.getID());
        Storable newv = store.processVersionOfStorableLogEntry(storableLogEntry, versionSwizzler);
        if (newv != null) {
          if (oldv != null) {
            deletedSet.remove(oldv);
          }
          deletedSet.add(newv);
        }

        if (storableLogEntry.isDelete()) {
          // An mdate that does not convert to a positive number leaves ddate unset.
          long deleteDate = Util.toLong(storableLogEntry.getAttributes().get("mdate"), 0);
          if (deleteDate > 0) {
            String deletedID = storableLogEntry.getID();
            for (Iterator<Storable> iter = deletedSet.iterator(); iter.hasNext();) {
              Storable deletedStorable = iter.next();
              if (deletedID.equals(deletedStorable.getId())) {
                deletedStorable.setDdate(new Date(deleteDate));
                // override extra attribute
                Map<String, String> newExtraAttributes = new HashMap<String, String>();
                // Only attributes named in the store's extra delete set are kept, and they are put
                // on a copy of the entry so the parsed entry keeps its own attribute map.
                for (String attName : store.getExtraDeleteAttributeSet()) {
                  String attValue = storableLogEntry.getAttributes().get(attName);
                  if (attValue != null) {
                    newExtraAttributes.put(attName, attValue);
                  }
                }
                StorableLogEntry copyLogEntry = new StorableLogEntry(storableLogEntry);
                copyLogEntry.setAttributes(newExtraAttributes);
                deletedStorable.setAttributes(copyLogEntry);
                break;
              }
            }
          }
        }
      } catch (Exception e) {
        // A failing entry is marked and logged; earlier results stay and parsing continues.
        storableLogEntry.setException(e);
        logger.warn("An exception occured while searching for deleted storables during process of a StorableLogEntry", e);
      }
    }

    if (!storableLogEntry.getID().equals(searchedID)) {
      return;
    }

    try {
      Storable obj = store.processVersionOfStorableLogEntry(storableLogEntry, versionSwizzler);
      // A null result for a delete means no new version was rebuilt, so the last collected version
      // is cloned and marked deleted; with none collected yet, get(-1) throws and the catch below
      // records it.
      if (obj != null) {
        versionList.add(obj);
      } else if (storableLogEntry.isDelete()) {
        // Create fake Storable that is deleted
        Storable deletedVersion = (Storable) versionList.get(versionList.size() - 1).clone();
        versionList.add(deletedVersion);
        // Try to retrieve deletion date
        long deleteDate = Util.toLong(storableLogEntry.getAttributes().get("mdate"), 0);
        // Same mdate and extra-attribute handling as in the deleted-version branch.
        if (deleteDate > 0) {
          deletedVersion.setDdate(new Date(deleteDate));
        }
        // override extra attribute
        Map<String, String> newExtraAttributes = new HashMap<String, String>();
        for (String attName : store.getExtraDeleteAttributeSet()) {
          String attValue = storableLogEntry.getAttributes().get(attName);
          if (attValue != null) {
            newExtraAttributes.put(attName, attValue);
          }
        }
        StorableLogEntry copyLogEntry = new StorableLogEntry(storableLogEntry);
        copyLogEntry.setAttributes(newExtraAttributes);
        deletedVersion.setAttributes(copyLogEntry);
      }
    } catch (Exception e) {
      storableLogEntry.setException(e);
      logger.warn("An exception occured while processing a StorableLogEntry", e);
    }
  }
}
