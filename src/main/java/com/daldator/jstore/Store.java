package com.daldator.jstore;

import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * That class is the main facade of the store. It provides all operations which
 * are useful when you work with a store.
 * <p>
 * If you use a java object from a store it must implement
 * <code>Storable</code> interface. This interface should be implemented
 * directly or an object should extend <code>BasicStorable</code>.
 * </p>
 * <p>
 * A <code>LogicalStampManager</code> is used to generate the stamps of the
 * store.
 * </p>
 * <p>
 * The store must be closed before your application exists. You may close it by
 * calling <code>close()</code> method.
 * </p>
 */
public class Store implements StoreConstants {

  /**
   * Class logger
   */
  private static final Logger        logger                   = Logger.getLogger(Store.class);

  /**
   * Revision keyword text, kept as it is.
   */
  public static final String         REVISION                 = "$Revision: 39635 $";

  /**
   * Default flag to disable storable handler.
   */
  public static final boolean        DEFAULT_HANDLER_FLAG     = false;

  /**
   * When null, classes are resolved with Class.forName from this class's loader.
   */
  ClassLoader                        classLoader;

  /**
   * The store unique identifier informarmation (URID).
   */
  String                             urid;
  /**
   * Source of stamps for ids and log entries, and holder of the urid and the progress table.
   */
  StampManager                       stampMgr;

  /**
   * Used to acess to lower level features
   */
  LogManager                         logMgr;

  /**
   * Used to manage synchronization
   */
  SyncManager                        syncMgr;

  /**
   * Used for internal dereferencation of ID to Storable
   */
  Swizzler                           swizzler;

  /**
   * Rapid access to all milestone
   */
  List<InnerLogEntry>                milestoneList            = new ArrayList<InnerLogEntry>();

  /**
   * Useful to keep additionnal attributes when deleting a storable.
   */
  Set<String>                        extraDeleteAttributeSet  = new HashSet<String>();

  /**
   * Current state of the store
   */
  int                                state                    = IDLE_STATE;
  /**
   * If set, StorableHandler classes are used to get and set storable
   * attributes instead of introspection.
   */
  boolean                            areHandlersEnabled;

  /**
   * Keep trace of the class tag
   */
  Map<Class<?>, String>              class2tag;

  /**
   * Cached of loaded class
   */
  Map<String, Class<?>>              tag2class;

  /**
   * Mapper between storable and their storable handler
   */
  Map<Class<?>, StorableHandler>     class2handler;

  /**
   * Global store listeners
   */
  Set<StoreListener>                 storeListeners;

  /**
   * Global store listeners needed to be repeat during store loading.
   */
  Set<StoreListener>                 storeRepeatListeners;

  /**
   * Mapper between storable class type and their specific store listener
   */
  Map<Class<?>, Set<StoreListener>>  storeClassListeners;

  /**
   * Mapper between storable class type and their specific store listener needed
   * to be repeat during store loading.
   */
  Map<Class<?>, Set<StoreListener>>  storeRepeatClassListeners;

  /**
   * Contains report information for last call to load()
   */
  LoadReport                         loadReport;

  /**
   * Lock guarding the modifications of the store and the appends to the log */
  public Object                      storeAccessLock          = new Object();

  /**
   * Creates a new
   * <code>Store</code> backed by a file. Storable object management is handled
   * by class introspection, not by handler.
   * 
   * @param pathname
   *          The path of the backing file
   * @throws IOException
   */
  public Store(String pathname) throws IOException {
    // Introspection is the default, because DEFAULT_HANDLER_FLAG is false.
    this(pathname, DEFAULT_HANDLER_FLAG);
  }

  /**
   * Creates a new
   * <code>Store</code> backed by a file.
   * 
   * @param pathname
   *          The path of the backing file
   * @param areHandlersEnabled
   *          If <code>false</code>, then setting and getting storable object
   *          attributes is be handled by introspection and not by handlers.
   * @throws IOException
   */
  public Store(String pathname, boolean areHandlersEnabled) throws IOException {
    // A fresh urid is generated, and the log manager reads the file through NIO.
    this(pathname, areHandlersEnabled, StoreUtil.generateUrid(), true);
  }

  /**
   * Creates a new
   * <code>Store</code> backed by a file.
   * 
   * @param pathname
   *          The path of the backing file
   * @param areHandlersEnabled
   *          If <code>false</code>, then setting and getting storable object
   *          attributes is be handled by introspection and not by handlers.
   * @param urid
   *          Unique identifier for the store
   * @param useNIO
   *          If <code>true</code>, the log manager reads the file through NIO.
   * @throws IOException
   */
  public Store(String pathname, boolean areHandlersEnabled, String urid, boolean useNIO) throws IOException {
    this.areHandlersEnabled = areHandlersEnabled;
    this.urid = urid;
    init(pathname, useNIO);
  }

  /**
   * Intialize data
   * 
   * @param pathname
   *          The path of the store.
   * @throws IOException
   *           If an i/o error occurs.
   */
  void init(String pathname, boolean useNIO) throws IOException {
    // Order matters here: the stamp manager needs the urid, and the swizzler and log manager both
    // need this store. SyncManager needs the log manager, so it must come last.
    class2tag = new HashMap<Class<?>, String>();
    tag2class = new HashMap<String, Class<?>>();
    class2handler = new HashMap<Class<?>, StorableHandler>();
    storeListeners = new HashSet<StoreListener>();
    storeClassListeners = new HashMap<Class<?>, Set<StoreListener>>();
    storeRepeatListeners = new HashSet<StoreListener>();
    storeRepeatClassListeners = new HashMap<Class<?>, Set<StoreListener>>();
    stampMgr = new LogicalStampManager(urid);
    swizzler = new Swizzler(this);
    logMgr = new LogManager(pathname, this, useNIO);
    syncMgr = new SyncManager(this, logMgr);
  }

  /**
   * Declare an attribute to keep the delete log entry. All possible values
   * should be declared using this method if they are required during deletion.
   */
  public void addExtraDeleteAttribute(String name) {
    extraDeleteAttributeSet.add(name);
  }

  /**
   * Returns the extra delete attribute set
   */
  public Set<String> getExtraDeleteAttributeSet() {
    return extraDeleteAttributeSet;
  }

  /**
   * Loads a class through the instance <code>classLoader</code> if it is not
   * <code>null</code> else through <code>Class.forName</code>.
   * 
   * @param className
   *          The class name
   * @return the created class
   * @throws ClassNotFoundException
   */
  Class<?> loadClass(String className) throws ClassNotFoundException {
    if (classLoader == null) {
      return Class.forName(className);
    } else {
      return Class.forName(className, true /* initialize */, classLoader);
    }
  }

  /**
   * Sets the classLoader instance variable. If a classLoader is set then the
   * loadClass method uses it for loading a class instead of
   * <code>Class.forName</code>.
   * 
   * @param classLoader
   *          the classLoader to be used
   */
  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Define a new class tag or replace if already defined.
   * 
   * @param tag
   *          the class tag
   * @param clazz
   *          the storable class
   */
  public synchronized void addClassTag(String tag, Class<?> clazz) {
    tag2class.put(tag, clazz);
    class2tag.put(clazz, tag);
  }

