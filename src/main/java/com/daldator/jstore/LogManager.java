package com.daldator.jstore;

import com.daldator.io.IOUtil;
import com.daldator.io.MultiInputStream;
import com.daldator.io.NIOBufferInputStream;
import com.daldator.io.NIOUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class LogManager implements StoreConstants {
  
  public static final String REVISION = "$Revision: 34118 $";

  private static final Logger    logger         = Logger.getLogger(LogManager.class);

  static final String            LINE_SEPARATOR = System.getProperty("line.separator");

  static final String            OPEN_WRAPPER   = "<?xml version='1.0' encoding='UTF-8'?><JSTORE:LOGS xmlns:JSTORE='http://www.daldator.com/jstore'>";
  static final String            CLOSE_WRAPPER  = "</JSTORE:LOGS>";

  static final int               VERSION_CACHE_SIZE  = 1000;

  //
  // Log default variables.
  //

  private String                 logFilename;

  private Store                  store;

  private LoadReport             loadReport;

  //
  // Indexed log access
  //

  private boolean                indexedLogAccess   = true;
  private boolean                useNIO = true;

  private HashMap<String, Map<Long, Integer>>         stampLineMap;
  private HashMap<String, Map<Long, Integer>>         creationLineMap;
  private int currLineNumber;

  private long                   lastModified = -1;
  private long                   lastSize = -1;
  
  //Avoid replacing suffix too close to the begining of the file
  private int replaceSuffixLimit = 100;

  private Map<String, List<? extends Storable>> versionCache;

  LogManager(String logFilename, Store store, boolean useNIO) throws IOException {
    this.logFilename = logFilename;
    this.store = store;
    this.useNIO = useNIO;
    // Access-ordered LinkedHashMap, used as an LRU cache: once more than VERSION_CACHE_SIZE (1000)
    // ids are cached, the least recently read list is evicted. It is wrapped as synchronized
    // because readers and appenders may share it.
    this.versionCache = Collections.synchronizedMap(new LinkedHashMap<String, List<? extends Storable>>(VERSION_CACHE_SIZE, 0.75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<String, List<? extends Storable>> eldest) {
        return size() > VERSION_CACHE_SIZE;
      }
    });
  }

  //
  // $$ 0 - Field manager ------------------------------------------------------
  //

  public String getLogFilename() {
    return logFilename;
  }

  public LoadReport getLoadReport() {
    return loadReport;
  }

  //
  // $$ 1 - Log parsing --------------------------------------------------------
  //

  void load(boolean processStorable, boolean processInner) throws LogException {

    //
    // Store the starting time.
    //

    long startTime = System.currentTimeMillis();

    //
    // Force full garbage collection before checking memory.
    //

    Runtime runtime = Runtime.getRuntime();

    // A full collection runs first so the before and after free-memory readings give a rough
    // measure of the memory the load itself used.
    Util.forceFullGarbageCollection(100);

    //
    // Retrieve an approximation of the free-memory.
    //

    long startFreeMemory = runtime.freeMemory();

    //
    // Retrieve the store file.
    //

    File logFile = new File(logFilename);

    // The load report is created before the file is checked: a store whose file does not exist yet
    // loads empty, with an empty report that later entries are counted into.
    loadReport = new LoadReport();
    loadReport.setStoreFile(logFile);
    if (!logFile.exists()) {
      return;
    }

    //
    // Initiate indexing structures
    //

    stampLineMap = new HashMap<String, Map<Long, Integer>>();
    creationLineMap = new HashMap<String, Map<Long, Integer>>();

    LogManagerLoadHandler handler = new LogManagerLoadHandler(store, this, processStorable, processInner);

    //
    // Execute the parsing.
    //

    logger.debug("Start parsing (" + logFilename + ")");
    parseLog(handler);
    //Update of the currLine Number 
    currLineNumber = handler.getMaxLineNumber();
    logger.debug("currLineNumber: " + currLineNumber);
    // A max line number below 1 means the parser reported no line positions. In that case every
    // line-based seek would be meaningless, so indexed access is turned off for the whole manager.
    if (currLineNumber < 1) {
      indexedLogAccess = false;
      logger.warn("Indexed store access are disabled. XMLParser " + getXMLReader().getClass() + " does not support line reporting");
    }

    //
    // Update the load-report by saving the progress-table.
    //

    loadReport.setProgressTable((StampTable) store.getProgressTable().clone());

    //
    // Update the load-report by saving the runtime performance and
    // memory consumption.
    //

    loadReport.setDuration(System.currentTimeMillis() - startTime);
    loadReport.setMemoryUsed(startFreeMemory - runtime.freeMemory());
    loadReport.setStoreSize(logFile.length());

    //
    // Propagate the greatest stamp into the main store.
    //

    store.updateStamp(handler.getGreatestStamp(), false);

    //
    // Fix the uptodate marker
    //
    updateLastModified();
  }

  // ---- Indexed Log access methods: indexLogEntry(), getStoreInputStream(), getXMLReader(), parseLog(), etc.

  /**
   * Indexed the {@link LogEntry}.
   * Does nothing if indexedLogAccess == false
   * 
   * @param entry the {@link LogEntry} to index
   */
  void indexLogEntry(LogEntry entry){
    // Appended entries land on the line after the last known one. This relies on currLineNumber
    // having been set by load() and kept in step by every later write.
    currLineNumber++;
    indexLogEntry(entry, currLineNumber);
  }

  /**
   * Indexed the {@link LogEntry}.
   * Does nothing if indexedLogAccess == false
   * 
   * @param entry the {@link LogEntry} to index
   */
  void indexLogEntry(LogEntry entry, int lineNumber) {
    if (!indexedLogAccess) {
      return;
    }
    if (entry == null || entry.getStamp() == null) {
      return;
    }

    // Index Stamps
    indexLineNumber(stampLineMap, entry.getStamp(), lineNumber);

    // Index creation stamps
    if (!(entry instanceof StorableLogEntry)) {
      return;
    }
    StorableLogEntry storableEntry = (StorableLogEntry) entry;
    if (!storableEntry.isCreate()) {
      return;
    }
    // Creation lines are keyed by a Stamp built from the object id, so an id is looked up with the
    // same urid/time split as a stamp.
    indexLineNumber(creationLineMap, new Stamp(storableEntry.getID()), lineNumber);
  }

  private void indexLineNumber(HashMap<String, Map<Long, Integer>> lineMap, Stamp stamp, int lineNumber) {
    if (lineMap == null || stamp == null) {
      return;
    }
    String urid = stamp.getUrid();
    Map<Long, Integer> stampLines = lineMap.get(urid);
    if (stampLines == null) {
      stampLines = new HashMap<Long, Integer>();
      lineMap.put(urid, stampLines);
    }
    // A later entry with the same urid and time overwrites the earlier line, so the most recently
    // indexed line wins.
    stampLines.put(stamp.getTime(), lineNumber);
  }

  int getStampLineNumber(Stamp stamp) {
    return getLineNumber(stampLineMap, stamp);
  }

  int getCreationLineNumber(String id) {
    return getLineNumber(creationLineMap, new Stamp(id));
  }

  /**
   * Returns 0 for an unknown stamp or id; callers then parse from the start of the file.
   */
  private int getLineNumber(HashMap<String, Map<Long, Integer>> lineMap, Stamp stamp) {
    if (lineMap == null || stamp == null) {
      return 0;
    }
    Map<Long, Integer> stampLines = lineMap.get(stamp.getUrid());
    if (stampLines == null) {
      return 0;
    }
    Integer lineNumber = stampLines.get(stamp.getTime());
    if (lineNumber == null) {
      return 0;
    }
    return lineNumber;
  }

  /**
   * startLine is the number of lines to skip before returning the stream. The buffered path
   * ignores it when indexing is disabled, while the NIO path skips whenever it is positive.
   */
  InputStream getStoreInputStream(int startLine) throws IOException {
    FileInputStream input = new FileInputStream(logFilename);
    if (!useNIO) {
      logger.debug("Do not use NIO");
      BufferedInputStream bis = new BufferedInputStream(input, 4096);
      if (indexedLogAccess) {
        IOUtil.goToLine(bis, startLine);
      }
      return bis;
    } else {
      logger.debug("Use NIO");
      FileChannel fc = input.getChannel();
      // The whole file is mapped read-only. The stream keeps the channel so that closing the
      // stream can close the channel too.
      MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
      if (startLine > 0) {
        long start = System.currentTimeMillis();
        NIOUtil.goToLine(mbb, startLine);
        long duration = System.currentTimeMillis() - start;
        if (logger.isDebugEnabled()) {
          logger.debug("getStoreInputStream: Move to startLine " + startLine + " in " + DateUtil.formatDuration(duration));
        }
      }
      return new NIOBufferInputStream(mbb, fc);
    }
  }

  XMLReader getXMLReader() {
    try {
      return new SAXParser();
    } catch (Exception e) {
      logger.fatal("Cannot instanciate XMLParser", e);
    }
    return null;
  }

  void parseLog(LogManagerHandler handler) throws LogException {
    parseLog(handler, 0);
  }

  void parseLog(LogManagerHandler handler, Stamp startStamp) throws LogException {
    if (logger.isDebugEnabled()) {
      logger.debug("Parse from stamp " + startStamp);
    }
    parseLog(handler, getStampLineNumber(startStamp));
  }

  /**
   * The log has no root element of its own, so it is placed between an opening and closing wrapper
   * to form one XML document. Because of this, parsing can also begin at any entry line.
   */
  void parseLog(LogManagerHandler handler, int startLine) throws LogException {
    MultiInputStream mis = null;

    try {
      long time = System.currentTimeMillis();
      ByteArrayInputStream wrapperBefore = new ByteArrayInputStream(Util.getBytesUtf8(OPEN_WRAPPER));
      ByteArrayInputStream wrapperAfter = new ByteArrayInputStream(Util.getBytesUtf8(CLOSE_WRAPPER));
      InputStream logInput = getStoreInputStream(startLine);
      mis = new MultiInputStream(new InputStream[] { wrapperBefore, logInput, wrapperAfter });

      XMLReader parser = getXMLReader();
      if (logger.isDebugEnabled()) {
        logger.debug("Parse from line " + startLine);
        logger.debug("SAXParser: " + parser.getClass());
      }
      parser.setContentHandler(handler);
      parser.parse(new InputSource(mis));
      if (logger.isDebugEnabled()) {
        long duration = System.currentTimeMillis() - time;
        logger.debug("parse log in " + DateUtil.formatDuration(duration));
      }
    } catch (IOException e) {
      logger.warn("Error while parsing the store", e);
      throw new LogException("Error (" + e.getClass().getName() + ") while parsing the store", e);
    } catch (SAXException e) {
      logger.warn("Error while parsing the store", e);
      throw new LogException("Error (" + e.getClass().getName() + ") while parsing the store", e);
    } finally {
      if (mis != null) {
        try {
          mis.close();
        } catch (IOException e) {
          logger.warn(e);
        }
      }
    }

  }

  //
  // $$ 2 - Log versioning -------------------------------------------------
  //

  /**
   * Remove the {@link LogEntry} from the version cache
   */
  private void invalidateVersionCache(LogEntry entry) {
    if (!(entry instanceof StorableLogEntry)) {
      return;
    }
    StorableLogEntry storableEntry = (StorableLogEntry) entry;
    // Do not invalidate cache if the entry is the creation of the Object.
    if ("create" == storableEntry.getOperation()) {
      return;
    }
    // Any other change to an object makes its cached version list out of date, so it is dropped
    // before the write.
    versionCache.remove(storableEntry.getID());
  }

  /**
   * Returns a list of all versions of a {@link Storable} in the current log-file.
   * 
   * @param id the id of the {@link Storable} to search
   * @return a list of all versions of the {@link Storable} with the given id
   */
  @SuppressWarnings("unchecked")
  List<? extends Storable> getVersionList(String id) throws LogException {
    long startTime = System.currentTimeMillis();
    if (id == null) {
      return null;
    }

    //
    // Get the versionList from the cache or create it and put it in the cache.
    //
    List<? extends Storable> versionList = versionCache.get(id);
    //
    // Parse log only if versionList is not yet in cache
    //
    if (versionList == null) {

      //
      // Load log
      //  
      LogManagerVersionHandler handler = new LogManagerVersionHandler(store, id);
      // Parsing starts at the object's creation line, since no version can come before it. When no
      // creation line is indexed, 0 means a full parse.
      int startLine = getCreationLineNumber(id);
      if (logger.isDebugEnabled()) {
        logger.debug("getVersionList: startLine: " + startLine);
      }
      parseLog(handler, startLine);
      versionList = handler.getVersionList();
      // The result is cached even when empty, and it stays cached until a non-create entry for the
      // id is appended.
      versionCache.put(id, versionList);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("getVersionList: duration: " + DateUtil.formatDuration(System.currentTimeMillis() - startTime));
    }
    return versionList;
  }

  TreeSet<? extends Storable> getDeletedSet(Class<?> clazz) throws LogException {
    long startTime = System.currentTimeMillis();
    // Two passes: the first collects the ids of deleted objects of the class, and the second
    // rebuilds those objects from their entries.
    LogManagerVersionHandler handler = new LogManagerVersionHandler(store, clazz);
    parseLog(handler);
    List<String> deletedIDList = handler.getDeletedIDList();
    if (deletedIDList.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("getDeletedSet: empty deleted set");
        logger.debug("getDeletedSet: duration: " + DateUtil.formatDuration(System.currentTimeMillis() - startTime));
      }
      return Util.EMPTY_TREESET;
    }
    handler = new LogManagerVersionHandler(store, deletedIDList);
    parseLog(handler);
    if (logger.isDebugEnabled()) {
      logger.debug("getDeletedSet: duration: " + DateUtil.formatDuration(System.currentTimeMillis() - startTime));
    }
    return handler.getDeletedSet();
  }

  //
  // $$ 3 - Log synchronisation ------------------------------------------------
  //

  int generateDelta(OutputStream os, Stamp progressStamp, boolean includeTheStamp) throws LogException {
    if (progressStamp == null) {
      return 0;
    }
    LogManagerDeltaHandler handler = new LogManagerDeltaHandler(os, progressStamp, includeTheStamp);
    // The delta starts at the line of progressStamp; when that stamp is not indexed, the whole log
    // is sent.
    parseLog(handler, progressStamp);
    return handler.opCounter;
  }

  //
  // $$ 4 - Log updates ----------------------------------------------------
  //

  /**
   * Check the {@link #lastModified} field.
   * 
   * @throws LogException
   * @throws IOException
   */
  void checkLastModified() throws IOException {
    File file = new File(logFilename);
    // -1 means no load or write has been recorded yet, so there is nothing to compare against, and
    // a missing file is a new store that the first append creates.
    if (lastModified == -1) {
      return;
    }
    if (!file.exists()) {
      throw new FileNotFoundException(logFilename);
    }
    if (file.lastModified() <= lastModified) {
      // Store is up-to-date
      return;
    }
    String lastUpdate = "JStore last update: " + new Date(lastModified) + " / file last modified: " + new Date(file.lastModified()) + ". ";
    // A newer timestamp with the same size only produces a warning. Any size change is treated as
    // an outside write and fails, because line indexes and cached state would no longer match the
    // file.
    if (lastSize == file.length()) {
      // File has been modified but size has not been altered
      logger.warn("The store has been modified since the last update but its size has not been changed. " + lastUpdate);
      return;
    }

    // Fatal error
    long delta = file.length() - lastSize;
    String message = "The size of the store has been changed (" + ((file.length() > lastSize) ? "increased" : "reduced") + ") since last update. " + "Last size: " + lastSize
        + " bytes / current size: " + file.length() + " bytes (delta: " + delta + " bytes). " + lastUpdate + "This may cause store inconsistency.";
    throw new LogException(message);
  }

  /**
   * Update the {@link #lastModified} field.
   */
  void updateLastModified() {
    File file = new File(logFilename);
    lastModified = file.lastModified();
    lastSize = file.length();
  }

  void append(LogEntry entry) throws IOException {
    FileOutputStream out = null;
    try {
      checkLastModified();
      // The cache is invalidated before the write, so even a failed append cannot leave a stale
      // version list behind.
      invalidateVersionCache(entry);
      File file = new File(logFilename);
      // The size before the write plus the bytes written must equal the size after. For example,
      // 1000 + 120 against 1100 shows 20 bytes lost, and the append then fails before the entry is
      // indexed.
      long sizeBefore = file.length();
      out = new FileOutputStream(file, true);
      byte[] bytes = Util.getBytesUtf8(entry.toXML() + LINE_SEPARATOR);
      out.write(bytes);
      out.flush();
      out.close();
      out = null;
      long sizeAfter = file.length();
      long lost = sizeBefore + bytes.length - sizeAfter;
      if (lost != 0) {
        // Warnings are fatals !!!
        logger.error("Store is corrupted. Some bytes have been lost during the last write. " + "Store before: " + sizeBefore + " bytes. " + "Store after: " + sizeAfter
            + " bytes. " + "Operation: " + bytes.length + " bytes. " + "Lost: " + lost + " bytes.");
        throw new IOException("Write error while appending a new LogEntry in the store. " + lost + " bytes have been lost.");
      }
      indexLogEntry(entry);
    } catch (IOException e) {
      logger.error("An exception occured while appending a new LogEntry in the store", e);
      throw e;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
    }
    // Reached only on success, since every exception is rethrown above.
    updateLastModified();
  }

  InnerLogEntry appendInner(String method, Map<String, String> args) throws IOException {
    InnerLogEntry entry = new InnerLogEntry(method, args);
    append(entry);
    return entry;
  }

  void generateLogFromMemory(String backupFilename) throws IOException {
    long startTime = System.currentTimeMillis();
    File file = new File(logFilename);
    // The snapshot is written to a temp file first, and the live log is swapped out only after it
    // has been written completely.
    File tmpFile = new File(logFilename + ".tmp");
    FileOutputStream out = null;
    try {
      checkLastModified();
      out = new FileOutputStream(tmpFile);
      printMemoryToLog(out);
    } catch (IOException e) {
      logger.error("Exception while cleaning the log", e);
      if (tmpFile.exists()) {
        tmpFile.delete();
      }
      throw e;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
    }
    File fileOld;
    if (backupFilename == null) {
      fileOld = new File(logFilename + ".old");
    } else {
      fileOld = new File(backupFilename);
    }
    // The current log is moved aside before the temp file takes its place; the backup copy is
    // removed unless the caller named one. A failed move leaves the current log in place.
    if (!IOUtil.moveFile(file, fileOld)) {
      tmpFile.delete();
      throw new IOException("Cannot move the log " + file + " to " + fileOld);
    }
    if (!IOUtil.moveFile(tmpFile, file)) {
      IOUtil.moveFile(fileOld, file);
      throw new IOException("Cannot move the cleaned log " + tmpFile + " to " + file);
    }

    if (backupFilename == null) {
      fileOld.delete();
    }

    logger.info("The store has been cleaned in " + DateUtil.formatDuration(System.currentTimeMillis() - startTime) + ". The previous store has been backuped at "
        + backupFilename);
    updateLastModified();
  }

  /**
   * Objects are written as creates in dependency order, so every referenced object is created
   * before the objects that point to it. References that form a cycle are left out and restored
   * afterwards by update entries. Stamps are numbered in sequence from count, which starts at 1.
   */
  void printMemoryToLog(OutputStream out) throws IOException {
    Set<Storable> visited = new HashSet<Storable>();
    Set<Storable> inProgress = new HashSet<Storable>();
    Map<Storable, Map<String, String>> pendingRefs = new HashMap<Storable, Map<String, String>>();
    // To write stamp
    int[] count = new int[] { 1 }; // We use count array to be able pass an int
                                   // per reference

    PrintStream printer = new PrintStream(out, false, "UTF-8");

    //
    // 1. Create storable (write create in XML)
    //
    printer.println("<!-- *** Begin of cleaned log (" + new Date() + ")  ******* -->");
    printer.println("<!-- *** First step: Create storable ********************************* -->");
    for (Iterator<Storable> iter = store.swizzler.iterator(); iter.hasNext();) {
      Storable storable = iter.next();
      if (!visited.contains(storable)) {
        visitStorable(storable, visited, inProgress, pendingRefs, count, printer);
      }
    }

    //
    // 2. Update stored objects / Time spent to computes back-references
    //
    printer.println("<!-- *** Second step: Update storable to reestablish cycles ********** -->");
    // Second pass: every storable holding a reference into a cycle gets an update entry for each
    // postponed field. This is safe because by now all objects have been created.
    for (Iterator<Storable> iter = pendingRefs.keySet().iterator(); iter.hasNext();) {
      Storable storable = iter.next();

      String tag = store.getTagFromClass(storable.getClass());
      printer.print("<" + tag + " stamp=\"" + store.getUrid() + "_" + count[0]++ + "\" id=\"" + storable.getId() + "\" op=\"update\" ");

      Set<Map.Entry<String, String>> fieldEntries = pendingRefs.get(storable).entrySet();
      for (Iterator<Map.Entry<String, String>> jter = fieldEntries.iterator(); jter.hasNext();) {
        Map.Entry<String, String> fieldEntry = jter.next();
        String fname = fieldEntry.getKey();
        String ids = fieldEntry.getValue();
        printer.print(fname + "=\"" + ids + "\" ");
      }
      printer.println("/>");
    }

    printer.println("<!-- *** End of cleaned log (" + new Date() + ") ********** -->");
    if (printer.checkError()) {
      throw new IOException("Write error while printing the cleaned log");
    }
  }

  /**
   * Process the stored reference before print a storable
   * 
   * @param ref
   * @param visited
   * @param pendingRefs
   * @return true if the field value has to be cleaned
   */
  boolean visiteReference(Storable storable, Storable ref, String name, String encoded, Set<Storable> visited, Set<Storable> inProgress,
      Map<Storable, Map<String, String>> pendingRefs, int[] count, PrintStream printer) throws IOException {
    if (ref == null) {
      logger.warn("visiteReference: reference contained in \"" + name + "='" + encoded + "'\" is null for storable " + storable.getId() + " ('" + storable + "')");
      return false;
    }
    // If we know the 'storable' we do not have to clean the field value
    if (visited.contains(ref)) {
      return false;
    }
    // Consider that reference pointing to not stored object must be skipped
    // Should never occured as such reference should be detected by Checker
    if (!store.swizzler.isSwizzled(ref)) {
      logger.warn("visiteReference: Skip unstored ref " + ref.getId() + " ('" + ref + "')");
      // Need cleaning
      return true;
    }
    // 'storable' has not been printed we can:
    // - call visitStorable() on if it is not in-visiting
    if (logger.isDebugEnabled()) {
      logger.debug("visiteReference: " + ref.getId() + " ('" + ref + "') has not been printed");
    }
    if (!inProgress.contains(ref)) {
      if (logger.isDebugEnabled()) {
        logger.debug("visiteReference: start visiting " + ref.getId() + " ('" + ref + "')");
      }
      // The target is written first, by recursion, so that its create entry comes before the entry
      // that refers to it.
      visitStorable(ref, visited, inProgress, pendingRefs, count, printer);
      // We know ref is stored; Dont need cleaning
      return false;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("visiteReference: " + ref.getId() + " ('" + ref + "') already in-visited ; Add " + storable.getId() + " for the second step");
    }
    // - add 'storable' as back-reference if it is in-visiting
    Map<String, String> fieldEntry = pendingRefs.get(storable);
    if (fieldEntry == null) {
      fieldEntry = new HashMap<String, String>();
      pendingRefs.put(storable, fieldEntry);
    }
    // field can be overrides, this does not matter (nothing to overrides).
    fieldEntry.put(name, encoded);
    // Need cleaning
    return true;
  }

  void visitStorable(Storable storable, Set<Storable> visited, Set<Storable> inProgress, Map<Storable, Map<String, String>> pendingRefs, int[] count, PrintStream printer)
      throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("visitStorable: " + storable);
    }
    // Marking the object as in progress before walking its fields is what stops infinite recursion
    // on cycles.
    inProgress.add(storable);
    Map<String, String> map_attrs = store.getStorableAttributes(storable);
    // Here we use a set because we skip field we have already seen in a super
    // class
    // That can not arrived often due to visteReference() that skip visted field
    // (child) and bypass this set
    Set<String> names = new HashSet<String>();
    StringBuffer buffer = new StringBuffer();
    Class<?> superClass = storable.getClass();
    // Fields are walked from the concrete class up through its superclasses. A name already seen
    // is skipped, so a field in a subclass hides a field of the same name in a superclass.
    while (!superClass.equals(Object.class)) {
      Field[] fields = superClass.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        Field field = fields[i];
        String name = field.getName();
        Class<?> ftype = field.getType();
        // Skip field if we have already treat an occurrence
        if (names.contains(name)) {
          continue;
        }

        int modifier = field.getModifiers();
        if (Modifier.isTransient(modifier) || Modifier.isStatic(modifier)) {
          continue;
        }

        Object field_value = StoreUtil.getFieldValue(storable, field);
        String encoded = map_attrs.get(name);
        // Normalize encoded value (XML).
        encoded = XmlUtil.normalize(encoded);
        // Empty encoded values are left out of the entry altogether.
        if (encoded.equals("")) {
          continue;
        }
        // Treate the reference
        if (Storable.class.isAssignableFrom(ftype)) {
          if (visiteReference(storable, (Storable) field_value, name, encoded, visited, inProgress, pendingRefs, count, printer)) {
            // A single reference that was deferred or is unstored is left out of the create entry
            // completely.
            continue;
          }
        } else if (Storable[].class.isAssignableFrom(ftype)) {
          Storable[] field_array = (Storable[]) field_value;
          List<Storable> refs = new ArrayList<Storable>();
          for (int j = 0; j < field_array.length; j++) {
            Storable ref = field_array[j];
            if (visiteReference(storable, ref, name, encoded, visited, inProgress, pendingRefs, count, printer) == false) {
              refs.add(ref);
            }
          }
          // refs contains only ref written, encoded must be changed
          if (refs.size() != field_array.length) {
            String oldEncoded = encoded;
            encoded = StoreUtil.encodeObjectArray(refs.toArray(new Storable[0]), store);
            if (logger.isDebugEnabled()) {
              logger.debug("visitStorable: clean bad ref in array '" + name + "' for storable " + storable.getId() + " ('" + storable + "'). " + oldEncoded + " -> "
                  + encoded);
            }
          }
        } else if (Collection.class.isAssignableFrom(ftype)) {
          Collection<?> field_col = (Collection<?>) field_value;
          List<Object> refs = new ArrayList<Object>();
          Iterator<?> jter = field_col.iterator();
          while (jter.hasNext()) {
            Object obj = jter.next();
            // Plain values are kept as they are.
            if (!(obj instanceof Storable)) {
              refs.add(obj);
              continue;
            }
            Storable ref = (Storable) obj;
            if (visiteReference(storable, ref, name, encoded, visited, inProgress, pendingRefs, count, printer) == false) {
              refs.add(ref);
            }
          }
          if (refs.size() != field_col.size()) {
            String oldEncoded = encoded;
            encoded = StoreUtil.encodeCollection(refs, store);
            if (logger.isDebugEnabled()) {
              logger.debug("visitStorable: clean bad ref in collection '" + name + "' for storable " + storable.getId() + " ('" + storable + "'). " + oldEncoded + " -> "
                  + encoded);
            }
          }
        } else if (Map.class.isAssignableFrom(ftype)) {
          // The map is copied so that deferred entries can be removed without changing the live
          // object's field.
          Map<?, ?> field_map = new HashMap<Object, Object>((Map<?, ?>) field_value);
          boolean clean = false;
          for (Iterator<? extends Map.Entry<?, ?>> jter = field_map.entrySet().iterator(); jter.hasNext();) {
            Map.Entry<?, ?> entry = jter.next();
            boolean clean_field = false;
            if (entry.getKey() instanceof Storable) {
              Storable ref = (Storable) entry.getKey();
              clean_field = visiteReference(storable, ref, name, encoded, visited, inProgress, pendingRefs, count, printer);
            }
            if (!clean_field && entry.getValue() instanceof Storable) {
              Storable ref = (Storable) entry.getValue();
              clean_field = visiteReference(storable, ref, name, encoded, visited, inProgress, pendingRefs, count, printer);
            }
            if (clean_field) {
              clean = true;
              jter.remove();
            }
          }
          if (clean) {
            String oldEncoded = encoded;
            encoded = StoreUtil.encodeMap(field_map, store);
            if (logger.isDebugEnabled()) {
              logger.debug("visitStorable: clean bad ref in map '" + name + "' for storable " + storable.getId() + " ('" + storable + "'). " + oldEncoded + " -> "
                  + encoded);
            }
          }
        }
        buffer.append(name + "=\"" + encoded + "\" ");
        names.add(name);
      }
      superClass = superClass.getSuperclass();
    }
    // Write create storable.
    String tag = store.getTagFromClass(storable.getClass());
    // Marked as visited only after its own create line is written, so no other object can treat it
    // as already printed before that line exists.
    printer.println("<" + tag + " stamp=\"" + store.getUrid() + "_" + count[0]++ + "\" id=\"" + storable.getId() + "\" op=\"create\" " + buffer.toString() + "/>");
    visited.add(storable);
    inProgress.remove(storable);
  }


  /**
   * Replace the store file suffix with the specified transactions.
   * 
   * The suffix to we replace start at <code>transactionStart</code>. If <code>withTransactionStart == true</code> then the transaction is also replaced, otherwise a new
   * transaction is created with the same stamp.
   * 
   * For this method to work, the store must be up-to-date. This can be check by calling first the <code>checkLastModified()</code> method (the method will throw anexception if
   * not up-to-date).
   * 
   * @param newTransactions list of transactions we want to replace with
   * @param transactionStart transaction (or stamp) from where we want to replace
   * @param withTransactionStart flag indicating if <code>transactionStart</code> should also be replaced with (true: start with <code>transactionStart</code>)
   *  (false: start with <code>transactionStart.next()</code>)
   * @param retrieveTransaction flag indicating if <code>transactionStart</code> is a transaction (false: consider the transaction is only a stamp)
   * 
   * @throws IOException if replacement failed
   */
  public void replaceSuffix(TreeSet<StorableLogEntry> newTransactions, LogEntry transactionStart, boolean withTransactionStart, boolean retrieveTransaction) throws IOException {
    checkLastModified();
    long start = System.currentTimeMillis();
    File oldStore = new File(getLogFilename());
    // Copy the store in a tmp file
    File newStore = File.createTempFile("daldator", ".xml");
    if (useNIO) {
      logger.debug("replaceSuffix: copy store.xml (with NIO)");
      NIOUtil.copyFile(oldStore, newStore);
    } else {
      logger.debug("replaceSuffix: copy store.xml");
      IOUtil.copyFile(oldStore, newStore);
    }

    logger.debug("replaceSuffix: new suffix size: " + newTransactions.size() + " entries");

    //
    // Go to RandomAccess: read until we reach the beginning position of the suffix
    //
    // The line is worked out in a local, so an aborted replacement leaves the line counter of
    // later appends as it was.
    int lineNumber;
    if (retrieveTransaction) {
      // When the stamp was never indexed, getStampLineNumber returns 0, which the limit check just
      // below rejects.
      lineNumber = getStampLineNumber(transactionStart.getStamp());
    } else {
      // The entry's own line number is one-based while the goToLine calls here take the number of
      // lines to skip, hence the minus one.
      lineNumber = transactionStart.getLineNumber() - 1;
    }
    
    // Refuses to rewrite anything starting before the configured limit (100 by default), so a
    // wrong or zero line number cannot wipe out most of the store.
    if(lineNumber < replaceSuffixLimit){
      throw new LogException ("replaceSuffix: aborted. Too deep replacement (lower than line "+replaceSuffixLimit+") - stamp "+transactionStart.getStamp()+ " (line: "+lineNumber+")");
    }

    if (withTransactionStart == false) {
      // Keeping transactionStart means writing starts on the line after it, so that line survives
      // in the prefix.
      lineNumber++;
    }

    RandomAccessFile raf = null;
    FileChannel channel = null;
    MappedByteBuffer buffer = null;
    long prefixPos = 0;
    long filePos = 0;

    // ---- First: Replace the Suffix

    try {
      logger.debug("replaceSuffix: Open RandomAccess on newStore");
      raf = new RandomAccessFile(newStore, "rw");
      boolean found = false;
      int lineCount = 0;
      logger.debug("replaceSuffix: Go to line " + lineNumber);
      if (useNIO) {
        channel = raf.getChannel();
        buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size());
        found = NIOUtil.goToLine(buffer, lineNumber);
      } else {
        found = IOUtil.goToLine(raf, lineNumber);
      }
      if (!found) {
        throw new LogException("replaceSuffix: aborted. Cannot reach line " + lineNumber + " for stamp " + transactionStart.getStamp());
      }
      if (useNIO) {
        // The mapped buffer's position after goToLine is the byte offset of the suffix; raf is
        // moved there so writes go through the file pointer rather than the mapping.
        prefixPos = buffer.position();
        raf.seek(prefixPos);
      } else {
        prefixPos = raf.getFilePointer();
      }
      logger.info("replaceSuffix: start at stamp " + transactionStart.getStamp() + ", line: " + lineNumber + ", pos: " + prefixPos);
      if (logger.isDebugEnabled()) {
        logger.debug("replaceSuffix: lineNumber: " + lineNumber);
      }

      // Get the separator bytes for UTF-8 encoding.
      String separator = System.getProperty("line.separator");
      // indexLogEntry(entry) increments currLineNumber before indexing, so stepping back one here
      // makes the first rewritten entry get the line it is written on.
      currLineNumber = lineNumber - 1;
      // The replaced entries lose their lines and cached versions; the new entries are indexed below.
      if (stampLineMap != null) {
        for (Map<Long, Integer> stampLines : stampLineMap.values()) {
          stampLines.values().removeIf(line -> line > currLineNumber);
        }
        for (Map<Long, Integer> stampLines : creationLineMap.values()) {
          stampLines.values().removeIf(line -> line > currLineNumber);
        }
      }
      versionCache.clear();
      byte[] separatorBytes = Util.getBytesUtf8(separator);

      for (Iterator<StorableLogEntry> jter = newTransactions.iterator(); jter.hasNext();) {
        StorableLogEntry entry = jter.next();
        raf.write(Util.getBytesUtf8(entry.toXML()));
        raf.write(separatorBytes);
        // Index new transaction
        indexLogEntry(entry);
      }

      // The end of the last written entry becomes the new file length; any older bytes past it are
      // dropped by the truncation below.
      filePos = raf.getFilePointer();

    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException e) {
        }
      }
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e) {
        }
      }
    }

    // Close MBB
    if (useNIO) {
      logger.debug("replaceSuffix: clean the mbb");
      try {
        NIOUtil.clean(buffer);
        buffer = null;
        Util.forceFullGarbageCollection(2000);
      } catch (Exception e) {
        // NO-OP
      }
    }

    logger.debug("replaceSuffix: truncate newStore");
    // ---- Second: Remove old unused bytes
    RandomAccessFile raf2 = null;
    try {
      raf2 = new RandomAccessFile(newStore, "rw");
      raf2.setLength(filePos);
    } finally {
      if (raf2 != null) {
        try {
          raf2.close();
        } catch (IOException e) {
        }
      }
    }

    // Sanity checks before the copy replaces the store: it must still hold the whole untouched
    // prefix and at least half of the current size. Otherwise the temp file is kept for inspection
    // and the store is left unchanged.
    if (newStore.length() < prefixPos) {
      String message = "replaceSuffix: aborted. Error while replacing the suffix. The new store is shorter (" + newStore.length() + " bytes) than the common prefix ("
          + prefixPos + " bytes). " + "It is available for debug at " + newStore;
      throw new LogException(message);
    }
    if (2 * newStore.length() < oldStore.length()) {
      String message = "replaceSuffix: aborted. Error while replacing the suffix. The new store is shorter (" + newStore.length() + " bytes) than 50% to current store ("
          + oldStore.length() + " bytes). " + "It *should* not occure. " + "The new store is available for debug at " + newStore;
      throw new LogException(message);
    }

    logger.debug("replaceSuffix: move the newStore");
    // The store is replaced only after the copy has been fully written and checked, so a failure
    // before this point leaves the original file untouched.
    boolean moveOK = IOUtil.moveFile(newStore, oldStore);

    // When the move fails, lastModified is not refreshed, so the in-memory index, which already
    // points at the new suffix, may not match the file on disk.
    if (!moveOK) {
      logger.warn("replaceSuffix: aborted. The store move has failed. The store has *not* been updated.");
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("replaceSuffix: replaced in " + DateUtil.formatDuration(System.currentTimeMillis() - start));
    }
    updateLastModified();
  }

  /**
   * This method verifies the last indexing entry that should correspond to the last entry of the stamp file.
   * It returns false if the index is not correct.
   */
  public boolean verifyLastStampIndex() {
    // Check possible index problems for log mode indexing
    Stamp maxStamp = store.getProgressTable().getMaxStamp();
    logger.info("Check index for maxStamp " + maxStamp);
    // An empty store has no entry to check.
    if (maxStamp == null) {
      return true;
    }
    return checkStampLine(getStampLineNumber(maxStamp), maxStamp.toString());
  }


  /**
   * The method runs a dichotomic check to find out where is the first incorrect indexing entry in the log.
   * Returns true if the index is correct and false if not.
   * <p>
   * Attention: the check is only correct if the log is metrically correct (which should be from test on
   * metric size when calling backup method ), otherwise the returned line is 
   * not necessarily the correct start line. For instance, if we store the <b>n</b> line as starting line 
   * and if line <b>m</b> starts with a character code 0 for Windows, the log would be reloaded correctly but 
   * a part of the line <b>n</b> would have been removed.  
   */
  public boolean verifyStampLineMap() {
    // Check possible index problems for log mode indexing. Run an incremental check in order to detect a possible
    // inconsistency during the stamp loading
    logger.debug("Start analyzing stamp indices...");

    //
    // Reverse indexing in order to pass a line number as key
    //
    Map<Integer, String> lineStamps = new HashMap<Integer, String>();
    // A store whose file did not exist when it was loaded has no index yet.
    for (String urid : stampLineMap == null ? Collections.<String> emptySet() : stampLineMap.keySet()) {

      // Some stamps
      Map<Long, Integer> stampLines = stampLineMap.get(urid);
      for (Map.Entry<Long, Integer> stampLine : stampLines.entrySet()) {
        // Inverts the index to line -> stamp text. When two stamps share a line, only one of them
        // is kept.
        lineStamps.put(stampLine.getValue(), urid + "_" + stampLine.getKey());
      }
    }

    //
    // Put the keys (line values) in a TreeSet so as to guarantee values are ordered
    //
    List<Integer> lines = new ArrayList<Integer>();
    TreeSet<Integer> lineTreeSet = new TreeSet<Integer>(lineStamps.keySet());
    for (Integer lineInteger : lineTreeSet) {
      lines.add(lineInteger);
    }

    boolean found = false;
    int incorrectLine = 0;
    String incorrectStamp = "";
    int start = 0;
    // With no indexed line there is nothing to search, and the index is reported correct.
    int end = lines.size();
    // Binary search over the indexed lines sorted ascending: a correct line moves the lower bound
    // up, an incorrect one moves the upper bound down, so the last incorrect line recorded is the
    // lowest one still found bad. With lines 10, 20, 30, 40 and only 30 and 40 bad, the probes go
    // 30 (bad), 20 (good), and the search reports 30.
    while (!lines.isEmpty()) {
      int index = start + (end - start) / 2;
      int line = lines.get(index);
      String stamp = lineStamps.get(line);
      if (checkStampLine(line, stamp)) {
        // Indexing OK, check the following values
        start = index;
      } else {
        // Indexing KO, check the first values
        found = true;
        incorrectStamp = stamp;
        incorrectLine = line;
        end = index;
      }
      // The loop stops once the bounds are adjacent, so the element at index end is never probed
      // directly; it is only reported if an earlier probe marked it bad.
      if (end - start <= 1) {
        // Stop recursive search
        break;
      }
    }
    logger.debug("----------------");
    logger.debug("End of analyze");
    if (found) {
      logger.error("Bad index for stamp " + incorrectStamp + ". Indexed line is " + incorrectLine + ".");
    } else {
      logger.error("No error");
    }
    return !found;
  }

  /**
   * Captures the first stamp attribute written as word characters, an underscore, then digits, in
   * single or double quotes.
   */
  private static String     STAMP_REGEXP   = ".*stamp=[\"\'](\\w+_\\d+)[\"\'].*";
  private static Pattern    STAMP_PATTERN  = Pattern.compile(STAMP_REGEXP);

  /**
   * Returns the first stamp located in the <code>entry</code>
   * @param entry a String containing a stamp
   * @return the stamp as a String
   */
  public static String searchStamp(String entry) {
    Matcher matcher = STAMP_PATTERN.matcher(entry);
    if (!matcher.find()) {
      return null;
    }
    return matcher.group(1);
  }

  /**
   * The method runs a particular check of the log.
   * <p>
   * Returns false if the index is not correct.
   * <p>
   * Attention.
   * The check is only correct if the log is metrically correct  (which should be from test on metric size when calling backup method )
   * otherwise the returned line is not necessarily the correct start line. For instance, if we store the <b>n</b> line as starting line and 
   * if line <b>m</b> starts with a character code 0 for Windows,
   * the log would be reloaded correctly but a part of the line <b>n</b> would have been removed.  
   */
  private boolean checkStampLine(int line, String expectedStamp) {
    BufferedReader reader = null;
    try {
      logger.debug("Check startLine: " + line + " - expectedStamp: " + expectedStamp);
      InputStream is = getStoreInputStream(line);
      // Decodes with the platform default charset. This is enough here because only the ASCII
      // stamp attribute is compared.
      InputStreamReader isr = new InputStreamReader(is);
      reader = new BufferedReader(isr);
      String lineString = reader.readLine();
      if (lineString == null) {
        return false;
      }
      String stamp = searchStamp(lineString);
      if (stamp == null) {
        return false;
      }
      logger.debug("line: " + lineString);
      return stamp.equals(expectedStamp);
    } catch (IOException e) {
      logger.error("An exception occured while reading line " + line + " :", e);
      return false;
    } finally {
      IOUtil.closeQuietly(reader);
    }
  }


  /**
   * Make a backup of the store.
   * If backupFile is not null all bytes of the file are copied and an error is thrown if the operation is not successful. 
   * 
   * @param backupFile destination of the backup.
   * @return true if the operation was a success
   */
  public boolean backupStore(File backupFile) {
    // Any failure is logged and reported as false, never thrown.
    try {
      IOUtil.copyFile(new File(logFilename), backupFile);
    } catch (Exception e) {
      logger.error("An exception occured during the store backup (" + backupFile + "). The backup has not been performed.", e);
      return false;
    }
    return true;
  }

  public void setReplaceSuffixLimit(int replaceSuffixLimit) {
    this.replaceSuffixLimit = replaceSuffixLimit;
  }

}