  /**
   * Return the associated tag for a class
   */
  public String getTagFromClass(Class<?> clazz) {
    String tag = class2tag.get(clazz);
    if (tag == null) {
      tag = clazz.getName();
    }
    return tag;
  }

  /**
   * Return the associated class for a tag
   */
  public Class<?> getClassFromTag(String tag) throws ClassNotFoundException {
    // Tags that are not registered are taken as class names, loaded once and cached. An unknown
    // tag throws ClassNotFoundException and never returns null.
    Class<?> clazz = tag2class.get(tag);
    if (clazz != null) {
      return clazz;
    } else {
      clazz = loadClass(tag);
      tag2class.put(tag, clazz);
      return clazz;
    }
  }

  /**
   * Return a storable by its id
   */
  public Storable getStorable(String id) {
    return swizzler.getStorable(id);
  }

  /**
   * Return <code>true</code> if the storable is referenced by another
   * storable, <code>false</code> else
   */
  public boolean isReferrenced(Storable object) {
    return swizzler.isReferrenced(object);
  }

  /**
   * Return <code>true</code> if the storable is <i>swizzled</i>,
   * <code>false</code> else
   */
  public boolean isRegistered(Storable object) {
    return swizzler.isSwizzled(object);
  }

  /**
   * Return <code>true</code> if the storable is <i>swizzled</i>,
   * <code>false</code> else
   */
  public boolean isRegistered(String id) {
    return swizzler.isSwizzled(id);
  }

  /**
   * Returns the whole version list for a storable
   */
  public List<? extends Storable> getVersionList(Storable object) {
    if (object == null) {
      return null;
    }
    return getVersionList(object.getId());
  }

  /**
   * Return the whole version list for a storable
   */
  public List<? extends Storable> getVersionList(String id) {
    // Any failure is logged and turned into a null return, so callers must handle null as well as
    // an empty list.
    List<? extends Storable> result = null;
    try {
      result = logMgr.getVersionList(id);
    } catch (Exception e) {
      logger.warn("An exception occured while retrieving versions of storable " + id, e);
    }
    return result;
  }

  /**
   * Return all storable for a specific class which have been deleted
   */
  public TreeSet<? extends Storable> getDeletedSet(Class<?> clazz) {
    // As with versions, a failure yields null rather than an empty set.
    TreeSet<? extends Storable> result = null;
    try {
      result = logMgr.getDeletedSet(clazz);
    } catch (Exception e) {
      logger.warn("An exception occured while retrieving deleted storable of class " + clazz, e);
    }
    return result;
  }

  /**
   * Generate a delta by calling the corresponding method in the
   * <code>LogManager</code> class.
   */
  public int generateDelta(OutputStream fos, Stamp base, boolean includeTheStamp) throws LogException {
    return logMgr.generateDelta(fos, base, includeTheStamp);
  }

  /**
   * Parse a log file by calling the corresponding method in the
   * <code>LogManager</code> class.
   */
  public void parseLog(LogManagerHandler synchronizer) throws LogException {
    logMgr.parseLog(synchronizer);
  }

  /**
   * Parse a log file by calling the corresponding method in the
   * <code>LogManager</code> class.
   */
  public void parseLog(LogManagerHandler synchronizer, Stamp base) throws LogException {
    logMgr.parseLog(synchronizer, base);
  }

  /**
   * Parse a log file by calling the corresponding method in the
   * <code>LogManager</code> class.
   * 
   * @return <code>true</code> if parsing was successful, <code>false</code>
   *         else.
   */
  public boolean parseLog(LogManagerHandler synchronizer, int startingLine) {
    // Unlike the other parseLog overloads, errors are swallowed and reported only through the
    // false return.
    try {
      logMgr.parseLog(synchronizer, startingLine);
    } catch (Exception e) {
      logger.warn("An exception occured while parsing log", e);
      return false;
    }
    return true;
  }

  /**
   * Replace last logged entries with a list of storable coming from a remote
   * store.
   * 
   * @param logEntrySet
   *          the new storable list
   * @param nextLastSync
   *          the next last sync entry
   * @param forceReloadStore
   *          flag passed to the <code>LogManager</code>
   * @throws IOException
   */
  public void replaceSuffix(TreeSet<StorableLogEntry> logEntrySet, LogEntry nextLastSync, boolean forceReloadStore)
      throws IOException {
    // The suffix is replaced under the store lock, so it cannot interleave with create, update or
    // delete appends.
    synchronized (storeAccessLock) {
      logMgr.replaceSuffix(logEntrySet, nextLastSync, forceReloadStore, true);
    }
  }

  /**
   * Append and process log entries to the store
   * 
   * @param logEntryList
   *          the list of remote storable list
   */
  public void appendAndProcessSuffix(List<? extends LogEntry> logEntryList) throws IOException {
    synchronized (storeAccessLock) {
      for (Iterator<? extends LogEntry> iter = logEntryList.iterator(); iter.hasNext();) {
        LogEntry logEntry;
        // Updates or deletes that target an id no longer in the store are neither appended nor
        // processed. The stamp is still advanced, so this store's stamp keeps pace with the remote
        // sequence.
        if (((logEntry = iter.next()) instanceof StorableLogEntry)) {
          StorableLogEntry sLogEntry = (StorableLogEntry) logEntry;
          if (!sLogEntry.isCreate()) {
            String id = sLogEntry.getID();
            Storable object = getStorable(id);
            if (object == null) { // ie, storable is no longer in store
              if (logger.isInfoEnabled()) {
                logger.info("appendAndProcessSuffix: skip logEntry " + logEntry.getStamp() + " ("
                    + sLogEntry.getOperation() + " a dead object)");
              }
              updateStamp(sLogEntry.getStamp()); // update the Stamp for syncing to work
              continue;
            }
          }
        }
        // Every kept entry is appended before it is applied. So the log never misses an entry that
        // memory holds.
        logMgr.append(logEntry);
        processLogEntry(logEntry);
      }
    }
  }

  /**
   * Returns an iterator on all the storable currently in the store.
   */
  public Iterator<Storable> iterator() {
    return swizzler.iterator();
  }

  /**
   * Returns the number of storable currently in the store.
   */
  public int getSize() {
    // Counts live registered storables. Deleted ones have already left the swizzler.
    return swizzler.storableSet.size();
  }

  /**
   * Return the state of the store: 0 when the store is in a stable state, 1
   * while <code>load()</code> is running, 2 while a storable is being created,
   * updated or deleted and 3 while a log is generated from memory. This can be
   * useful to know what a store is really doing in the case of thread
   * handling.
   */
  public int getState() {
    return state;
  }

  /**
   * Return the store urid.
   * 
   * @return the unique identifier of the store
   */
  public String getUrid() {
    // Read from the stamp manager, not from the urid field. So it reflects setUrid, which leaves
    // the field as it was.
    return stampMgr.getUrid();
  }

  /**
   * Set the store urid.
   * 
   * @param urid
   *          the unique identifier of the store
   */
  public void setUrid(String urid) {
    stampMgr.setUrid(urid);
  }

  /**
   * Updates the last recorded stamp. Useful for update and delete operations.
   * 
   * @see StampManager#update(Stamp, boolean)
   * @param stamp
   *          the stamp to update
   */
  public void updateStamp(Stamp stamp) {
    updateStamp(stamp, true);
  }

  /**
   * Updates the last recorded stamp. Useful for update and delete operations.
   * 
   * @see StampManager#update(Stamp, boolean)
   * @param stamp
   *          the stamp to update
   * @param updateProgress
   *          whether we should update the progress table or not
   */
  public void updateStamp(Stamp stamp, boolean updateProgress) {
    stampMgr.update(stamp, updateProgress);
  }

  /**
   * Returns the last recorded stamp of the stamp manager.
   * 
   * @return the last recorded stamp.
   */
  public Stamp getStamp() {
    return stampMgr.getStamp();
  }

  public StampTable getProgressTable() {
    return stampMgr.getProgressTable();
  }

  /**
   * Returns the progress stamp of the store <code>urid</code>.
   * 
   * @return the progress stamp
   */
  public Stamp getProgressStamp() {
    // Uses the urid field from construction, which setUrid does not change.
    return getProgressStamp(urid);
  }

  /**
   * Returns the progress stamp for the given urid.
   * 
   * @see #getProgressStamp()
   * @param urid
   *          a valid urid
   * @return the progress stamp
   */
  public Stamp getProgressStamp(String urid) {
    return stampMgr.getProgressStamp(urid);
  }

  public SyncManager getSyncManager() {
    return syncMgr;
  }

  // ------------
  // LOAD STORE
  // ------------

  /**
   * Restore store state from the backing file.
   * 
   * @exception LogException
   *              If an unexpected log entry is encountered
   */
  public synchronized void load() throws LogException {
    load(true, true);
  }

  /**
   * Restore store state from the backing file.
   * 
   * @param processStorable
   *          whether storable entries are replayed into the store
   * @param processInner
   *          whether inner entries (sync markers, milestones) are replayed
   * @exception LogException
   *              If an unexpected log entry is encountered
   */
  public synchronized void load(boolean processStorable, boolean processInner)
      throws LogException {
    // The state stays LOADING_STATE for the whole load. If the log manager throws, it is left so,
    // because there is no finally.
    state = LOADING_STATE;
    logMgr.load(processStorable, processInner);
    // The report is cloned so that later processing of live entries does not change the stored
    // result of this load.
    loadReport = (LoadReport) logMgr.getLoadReport().clone();
    logger.info("Store loaded in " + DateUtil.formatDuration(loadReport.getDuration()));
    logger.info("Store has consumed " + Util.formatFileSize(loadReport.getMemoryUsed()) + " ("
        + loadReport.getMemoryUsed() + " bytes)");
    logger.info("Store contains " + swizzler.storableSet.size() + " storable objects");
    logger.debug("last sync: " + (syncMgr.getLastSync() == null ? "none" : syncMgr.getLastSync().getStamp().toString()));
    logger.debug("progress table: " + stampMgr.getProgressTable());
    int errorCount = loadReport.getErrorCount();
    if (errorCount > 0) {
      logger.warn("[LOAD ERRORS]: " + errorCount + " error(s) detected when loading the store.");
    }
    state = IDLE_STATE;
  }

  /**
   * Entries without a stamp leave the stamp manager unchanged.
   */
  void computeGreatestStamp(LogEntry logEntry) {
    Stamp stamp = logEntry.getStamp();
    if (stamp == null) {
      return;
    }
    updateStamp(stamp);
  }

  /**
   * Processes a log entry by dispatching it to
   * <code>processStorableLogEntry()</code> or
   * <code>processInnerLogEntry()</code>.
   * 
   * @param logEntry
   *          the log entry to process
   */
  public void processLogEntry(LogEntry logEntry) {
    if (logEntry instanceof StorableLogEntry) {
      processStorableLogEntry((StorableLogEntry) logEntry);
    } else {
      processInnerLogEntry((InnerLogEntry) logEntry);
    }
  }

  /**
   * This is the specific implementation of
   * <code>LogManagerHandler.processInnerLogEntry()</code> for this store.
   * 
   * @param logEntry
   *          the internal log entry to process
   */
  public void processInnerLogEntry(InnerLogEntry logEntry) {
    computeGreatestStamp(logEntry);
    syncMgr.processLogEntry(logEntry); // synchronization management
    // Milestones read back from the log are cached in the same list that appendMilestone fills
    // live.
    if (INNER_MILESTONE.equals(logEntry.getName())) { // milestone management
      milestoneList.add(logEntry);
    }
  }

  private void warnProcessSLE(StorableLogEntry sLE, String msg) {
    String prefix = "At line " + sLE.getLineNumber() + " " + "(stamp " + sLE.getStamp() + ") - "
        + Util.getClassShortName(sLE.getName()) + " - ** INVALID OPERATION ** ";
    logger.warn(prefix + msg);
  }

  /**
   * This replays entries into the given swizzler, not the store's own, and returns a clone of the
   * state after each entry. It fires no listeners and does not touch the stamp. Deletes and
   * unknown operations return null.
   */
  Storable processVersionOfStorableLogEntry(StorableLogEntry sLE, Swizzler swizzler) {
    String id = sLE.getID();
    if (sLE.getOperation().equals("create")) {
      String tag = sLE.getName();
      Storable object = null;
      try {
        Class<?> clazz = getClassFromTag(tag);
        if (clazz == null) {
          // getClassFromTag throws a ClassNotFoundException rather than returning null
          warnProcessSLE(sLE, "bad class name (" + tag + ")");
          return null;
        }
        object = (Storable) clazz.newInstance();
      } catch (ClassNotFoundException e) {
        warnProcessSLE(sLE, "ClassNotFoundException: " + tag);
        logMgr.getLoadReport().addClassError(sLE);
        return null;
      } catch (InstantiationException e) {
        warnProcessSLE(sLE, "InstantiationException: " + tag);
        logMgr.getLoadReport().addClassError(sLE);
        return null;
      } catch (IllegalAccessException e) {
        warnProcessSLE(sLE, "IllegalAccessException: " + e.getMessage());
        logMgr.getLoadReport().addClassError(sLE);
        return null;
      }
      object.setId(id);
      object.setStore(this);
      // Duplicates are rejected here before registering. This differs from
      // processStorableLogEntry, which registers anyway.
      if (swizzler.getStorable(id) != null) {
        warnProcessSLE(sLE, "attempt to create a storable with an already registered identifier (id=" + id + ")");
        logMgr.getLoadReport().addCreateError(sLE);
        return null;
      }
      swizzler.registerStorable(object, sLE.getAttributes());
      setStorableAttributes(object, sLE);
      return (Storable) object.clone();
    } else if (sLE.getOperation().equals("update")) {
      Storable object = swizzler.getStorable(id);
      if (object == null) {
        warnProcessSLE(sLE, "attempt to update a null storable (id=" + id + ")");
        return null;
      }
      setStorableAttributes(object, sLE);
      return (Storable) object.clone();
    } else if (sLE.getOperation().equals("delete")) {
      Storable object = swizzler.getStorable(id);
      if (object == null) {
        warnProcessSLE(sLE, "attempt to delete a null storable (id=" + id + ")");
        return null;
      }
      swizzler.removeStorable(object); // Update synchro stamp will be done
                                       // just after
    }
    return null;
  }

  /**
   * This is the specific implementation of
   * <code>LogManagerHandler.processStorableLogEntry()</code> for this store.
   * 
   * @param sLE
   *          the storable log entry to process
   */
  public void processStorableLogEntry(StorableLogEntry sLE) {
    // Timing is measured only when debug logging is on. Entries that take more than 10 ms are then
    // logged in the finally block, even after an early return.
    long ts0 = logger.isDebugEnabled() ? System.currentTimeMillis() : 0;
    try {
      // The stamp is advanced before the operation is checked. Even invalid entries therefore move
      // the store's stamp forward.
      computeGreatestStamp(sLE);
      String id = sLE.getID();
      if (sLE.getOperation().equals("create")) {
        logMgr.getLoadReport().incCreateCount();
        String tag = sLE.getName();
        Storable object = null;
        try {
          Class<?> clazz = getClassFromTag(tag);
          if (clazz == null) {
            // getClassFromTag throws a ClassNotFoundException rather than returning null
            warnProcessSLE(sLE, "bad class name '" + tag + "'");
            logMgr.getLoadReport().addClassError(sLE);
            return;
          }
          object = (Storable) clazz.newInstance();
        } catch (ClassNotFoundException e) {
          warnProcessSLE(sLE, "ClassNotFoundException: " + tag);
          logMgr.getLoadReport().addClassError(sLE);
          return;
        } catch (InstantiationException e) {
          warnProcessSLE(sLE, "InstantiationException: " + tag);
          logMgr.getLoadReport().addClassError(sLE);
          return;
        } catch (IllegalAccessException e) {
          warnProcessSLE(sLE, "IllegalAccessException: " + e.getMessage());
          logMgr.getLoadReport().addClassError(sLE);
          return;
        }
        object.setId(id);
        object.setStore(this);
        // Here attributes are set before the duplicate check. A duplicate id is only reported and
        // the new object is still registered, replacing the earlier entry in the swizzler. The
        // version-replay method below rejects duplicates instead.
        setStorableAttributes(object, sLE);
        if (swizzler.getStorable(id) != null) {
          warnProcessSLE(sLE, "attempt to create a storable with an already registered identifier (id=" + id + ")");
          logMgr.getLoadReport().addCreateError(sLE);
        }
        swizzler.registerStorable(object, sLE.getAttributes());

        // While loading, live is false, so only repeat listeners are notified. Listener exceptions
        // are counted and logged but do not stop the replay.
        if (notifyCreate(object, false) > 0) {
          logger.warn("An exception occured when notifying a create at line " + sLE.getLineNumber() + ":\n"
              + sLE.toXML());
        }
      } else if (sLE.getOperation().equals("update")) {
        logMgr.getLoadReport().incUpdateCount();
        Storable object = swizzler.getStorable(id);
        if (object == null) {
          warnProcessSLE(sLE, "attempt to update a null storable (id=" + id + ")");
          logMgr.getLoadReport().addMutationError(sLE);
          return;
        }
        Map<String, String> newAttrs = sLE.getAttributes();
        Storable oldObject = null;
        // The before image is taken only for Cloneable storables. Otherwise update listeners
        // receive null as the old object.
        if (object instanceof Cloneable) {
          oldObject = (Storable) object.clone();
        }
        if (notifyPrepareUpdate(object, newAttrs, false) > 0) {
          logger.warn("An exception occured when notifying a prepare update at line " + sLE.getLineNumber() + ":\n"
              + sLE.toXML());
        }

        // Update of object attribute
        setStorableAttributes(object, sLE);

        // Raise event to listeners
        if (notifyUpdate(object, oldObject, false) > 0) {
          logger.warn("An exception occured when notifying an update at line " + sLE.getLineNumber() + ":\n"
              + sLE.toXML());
        }
      } else if (sLE.getOperation().equals("delete")) {
        logMgr.getLoadReport().incDeleteCount();
        Storable object = swizzler.getStorable(id);
        if (object == null) {
          warnProcessSLE(sLE, "attempt to delete a null storable (id=" + id + ")");
          logMgr.getLoadReport().addMutationError(sLE);
          return;
        }
        swizzler.removeStorable(object); // Update synchro stamp will be done
                                         // just after
        if (notifyDelete(object, false) > 0) {
          logger.warn("An exception occured when notifying a delete for line " + sLE.getLineNumber() + ":\n"
              + sLE.toXML());
        }
      }
    } finally {
      if (logger.isDebugEnabled()) {
        long ts1 = System.currentTimeMillis();
        long timeStamp = ts1 - ts0;
        if (timeStamp > 10L) {
          logger.debug("timeStamp='" + timeStamp + "' for " + sLE + " name='" + sLE.getName() + "' op='"
              + (sLE.isCreate() ? "create" : sLE.isUpdate() ? "update" : "?") + "' opCount='"
              + logMgr.getLoadReport().getOpCount() + "'");
        }
      }
    }
  }

  Map<String, String> getStorableAttributes(Storable object) {
    Map<String, String> attributeMap = null;
    if (areHandlersEnabled) {
      StorableHandler handler = null;
      Class<?> c = object.getClass();
      String name = c.getName();
      try {
        handler = class2handler.get(c);
        if (handler == null) {
          // A handler is looked up as the class name followed by "_HANDLER" and cached per class.
          // If loading it fails, the code falls back to introspection and logs a warning each
          // time, because failures are not cached.
          handler = (StorableHandler) loadClass(name + SH_SUFFIX).newInstance();
          class2handler.put(c, handler);
        }
        attributeMap = handler.getAttributes(object, this);
      } catch (ClassNotFoundException e) {
        logger.warn("No StorableHandler found for " + name + ". Use introspection.");
        attributeMap = object.getAttributes();
      } catch (InstantiationException e) {
        logger.warn("An exception occured while getting storable attributes", e);
        attributeMap = object.getAttributes();
      } catch (IllegalAccessException e) {
        logger.warn("An exception occured while getting storable attributes", e);
        attributeMap = object.getAttributes();
      }
    } else {
      attributeMap = object.getAttributes();
    }
    return attributeMap;
  }

  void setStorableAttributes(Storable object, StorableLogEntry sLE) {
    if (areHandlersEnabled) {
      StorableHandler handler = null;
      Class<?> c = object.getClass();
      String name = c.getName();
      try {
        handler = class2handler.get(c);
        if (handler == null) {
          handler = (StorableHandler) loadClass(name + SH_SUFFIX).newInstance();
          class2handler.put(c, handler);
        }
        handler.setAttributes(object, sLE, this);
      } catch (ClassNotFoundException e) {
        logger.warn("No StorableHandler found for " + name + ". Use introspection.");
        object.setAttributes(sLE);
      } catch (InstantiationException e) {
        logger.warn("An exception occured while setting storable attributes", e);
        object.setAttributes(sLE);
      } catch (IllegalAccessException e) {
        logger.warn("An exception occured while setting storable attributes", e);
        object.setAttributes(sLE);
      }
    } else {
      object.setAttributes(sLE);
    }
  }

  private void addCommonAttribs(Map<String, String> attribs, Stamp stamp, String op, String id) {
    attribs.put("stamp", stamp.toString());
    attribs.put("op", op);
    attribs.put("id", id);
  }

  /**
   * Adds a storable to the store. The storable id will be generated using the
   * <code>Stamp</code> value. The storable must not already be present in the
   * store, else no operation is done. The storable creation date and
   * modification date are set to the current date.
   * 
   * @param object
   *          the storable object to be added to the store
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void create(Storable object) throws IOException {
    create(object, true);
  }

  /**
   * Adds a storable to the store. The storable must not already be present in
   * the store, else no operation is done. The storable creation date and
   * modification date are set to the current date.
   * 
   * @param object
   *          the storable object to be added to the store
   * @param generateId
   *          if <code>true</code>, the id is always generated from the
   *          <code>Stamp</code> value; otherwise only when the storable has no
   *          id
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void create(Storable object, boolean generateId) throws IOException {
    // The swizzled check and the registration share the lock. Without that, two threads could both
    // create the same object.
    synchronized (storeAccessLock) {
      if (swizzler.isSwizzled(object)) {
        return;
      }
      state = STORING_STATE;
      // Each write operation takes its stamp from getStamp(). With generateId, the id is the stamp
      // text, so ids follow stamp order.
      Stamp stamp = stampMgr.getStamp();
      String id = object.getId();
      // An empty or null id is always replaced. A caller-supplied id is kept only when generateId
      // is false.
      if (Util.isEmpty(id) || generateId) {
        id = stamp.toString();
        object.setId(id);
      }
      Date date = new Date();
      object.setCdate(date);
      object.setMdate(date);
      object.setStore(this);
      Map<String, String> attribs = getStorableAttributes(object);
      // Registration happens before the common attributes are added, so the swizzler receives only
      // the storable's own attributes. The same map then gets 'stamp', 'op' and 'id' for the log
      // entry.
      swizzler.registerStorable(object, attribs);
      addCommonAttribs(attribs, stamp, "create", id);
      StorableLogEntry logEntry = new StorableLogEntry(getTagFromClass(object.getClass()), attribs);
      logMgr.append(logEntry);
      state = IDLE_STATE;
    }
    // Listeners are called outside the lock, with live=true. In that case the non-repeat listener
    // sets are used.
    notifyCreate(object, true);
  }

  /**
   * Updates a storable identified by its <code>id</code>. The modification
   * date of the updated storable is set to the system date. This method may be
   * quite slow when <code>attributes.size()</code> is high.
   * 
   * @param objectId
   *          The id of the storable object we want to update
   * @param attributes
   *          The map of attributes to set or update
   * @exception UnknownStoreIDException
   *              If the id is <code>null</code> or unknown
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void update(String objectId, Map<String, String> attributes) throws IOException {
    // A null id and an unknown id raise the same exception.
    if (objectId == null) {
      throw new UnknownStoreIDException();
    }
    Storable object = swizzler.getStorable(objectId);
    if (object == null) {
      throw new UnknownStoreIDException();
    }
    update(object, attributes);
  }

  /**
   * Updates a storable with the given attributes. The modification date of the
   * updated storable is set to the system date.
   * 
   * @param object
   *          The storable object we want to update
   * @param attributes
   *          The map of attributes to set or update
   * @exception UnknownStoreIDException
   *              If the storable is <code>null</code>
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void update(Storable object, Map<String, String> attributes) throws IOException {
    if (object == null) {
      throw new UnknownStoreIDException();
    }

    Map<String, String> oldAttributes = new HashMap<String, String>();

    Class<?> c = object.getClass();
    Storable oldObject = null;
    if (object instanceof Cloneable) {
      oldObject = (Storable) object.clone();
    }
    // Each key must name a declared field of the storable's class. An unknown key is removed from
    // the caller's map through the iterator, and the loop goes on with the next key. Note that the
    // caller's map is rewritten in place: values become their text form, and 'mdate', 'stamp',
    // 'op' and 'id' are added later.
    for (Iterator<String> iter = attributes.keySet().iterator(); iter.hasNext();) {
      String name = iter.next();
      try {
        // Check if field exists
        Field f = StoreUtil.getField(c, name);
        if (f == null) {
          throw new IllegalArgumentException();
        }

        // Put new value
        Object newValue = attributes.get(name);
        // The old text is recorded before assignment, so listeners and the log can compare it with
        // the new one. A null old value is stored as a null entry.
        Object oldValue = StoreUtil.getFieldValue(object, f);
        String oldAttribute = null;
        if (oldValue != null) {
          oldAttribute = object.getAttribute(oldValue);
        }
        oldAttributes.put(name, oldAttribute);
        // Reference bookkeeping must run before setFieldValue replaces the old value. Otherwise
        // the old target is lost and its referrer count is never lowered.
        if (newValue instanceof Storable) {
          swizzler.updateReferences((Storable) oldValue, (Storable) newValue);
        }
        if (newValue instanceof Storable[]) {
          Storable[] oldObjs = (Storable[]) oldValue;
          Storable[] newObjs = (Storable[]) newValue;
          swizzler.updateArrayOfReferences(oldObjs, newObjs);
        }

        StoreUtil.setFieldValue(object, f, newValue);

        // Update added attribute for their logging
        attributes.put(name, object.getAttribute(newValue));
      } catch (IllegalArgumentException e) {
        logger.warn("[" + object + "] " + name + " skipped.", e);
        // Remove skipped attribute
        iter.remove();
      }
    }

    // Every attribute was skipped, so no log entry and no notification are produced.
    if (attributes.size() == 0) {
      return;
    }

    doUpdate(object, oldObject, attributes, oldAttributes);
  }

  /**
   * Updates the storable identified by the given id with the values in the
   * given Storable.
   * 
   * @param id
   * @param storable
   * @throws IOException
   * @throws NoUpdateException
   * @throws UnknownStoreIDException
   */
  public void update(String id, Storable storable) throws IOException, NoUpdateException {
    if (id == null) {
      throw new UnknownStoreIDException();
    }
    update(swizzler.getStorable(id), storable);
  }

  /**
   * Updates the given storable with the values in the given Storable.
   * 
   * @param object
   * @param source
   * @throws IOException
   * @throws NoUpdateException
   * @throws UnknownStoreIDException
   */
  public void update(Storable object, Storable source) throws IOException, NoUpdateException {
    if (object == null) {
      throw new UnknownStoreIDException();
    }
    if (source == null) {
      throw new UnknownStoreIDException();
    }
    // Passing the live instance as its source is refused, since every field would compare equal to
    // itself.
    if (object == source) {
      throw new NoUpdateException("Data to update is the same instance as the data already in memory!!");
    }

    Map<String, String> clientAttributes = new HashMap<String, String>();
    Map<String, String> serverAttributes = new HashMap<String, String>();

    Map<String, String> newAttributes = getStorableAttributes(source);

    Class<?> c = object.getClass();
    Storable oldObject = null;
    if (object instanceof Cloneable) {
      oldObject = (Storable) object.clone();
    }

    // Ignore the 'mdate' attribute as it is set whenever coming from another store
    newAttributes.keySet().remove("mdate");

    // Ignore the 'cdate' attribute as it is set whenever coming from another store
    newAttributes.keySet().remove("cdate");

    // Skip all values that are identical
    for (String name : newAttributes.keySet()) {
      try {
        // Check if field exists
        Field f = StoreUtil.getField(c, name);
        if (f == null) {
          throw new IllegalArgumentException("Field name '" + c + "." + name + "'is null");
        }

        // Put new value
        Object newValue = StoreUtil.getFieldValue(source, f);

        // The old value is read from the clone, or from the live object when the storable is not
        // Cloneable; a field is read there before it is set.
        Object oldValue = StoreUtil.getFieldValue(oldObject != null ? oldObject : object, f);
        if (oldValue == null && newValue == null) {
          continue;
        }
        if (oldValue != null && oldValue.equals(newValue)) {
          continue;
        }

        // case oldValue == null && newValue != null
        // or    oldValue != null && oldValue != newValue
        if (newValue instanceof Storable) {
          swizzler.updateReferences((Storable) oldValue, (Storable) newValue);
        } else if (newValue instanceof boolean[]) {
          if (Util.isSameContent((boolean[]) oldValue, (boolean[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof byte[]) {
          if (Util.isSameContent((byte[]) oldValue, (byte[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof char[]) {
          if (Util.isSameContent((char[]) oldValue, (char[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof double[]) {
          if (Util.isSameContent((double[]) oldValue, (double[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof float[]) {
          if (Util.isSameContent((float[]) oldValue, (float[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof int[]) {
          if (Util.isSameContent((int[]) oldValue, (int[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof long[]) {
          if (Util.isSameContent((long[]) oldValue, (long[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof short[]) {
          if (Util.isSameContent((short[]) oldValue, (short[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof String[]) {
          if (Util.isSameContent((String[]) oldValue, (String[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof Date[]) {
          if (Util.isSameContent((Date[]) oldValue, (Date[]) newValue)) {
            continue;
          }
        } else if (newValue instanceof Storable[]) {
          if (Util.isSameContent((Storable[]) oldValue, (Storable[]) newValue)) {
            continue;
          }
          Storable[] oldObjs = (Storable[]) oldValue;
          Storable[] newObjs = (Storable[]) newValue;
          swizzler.updateArrayOfReferences(oldObjs, newObjs);
        } else if (newValue instanceof Set) {
          if (Util.isSameContent((Set<?>) oldValue, (Set<?>) newValue)) {
            continue;
          }
        } else if (newValue instanceof List) {
          if (Util.isSameContent((List<?>) oldValue, (List<?>) newValue)) {
            continue;
          }
        } else if (newValue instanceof Map) {
          if (Util.isSameContent((Map) oldValue, (Map) newValue)) {
            continue;
          }
        }

        // The server map holds the old text value and the client map the new one. The client map
        // becomes the logged entry.
        serverAttributes.put(name, object.getAttribute(oldValue));
        StoreUtil.setFieldValue(object, f, newValue);

        // Update added attribute for their logging
        clientAttributes.put(name, object.getAttribute(newValue));
      } catch (IllegalArgumentException e) {
        logger.warn("[" + object + "] " + name + " skipped.", e);
      }
    }

    // If no field changed, nothing is appended and no listener fires.
    if (clientAttributes.size() == 0) {
      return;
    }

    doUpdate(object, oldObject, clientAttributes, serverAttributes);
  }

  /**
   * Re-logs the object's own current attributes. Only 'mdate' is dropped up front, since doUpdate
   * sets it again. Any field that holds a Storable aborts the whole call with
   * IllegalStoreAccessException, which is not caught here. So referenced objects must go through
   * the attribute-map or source-object overloads, which keep the swizzler's references in step.
   */
  void update(Storable object) throws IOException {
    if (object == null) {
      throw new UnknownStoreIDException();
    }
    Map<String, String> attributes = getStorableAttributes(object);

    Class<?> c = object.getClass();
    Storable oldObject = object;

    // Ignore the 'mdate' attribute as it is updated by the sub-class
    attributes.keySet().remove("mdate");
    // Check if there is no instance of storable attached
    for (Iterator<String> iter = attributes.keySet().iterator(); iter.hasNext();) {
      String name = iter.next();
      try {
        // Check if field exists
        Field f = StoreUtil.getField(c, name);
        if (f == null) {
          throw new IllegalArgumentException();
        }
        if (f.get(object) instanceof Storable) {
          throw new IllegalStoreAccessException();
        }
      } catch (IllegalAccessException e) {
        logger.warn("[" + object + "] " + name + " skipped.", e);
        iter.remove();
      } catch (IllegalArgumentException e) {
        logger.warn("[" + object + "] " + name + " skipped.", e);
        iter.remove();
      }
    }
    if (attributes.size() == 0) {
      return;
    }
    // The same map is passed as both new and old attributes, because oldObject is the live object
    // itself. Listeners therefore get no separate before image from this path.
    doUpdate(object, oldObject, attributes, attributes);
  }

  /**
   * Sets the modification date, appends the update log entry and notifies the
   * listeners. Nothing is done if the storable is not registered.
   * 
   * @param object
   * @param oldObject
   * @param attributes
   * @param oldAttributes
   * @throws IOException
   */
  void doUpdate(Storable object, Storable oldObject, Map<String, String> attributes, Map<String, String> oldAttributes)
      throws IOException {
    // The swizzled check, the stamp, the append and the state flag sit under one lock, so entries
    // reach the log in stamp order. Listeners for the commit are notified outside the lock, which
    // keeps slow listeners from blocking writers.
    synchronized (storeAccessLock) {
      // An object deleted or never created is silently ignored. Its fields may already have been
      // changed by the caller.
      if (!swizzler.isSwizzled(object)) {
        return;
      }
      state = STORING_STATE;
      Stamp stamp = stampMgr.getStamp();
      Date date = new Date();
      // The 'mdate' value is logged as epoch milliseconds. For example, a date of 1000 ms after
      // the epoch is logged as "1000".
      object.setMdate(date);
      attributes.put("mdate", String.valueOf(date.getTime()));
      addCommonAttribs(attributes, stamp, "update", object.getId());
      // Prepare-update listeners run before the append, so they see the final attribute map,
      // including 'mdate' and 'stamp'.
      notifyPrepareUpdate(object, attributes, true);
      StorableLogEntry logEntry = new StorableLogEntry(getTagFromClass(object.getClass()), attributes);
      logMgr.append(logEntry);
      state = IDLE_STATE;
    }
    notifyUpdate(object, oldObject, true);
  }

  /**
   * Deletes a storable from the store, even if another storable references it.
   * If the storable doesn't exist in the store, then the operation is
   * canceled.
   * 
   * @see BasicStorable
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void delete(Storable object) throws IOException {
    delete(object, true);
  }

  /**
   * Deletes a storable from the store. If the storable doesn't exist in the
   * store, then the operation is canceled. Without force, a storable cannot be
   * deleted if another storable in the store reference it.
   * If a cyclic graph links n storable s.t. each node point to one another,
   * then with force you can delete all theses storable at once. Whitout force,
   * you cannot delete any of them. Using forces allows to delete level by level
   * or at once the cycle.
   * 
   * @see BasicStorable
   * @exception IOException
   *              If a log entry cannot be appended
   */
  public void delete(Storable object, boolean force) throws IOException {
    synchronized (storeAccessLock) {
      if (!swizzler.isSwizzled(object)) {
        return;
      }
      // Without force, a referenced object is quietly kept: no exception and no log entry. With
      // force, cycles can be removed.
      if (swizzler.isReferrenced(object) && !force) {
        return;
      }
      state = STORING_STATE;
      Stamp stamp = stampMgr.getStamp();
      Map<String, String> attributes = new HashMap<String, String>();
      addCommonAttribs(attributes, stamp, "delete", object.getId());
      Date deletionDate = new Date();
      // Deletes carry an 'mdate' in epoch milliseconds, just like updates.
      attributes.put("mdate", String.valueOf(deletionDate.getTime()));
      Map<String, String> objectAttributes = getStorableAttributes(object);
      // Only attributes declared through addExtraDeleteAttribute are copied into the delete entry.
      // All other field values are left out of the log.
      for (Map.Entry<String, String> entry : objectAttributes.entrySet()) {
        if (extraDeleteAttributeSet.contains(entry.getKey())) {
          attributes.put(entry.getKey(), entry.getValue());
        }
      }
      StorableLogEntry logEntry = new StorableLogEntry(getTagFromClass(object.getClass()), attributes);
      logMgr.append(logEntry);
      // The object is dropped from the swizzler only after the append has succeeded. A failed
      // write therefore leaves it registered.
      swizzler.removeStorable(object); // stamp will be changed after
      state = IDLE_STATE;
    }
    notifyDelete(object, true);
  }

  /**
   * Return the milestone list which may be empty
   */
  public List<InnerLogEntry> getMilestoneList() {
    return milestoneList;
  }

  /**
   * Appends a new milestone to the history file. Milestone is cached in
   * memory for future access with
   * <code>milestoneList</code> data member.
   * 
   * @param text
   *          The text to keep into the history file
   */
  public void appendMilestone(String text) throws IOException {
    // Keys "a" and "z" frame the milestone text with dashed lines. The date uses the local time
    // zone, in the form yyyy/MM/dd HH:mm:ss.
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("a", "---------------------");
    map.put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
    map.put("text", text);
    map.put("z", "---------------------");
    appendMilestone(map);
  }

  /**
   * Appends a new milestone to the history file. Milestone is cached in memory
   * for future access with <code>milestoneList</code> data member.
   * 
   * @param attribs
   *          The milestone attributes
   */
  public void appendMilestone(Map<String, String> attribs) throws IOException {
    synchronized (storeAccessLock) {
      // The current stamp is added to the caller's map, which is therefore modified.
      attribs.put("stamp", stampMgr.getStamp().toString());
      InnerLogEntry logEntry = logMgr.appendInner(INNER_MILESTONE, attribs);
      milestoneList.add(logEntry);
    }
  }

  /**
   * Appends a sync entry with the current stamp and time to the log file.
   * 
   * @param date
   *          not used
   */
  public void appendSync(Date date) throws IOException {
    // The date argument is ignored. The entry records System.currentTimeMillis() at the moment of
    // appending.
    synchronized (storeAccessLock) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("stamp", stampMgr.getStamp().toString());
      map.put("date", String.valueOf(System.currentTimeMillis()));
      logMgr.appendInner(INNER_SYNC, map);
    }
  }

  /**
   * Generate in filename a new log from store memory.
   * 
   * @param filename
   * @throws IOException
   */
  public synchronized void generateLogFromMemory(String filename) throws IOException {
    // The state is CLEANING_STATE during generation. If an IOException is thrown it stays so,
    // because there is no finally.
    state = CLEANING_STATE;
    logMgr.generateLogFromMemory(filename);
    state = IDLE_STATE;
  }

  /**
   * Generate to an output stream the full definition of the store.
   */
  public synchronized void printMemoryToLog(OutputStream os) throws Exception {
    logMgr.printMemoryToLog(os);
  }

  /**
   * Creates a compactor object associated to the store.
   */
  public LogCleaner getLogCleaner() {
    return new LogCleaner(this);
  }

  /**
   * Return the name of the file used to load the store
   */
  public String getLogFilename() {
    return logMgr.getLogFilename();
  }

  /**
   * Return the last load report
   */
  public LoadReport getLoadReport() {
    return loadReport;
  }

  /**
   * @see com.daldator.jstore.LogManager#getStampLineNumber(com.daldator.jstore.Stamp)
   */
  public int getStampLineNumber(Stamp stamp) {
    return logMgr.getStampLineNumber(stamp);
  }

  /**
   * @see com.daldator.jstore.LogManager#verifyStampLineMap
   */
  public boolean verifyStampLineMap() {
    return logMgr.verifyStampLineMap();
  }

  /**
   * @see com.daldator.jstore.LogManager#verifyLastStampIndex
   */
  public boolean verifyLastStampIndex() {
    return logMgr.verifyLastStampIndex();
  }

  /**
   * @see com.daldator.jstore.LogManager#getCreationLineNumber
   */
  public int getCreationLineNumber(String id) {
    return logMgr.getCreationLineNumber(id);
  }

  /**
   * Save a backup copy of the store file into a given file.
   */
  public boolean backupStore(File dst) {
    synchronized (storeAccessLock) {
      return logMgr.backupStore(dst);
    }
  }

  /**
   * Sets the replace suffix limit of the log manager.
   */
  public void setReplaceSuffixLimit(int replaceSuffixLimit) {
    logMgr.setReplaceSuffixLimit(replaceSuffixLimit);
  }

  /**
   * Return the current list of store listeners
   */
  public Set<StoreListener> getStoreListeners(boolean repeatFlag) {
    // Repeat listeners are a subset of the global set. addStoreListener always adds to
    // storeListeners, and to the repeat set only when asked.
    if (repeatFlag) {
      return storeRepeatListeners;
    } else {
      return storeListeners;
    }
  }

  /**
   * Return the current type listeners (not a copy)
   */
  public Map<Class<?>, Set<StoreListener>> getStoreClassListeners(boolean repeatFlag) {
    if (repeatFlag) {
      return storeRepeatClassListeners;
    } else {
      return storeClassListeners;
    }
  }

  /**
   * Adds a new
   * <code>StoreListener</code> to the store registered listener. If
   * <code>repeatFlag</code> is true, then the listener is also notified of the
   * entries processed while loading the store.
   * 
   * @param storeListener
   *          the listener to be added to listener set
   * @param repeatFlag
   *          indicates whether the listener should be notified during a store
   *          loading phase
   */
  public void addStoreListener(StoreListener storeListener, boolean repeatFlag) {
    // Live operations notify storeListeners, and load replay notifies the repeat set. So a repeat
    // listener receives both live and replayed events.
    storeListeners.add(storeListener);
    if (repeatFlag) {
      storeRepeatListeners.add(storeListener);
    }
  }

  /**
   * Adds a new
   * <code>StoreListener</code> to the store registered listener for a class. If
   * <code>repeatFlag</code> is true, then the listener is also notified of the
   * entries processed while loading the store.
   * 
   * @param storeListener
   *          the listener to be added to listener set
   * @param clazz
   *          the class on which listeners should be notifiied
   * @param repeatFlag
   *          indicates whether the listener should be notified during a store
   *          loading phase
   */
  public void addStoreListener(StoreListener storeListener, Class<?> clazz, boolean repeatFlag) {
    // Retrieved type specific listeners
    Set<StoreListener> listeners = storeClassListeners.get(clazz);
    if (listeners == null) {
      listeners = new HashSet<StoreListener>();
      storeClassListeners.put(clazz, listeners);
    }
    listeners.add(storeListener);
    if (repeatFlag) {
      // Retrieved repeat type specific listeners
      Set<StoreListener> repeatListeners = storeRepeatClassListeners.get(clazz);
      if (repeatListeners == null) {
        repeatListeners = new HashSet<StoreListener>();
        storeRepeatClassListeners.put(clazz, repeatListeners);
      }
      repeatListeners.add(storeListener);
    }
  }

  /**
   * Removes the corresponding
   * <code>StoreListener</code> from the store storable listener.
   * 
   * @param storeListener
   *          the listener to be removed from listener set
   */
  public void removeStoreListener(StoreListener storeListener) {
    storeListeners.remove(storeListener);
    storeRepeatListeners.remove(storeListener);

  }

  /**
   * Removes the corresponding
   * <code>StoreListener</code> from the store storable listener for a class.
   * 
   * @param storeListener
   *          the listener to be removed from listener set
   * @param clazz
   *          the class on which listener should be removed
   */
  public void removeStoreListener(StoreListener storeListener, Class<?> clazz) {
    Set<StoreListener> listeners = storeClassListeners.get(clazz);
    if (listeners == null) {
      return;
    }
    listeners.remove(storeListener);

    // If the class has no non-repeat set, the method returns early and the repeat set is not
    // cleaned. A repeat set never exists without a matching non-repeat set, because both are
    // created together.
    Set<StoreListener> repeatListeners = storeRepeatClassListeners.get(clazz);
    if (repeatListeners == null) {
      return;
    }
    repeatListeners.remove(storeListener);

  }

  /**
   * Broadcast a create notification to listeners
   * 
   * @return number of exception during delivery
   */
  private int notifyCreate(Storable object, boolean live) {
    int errorCount = 0;
    // Notify global listeners
    for (StoreListener listener : getStoreListeners(!live)) {
      try {
        listener.handleCreate(object, live);
      } catch (Exception e) {
        errorCount++;
        logger.warn("An exception occured while notifying create to store listener", e);
      }
    }

    // Notify specific listeners
    Class<?> objectClass = object.getClass();
    // Class listeners match by isAssignableFrom, so a listener on a superclass or interface also
    // sees subclasses. One listener registered under several matching types is called once per
    // type.
    for (Map.Entry<Class<?>, Set<StoreListener>> entry : getStoreClassListeners(!live).entrySet()) {
      if (entry.getKey().isAssignableFrom(objectClass)) {
        for (StoreListener listener : entry.getValue()) {
          try {
            listener.handleCreate(object, live);
          } catch (Exception e) {
            errorCount++;
            logger.warn("An exception occured while notifying create to store class listener", e);
          }
        }
      }
    }
    return errorCount;
  }

  /**
   * Broadcast a prepare update notification to listeners
   * 
   * @param newAttribs
   *          updated attributes list
   * @return number of exception during delivery
   */
  private int notifyPrepareUpdate(Storable object, Map<String, String> newAttribs, boolean live) {
    int errorCount = 0;
    // Notify global listeners
    for (StoreListener listener : getStoreListeners(!live)) {
      try {
        listener.handlePrepareUpdate(object, newAttribs, live);
      } catch (Exception e) {
        errorCount++;
        logger.warn("An exception occured while notifying prepare update to store listener", e);
      }
    }

    // Notify specific listeners
    Class<?> objectClass = object.getClass();
    for (Map.Entry<Class<?>, Set<StoreListener>> entry : getStoreClassListeners(!live).entrySet()) {
      if (entry.getKey().isAssignableFrom(objectClass)) {
        for (StoreListener listener : entry.getValue()) {
          try {
            listener.handlePrepareUpdate(object, newAttribs, live);
          } catch (Exception e) {
            errorCount++;
            logger.warn("An exception occured while notifying prepare update to store class listener", e);
          }
        }
      }
    }
    return errorCount;
  }

  /**
   * Broadcast an update notification to listeners
   * 
   * @return number of exception during delivery
   */
  private int notifyUpdate(Storable newObject, Storable oldObject, boolean live) {
    int errorCount = 0;
    // Notify global listeners
    for (StoreListener listener : getStoreListeners(!live)) {
      try {
        listener.handleCommitUpdate(oldObject, newObject, live);
      } catch (Exception e) {
        errorCount++;
        logger.warn("An exception occured while notifying update  to store listener", e);
      }
    }

    // Notify specific listeners
    Class<?> newObjectClass = newObject.getClass();
    for (Map.Entry<Class<?>, Set<StoreListener>> entry : getStoreClassListeners(!live).entrySet()) {
      if (entry.getKey().isAssignableFrom(newObjectClass)) {
        for (StoreListener listener : entry.getValue()) {
          try {
            listener.handleCommitUpdate(oldObject, newObject, live);
          } catch (Exception e) {
            errorCount++;
            logger.warn("An exception occured while notifying update to store class listener", e);
          }
        }
      }
    }
    return errorCount;
  }

  /**
   * Broadcast an delete notification to listeners
   * 
   * @return number of exception during delivery
   */
  private int notifyDelete(Storable object, boolean live) {
    int errorCount = 0;
    // Notify global listeners
    for (StoreListener listener : getStoreListeners(!live)) {
      try {
        listener.handleDelete(object, live);
      } catch (Exception e) {
        errorCount++;
        logger.warn("An exception occured while notifying delete to store listener", e);
      }
    }

    // Notify specific listeners
    Class<?> objectClass = object.getClass();
    for (Map.Entry<Class<?>, Set<StoreListener>> entry : getStoreClassListeners(!live).entrySet()) {
      if (entry.getKey().isAssignableFrom(objectClass)) {
        for (StoreListener listener : entry.getValue()) {
          try {
            listener.handleDelete(object, live);
          } catch (Exception e) {
            errorCount++;
            logger.warn("An exception occured while notifying delete to store class listener", e);
          }
        }
      }
    }
    return errorCount;
  }

  /**
   * Closes the store and releases its resources.
   * Subsequent methods calls will not work.
   */
  public void close() {
    // After close, almost every field is null, so any further call throws NullPointerException.
    // storeAccessLock and the handler flag are the exceptions.
    classLoader = null;
    urid = null;
    stampMgr = null;
    logMgr = null;
    syncMgr = null;
    if (swizzler != null) {
      // Every registered storable is cast to BasicStorable so its store link can be cleared. A
      // Storable that does not extend BasicStorable makes close() throw ClassCastException.
      for (Iterator<Storable> iter = swizzler.iterator(); iter.hasNext();) {
        BasicStorable object = (BasicStorable) iter.next();
        object.setStore(null);
      }
      swizzler = null;
    }
    if (milestoneList != null) {
      milestoneList.clear();
      milestoneList = null;
    }
    if (extraDeleteAttributeSet != null) {
      extraDeleteAttributeSet.clear();
      extraDeleteAttributeSet = null;
    }
    if (class2tag != null) {
      class2tag.clear();
      class2tag = null;
    }
    if (tag2class != null) {
      tag2class.clear();
      tag2class = null;
    }
    if (class2handler != null) {
      class2handler.clear();
      class2handler = null;
    }
    if (storeListeners != null) {
      storeListeners.clear();
      storeListeners = null;
    }
    if (storeRepeatListeners != null) {
      storeRepeatListeners.clear();
      storeRepeatListeners = null;
    }
    if (storeClassListeners != null) {
      storeClassListeners.clear();
      storeClassListeners = null;
    }
    if (storeRepeatClassListeners != null) {
      storeRepeatClassListeners.clear();
      storeRepeatClassListeners = null;
    }
    loadReport = null;
  }
}
