/*
 * Exercises Store through its public calls on log files in a temporary folder. newStore creates
 * and loads a store with a given urid, so ids and stamps come out as urid_1, urid_2 and so on.
 * object creates a Test holding a text, text reads that text back by id, and lines reads the raw
 * log. Most tests write through one store and then load a second store on the same file to check
 * what was kept. Recorder, Plain and the suffix and table builders supply the listener,
 * non-cloneable storable, log entry and stamp table inputs that some tests need.
 */
package com.daldator.jstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store's jobs through its public calls: operations and listeners, loading, versions,
 * milestones and sync markers, deltas and suffixes, compaction and index checks, search.
 */
public class StoreTest {

  /**
   * Each test gets its own empty folder, so file names may repeat across tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  Store newStore(String name, String urid) throws IOException {
    // load() runs at once. An existing file is replayed before the store is returned, and a
    // missing one yields an empty store.
    Store store = new Store(path(name), false, urid, true);
    store.load();
    return store;
  }

  /**
   * create assigns the next id, and the object is returned so callers can update or delete it.
   */
  static com.daldator.jstore.Test object(Store store, String text) throws IOException {
    com.daldator.jstore.Test object = new com.daldator.jstore.Test();
    object.setMyString(text);
    store.create(object);
    return object;
  }

  static String text(Store store, String id) {
    return ((com.daldator.jstore.Test) store.getStorable(id)).getMyString();
  }

  static List<String> lines(Store store) throws IOException {
    return Files.readAllLines(new File(store.getLogFilename()).toPath());
  }

  /** Records listener calls as "op:live", and committed updates as "old text -> new text". */
  static class Recorder implements StoreListener {
    /**
     * Kept in call order, which is why the tests compare whole lists.
     */
    List<String> calls = new ArrayList<String>();
    List<String> updates = new ArrayList<String>();

    public void handleCreate(Storable data, boolean live) {
      calls.add("create:" + live);
    }

    public void handlePrepareUpdate(Storable data, Map<String, String> attributes, boolean live) {
      calls.add("prepare:" + live);
    }

    public void handleCommitUpdate(Storable oldData, Storable newData, boolean live) {
      calls.add("update:" + live);
      // The casts assume that only Test objects reach this recorder.
      updates.add(((com.daldator.jstore.Test) oldData).getMyString() + " -> "
          + ((com.daldator.jstore.Test) newData).getMyString());
    }

    public void handleDelete(Storable data, boolean live) {
      calls.add("delete:" + live);
    }
  }

  @Test
  public void operationsAreLoggedAndNotifiedLiveAndOnLoad() throws Exception {
    Store store = newStore("ops.xml", "s");
    Recorder live = new Recorder();
    Recorder repeat = new Recorder();
    // One listener is added for every class and one only for Test. Their flags differ (false and
    // true), yet both see the same calls while the store is live.
    store.addStoreListener(live, false);
    store.addStoreListener(repeat, com.daldator.jstore.Test.class, true);

    com.daldator.jstore.Test a = object(store, "a");
    com.daldator.jstore.Test b = object(store, "b");
    Map<String, String> byId = new HashMap<String, String>();
    byId.put("myString", "a by id");
    // Updates by id with field name and text pairs.
    store.update(a.getId(), byId);
    Map<String, String> byObject = new HashMap<String, String>();
    byObject.put("myString", "b by object");
    // A name that matches no field is dropped: the fourth log line, the update of b, does not
    // mention it.
    byObject.put("noSuchField", "x");
    store.update(b, byObject);
    com.daldator.jstore.Test copy = new com.daldator.jstore.Test(a);
    copy.setMyTest(b);
    // Updating from an object: the copy differs only in myTest, which now points at b.
    store.update(a, copy);
    // Without force the delete is refused, because a references b. The plain delete that follows
    // removes b.
    store.delete(b, false);
    assertTrue("a referenced storable is kept without force", store.isRegistered(b));
    store.delete(b);

    // Nine calls: two creates, three updates each made of prepare then commit, and one delete. The
    // refused delete is not notified.
    assertEquals(Arrays.asList("create:true", "create:true", "prepare:true", "update:true", "prepare:true",
        "update:true", "prepare:true", "update:true", "delete:true"), live.calls);
    assertEquals(live.calls, repeat.calls);
    assertEquals("a -> a by id", live.updates.get(0));
    // Six lines: two creates, three updates and the one delete that succeeded. The refused delete
    // writes nothing.
    assertEquals(6, lines(store).size());
    assertFalse(lines(store).get(3).contains("noSuchField"));

    Store reloaded = new Store(store.getLogFilename(), false, "s", true);
    Recorder onLoad = new Recorder();
    Recorder liveOnly = new Recorder();
    reloaded.addStoreListener(onLoad, true);
    reloaded.addStoreListener(liveOnly, false);
    // Replaying the log calls the listener added with true, with live set to false; the one added
    // with false is not called at all.
    reloaded.load();
    assertEquals(1, reloaded.getSize());
    assertEquals("a by id", text(reloaded, a.getId()));
    assertNull(reloaded.getStorable(b.getId()));
    assertEquals(Arrays.asList("create:false", "create:false", "prepare:false", "update:false", "prepare:false",
        "update:false", "prepare:false", "update:false", "delete:false"), onLoad.calls);
    assertTrue(liveOnly.calls.isEmpty());
  }

  @Test(expected = UnknownStoreIDException.class)
  public void updateOfAnUnknownIdIsRefused() throws Exception {
    // An id that was never created is refused with UnknownStoreIDException instead of being
    // created on the fly.
    newStore("unknown.xml", "s").update("s_42", new HashMap<String, String>());
  }

  /** A storable that is not Cloneable. */
  public static class Plain implements Storable, Comparable<Storable> {
    /**
     * Plain implements Storable directly, its clone throws, and it is not Cloneable, so
     * update(plain, source) must work without copying it.
     */
    String id, text;
    Date cdate, mdate, ddate;
    transient Store store;

    /**
     * Only "text" is read; any other attribute in the entry is ignored.
     */
    public void setAttributes(StorableLogEntry entry) {
      text = entry.getAttributes().get("text");
    }

    public Map<String, String> getAttributes() {
      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("text", text);
      return attributes;
    }

    /**
     * Encodes through StoreUtil with this object's own store.
     */
    public String getAttribute(Object value) {
      return StoreUtil.encodeObject(value, store);
    }

    public String resolveAtt(Object value) {
      throw new UnsupportedOperationException();
    }

    public Object resolveVal(Class<?> clazz, String value) {
      throw new UnsupportedOperationException();
    }

    public Object clone() {
      throw new UnsupportedOperationException();
    }

    /**
     * Ordering follows the shared id comparator, so Plain sorts with other storables by id.
     */
    public int compareTo(Storable o) {
      return BasicStorable.getIdComparator().compare(this, o);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Store getStore() { return store; }
    public void setStore(Store store) { this.store = store; }
    public Date getCdate() { return cdate; }
    public void setCdate(Date cdate) { this.cdate = cdate; }
    public Date getMdate() { return mdate; }
    public void setMdate(Date mdate) { this.mdate = mdate; }
    public Date getDdate() { return ddate; }
    public void setDdate(Date ddate) { this.ddate = ddate; }
  }

  @Test
  public void updateFromAnObjectComparesWithTheLiveValuesOfAStorableThatIsNotCloneable() throws Exception {
    Store store = newStore("plain.xml", "s");
    Plain plain = new Plain();
    plain.text = "same";
    store.create(plain);
    Plain source = new Plain();
    source.text = "same";
    // The same text gives nothing to log, so the file still holds only the create.
    store.update(plain, source);
    assertEquals("an unchanged value is not logged", 1, lines(store).size());
    source.text = "changed";
    // A changed text is logged as a second line and is also applied to the live object.
    store.update(plain, source);
    assertEquals(2, lines(store).size());
    assertEquals("changed", plain.text);

    com.daldator.jstore.Test stranger = new com.daldator.jstore.Test();
    stranger.setId("s_99");
    // Removing another object with an unregistered id must leave plain's registration in place.
    store.swizzler.removeStorable(stranger);
    assertSame(plain, store.getStorable(plain.getId()));
  }

  @Test
  public void newStoreLoadsEmptyThenTakesEntries() throws Exception {
    Store store = newStore("new.xml", "s");
    assertEquals(0, store.getSize());
    assertEquals(0, store.getLoadReport().getErrorCount());
    object(store, "first");

    Store reloaded = newStore("new.xml", "s");
    LoadReport report = reloaded.getLoadReport();
    assertEquals(1, reloaded.getSize());
    assertEquals(1, report.getCreateCount());
    assertEquals(1, report.getOpCount());
    // The progress table keeps the last stamp per urid: s_1 after one create.
    assertEquals(new Stamp("s", 1), report.getProgressTable().getStamp("s"));
  }

  @Test
  public void loadCountsEachKindOfError() throws Exception {
    FileWriter writer = new FileWriter(path("errors.xml"));
    // The class cannot be found, which is counted as a class error.
    writer.write("<com.daldator.jstore.NoSuchClass stamp=\"x_1\" id=\"x_1\" op=\"create\" />\n");
    // An update of x_9, which was never created, is counted as a mutation error.
    writer.write("<com.daldator.jstore.Test stamp=\"x_2\" id=\"x_9\" op=\"update\" myString=\"lost\" />\n");
    // A value that does not parse as an int is counted as a Java error.
    writer.write("<com.daldator.jstore.Test stamp=\"x_3\" id=\"x_3\" op=\"create\" myInt=\"not a number\" />\n");
    writer.write("<com.daldator.jstore.Test stamp=\"x_4\" id=\"x_4\" op=\"create\" myString=\"ok\" />\n");
    // A second create of x_4 is counted as a create error. The object still ends up with the later
    // text "twice", as the last check shows.
    writer.write("<com.daldator.jstore.Test stamp=\"x_5\" id=\"x_4\" op=\"create\" myString=\"twice\" />\n");
    writer.close();

    Store store = newStore("errors.xml", "x");
    LoadReport report = store.getLoadReport();
    assertEquals(1, report.getClassErrorList().size());
    assertEquals(1, report.getMutationErrorList().size());
    assertEquals(1, report.getJavaErrorList().size());
    assertEquals(1, report.getCreateErrorList().size());
    // Four errors in all, one for each bad line; the fourth line loads cleanly.
    assertEquals(4, report.getErrorCount());
    assertEquals("twice", text(store, "x_4"));
  }

  @Test
  public void externalWritesToTheLogAreRefused() throws Exception {
    Store store = newStore("shared.xml", "s");
    object(store, "mine");
    FileWriter writer = new FileWriter(store.getLogFilename(), true);
    writer.write("<!-- written by someone else -->\n");
    writer.close();
    // Besides the size change, the file's modification time is pushed 2000 ms into the future. The
    // next append must then fail with a LogException about the size.
    new File(store.getLogFilename()).setLastModified(System.currentTimeMillis() + 2000);
    try {
      object(store, "refused");
      fail("append on a log changed by another writer");
    } catch (LogException e) {
      assertTrue(e.getMessage().contains("size of the store has been changed"));
    }
  }

  @Test
  public void versionListAndDeletedSet() throws Exception {
    Store store = newStore("versions.xml", "s");
    // With myString registered as an extra delete attribute, the deleted set below still reports
    // "v2".
    store.addExtraDeleteAttribute("myString");
    com.daldator.jstore.Test a = object(store, "v1");
    object(store, "other");
    com.daldator.jstore.Test copy = new com.daldator.jstore.Test(a);
    copy.setMyString("v2");
    store.update(a, copy);
    // Looked up by object: the create and one update give two versions.
    assertEquals(2, store.getVersionList(a).size());
    store.delete(a);

    List<? extends Storable> versions = store.getVersionList(a.getId());
    // After the delete, a lookup by id gives three versions. Only the last one, the delete,
    // carries a ddate.
    assertEquals(3, versions.size());
    assertEquals("v1", ((com.daldator.jstore.Test) versions.get(0)).getMyString());
    assertEquals("v2", ((com.daldator.jstore.Test) versions.get(1)).getMyString());
    assertNull(versions.get(1).getDdate());
    assertNotNull(versions.get(2).getDdate());

    TreeSet<? extends Storable> deleted = store.getDeletedSet(com.daldator.jstore.Test.class);
    assertEquals(1, deleted.size());
    assertEquals(a.getId(), deleted.first().getId());
    assertEquals("v2", ((com.daldator.jstore.Test) deleted.first()).getMyString());
    assertNotNull(deleted.first().getDdate());
    // A class with no deletions gives an empty set, not null.
    assertTrue(store.getDeletedSet(String.class).isEmpty());
  }

  @Test
  public void milestonesAndSyncInfo() throws Exception {
    Store store = newStore("sync.xml", "s");
    com.daldator.jstore.Test before = object(store, "before");
    store.appendMilestone("release 1");
    store.appendSync(new Date());
    assertEquals(1, store.getMilestoneList().size());
    // The writing store does not have the sync manager available yet; it becomes available once a
    // reload reads the sync marker.
    assertFalse("sync markers are read from the log", store.getSyncManager().isAvailable());

    Store reloaded = newStore("sync.xml", "s");
    SyncManager sync = reloaded.getSyncManager();
    assertEquals("release 1", reloaded.getMilestoneList().get(0).getAttributes().get("text"));
    assertTrue(sync.isAvailable());
    assertNotNull(sync.getLastSyncDate());
    // The count starts at 0, since no operation follows the marker.
    assertEquals(0, sync.getOpCount());
    Stamp syncStamp = sync.getLastSync().getStamp();

    object(reloaded, "after");
    Map<String, String> change = new HashMap<String, String>();
    change.put("myString", "changed");
    reloaded.update(before.getId(), change);
    // Two operations follow the sync, and getOpMap groups them by op name: one create and one
    // update.
    assertEquals(2, sync.getOpCount());
    assertEquals(1, sync.getOpMap().get("create").size());
    assertEquals(1, sync.getOpMap().get("update").size());
    // The greatest common stamp stays the stamp of the last sync.
    assertEquals(syncStamp, sync.getGreatestCommonStamp());
  }

  @Test
  public void deltaParseAndSuffixAppend() throws Exception {
    Store source = newStore("source.xml", "a");
    object(source, "one");
    object(source, "two");
    object(source, "three");
    // A second store is opened on the same file, so it is loaded from the three logged creates.
    source = newStore("source.xml", "a");
    Stamp second = new Stamp("a", 2);

    ByteArrayOutputStream delta = new ByteArrayOutputStream();
    // Starting from a_2, only the later entry a_3 is written and counted. A null start stamp
    // yields 0.
    assertEquals(1, source.generateDelta(delta, second, false));
    assertTrue(delta.toString("UTF-8").contains("id=\"a_3\""));
    assertEquals(0, source.generateDelta(delta, null, false));

    final List<StorableLogEntry> entries = new ArrayList<StorableLogEntry>();
    LogManagerHandler collector = new LogManagerHandler() {
      public void processInnerLogEntry(InnerLogEntry entry) {
      }

      public void processStorableLogEntry(StorableLogEntry entry) {
        entries.add(entry);
      }
    };
    // Parsing from a_2 delivers a_2 and a_3, so the start entry is included.
    source.parseLog(collector, second);
    assertEquals(2, entries.size());
    entries.clear();
    // Starting at 0, parsing returns true and delivers all three entries.
    assertTrue(source.parseLog(collector, 0));
    assertEquals(3, entries.size());

    Store target = newStore("target.xml", "b");
    Map<String, String> deadUpdate = new HashMap<String, String>();
    deadUpdate.put("stamp", "a_9");
    deadUpdate.put("id", "a_8");
    deadUpdate.put("op", "update");
    // An update of a_8, which was never created, stamped a_9.
    entries.add(new StorableLogEntry("com.daldator.jstore.Test", deadUpdate));
    // The three creates are applied and written, giving three objects and three lines, and the
    // dead update is skipped. The progress stamp for urid a still advances to 9.
    target.appendAndProcessSuffix(entries);
    assertEquals(3, target.getSize());
    assertEquals("three", text(target, "a_3"));
    assertEquals(3, lines(target).size());
    assertEquals("the stamp follows skipped entries", 9, target.getProgressStamp("a").getTime());
    // A fresh load of the target finds the same three objects, so the suffix was persisted.
    assertEquals(3, newStore("target.xml", "b").getSize());
  }

  /** A store of 120 objects, whose first 100 lines are too deep to be replaced. */
  Store longStore(String name) throws IOException {
    Store store = newStore(name, "s");
    for (int i = 1; i <= 120; i++) {
      object(store, "object " + i);
    }
    // The store is reopened so that the one returned has loaded all 120 lines from the file.
    return newStore(name, "s");
  }

  static TreeSet<StorableLogEntry> suffix(String... stampsAndTexts) {
    // A TreeSet relies on StorableLogEntry's ordering, and entries that compare equal are kept
    // once.
    TreeSet<StorableLogEntry> suffix = new TreeSet<StorableLogEntry>();
    for (int i = 0; i < stampsAndTexts.length; i += 2) {
      Map<String, String> attributes = new HashMap<String, String>();
      attributes.put("stamp", stampsAndTexts[i]);
      // The id repeats the stamp, so every entry creates its own object.
      attributes.put("id", stampsAndTexts[i]);
      attributes.put("op", "create");
      attributes.put("myString", stampsAndTexts[i + 1]);
      suffix.add(new StorableLogEntry("com.daldator.jstore.Test", attributes));
    }
    return suffix;
  }

  @Test
  public void replaceSuffixRewritesTheLogFromAnEntry() throws Exception {
    Store store = longStore("suffix.xml");
    // The start entry needs only a stamp to locate the line where replacement begins.
    LogEntry start = new StorableLogEntry("com.daldator.jstore.Test", new HashMap<String, String>(
        java.util.Collections.singletonMap("stamp", "s_111")));
    assertEquals("object 111", ((com.daldator.jstore.Test) store.getVersionList("s_111").get(0)).getMyString());
    store.replaceSuffix(suffix("s_111", "replaced 111", "t_112", "from t"), start, true);
    assertEquals("replaced 111", ((com.daldator.jstore.Test) store.getVersionList("s_111").get(0)).getMyString());
    assertEquals("a replaced entry has no line", 0, store.getStampLineNumber(new Stamp("s_115")));

    List<String> lines = lines(store);
    assertEquals(112, lines.size());
    // Index 109 is the last line that was kept, object 110.
    assertTrue(lines.get(109).contains("object 110"));
    assertTrue(lines.get(110).contains("replaced 111"));
    // Line numbers count from 0, so t_112 sits at index 111, the last line.
    assertEquals(111, store.getStampLineNumber(new Stamp("t_112")));
    Store reloaded = newStore("suffix.xml", "s");
    assertEquals(112, reloaded.getSize());
    assertEquals("from t", text(reloaded, "t_112"));
    // s_120 was in the replaced part, so it no longer exists after a reload.
    assertNull(reloaded.getStorable("s_120"));
  }

  @Test
  public void replaceSuffixRefusesATooDeepReplacement() throws Exception {
    Store store = longStore("deep.xml");
    long size = new File(store.getLogFilename()).length();
    LogEntry start = new StorableLogEntry("com.daldator.jstore.Test", new HashMap<String, String>(
        java.util.Collections.singletonMap("stamp", "s_70")));
    try {
      store.replaceSuffix(suffix("s_70", "replaced"), start, true);
      fail("replacement from line 69");
    } catch (LogException e) {
      assertTrue(e.getMessage().contains("Too deep replacement"));
    }
    // A refused replacement leaves the file byte for byte the same size.
    assertEquals(size, new File(store.getLogFilename()).length());
    object(store, "appended");
    assertEquals("appends keep their lines", 120, store.getStampLineNumber(new Stamp("s_121")));
    store.setReplaceSuffixLimit(0);
    store.replaceSuffix(suffix("s_70", "replaced"), start, true);
    assertEquals(70, lines(store).size());
  }

  @Test
  public void compactionBackupAndIndexChecks() throws Exception {
    Store store = newStore("compact.xml", "s");
    // Both index checks also hold for an empty log.
    assertTrue("an empty store has a correct index", store.verifyStampLineMap());
    assertTrue(store.verifyLastStampIndex());
    com.daldator.jstore.Test a = object(store, "a");
    com.daldator.jstore.Test b = object(store, "b");
    com.daldator.jstore.Test withList = new com.daldator.jstore.Test(a);
    withList.setMyArrayList(new ArrayList<Object>(Arrays.asList("x", b)));
    store.update(a, withList);
    for (int i = 0; i < 3; i++) {
      com.daldator.jstore.Test copy = new com.daldator.jstore.Test(a);
      copy.setMyString("a" + i);
      copy.setMyTest(b);
      store.update(a, copy);
    }
    com.daldator.jstore.Test copy = new com.daldator.jstore.Test(b);
    copy.setMyTest(a);
    store.update(b, copy);

    Store loaded = newStore("compact.xml", "s");
    assertTrue(loaded.verifyStampLineMap());
    assertTrue(loaded.verifyLastStampIndex());
    assertEquals(2, loaded.getStampLineNumber(new Stamp("s_3")));
    assertEquals(1, loaded.getCreationLineNumber(b.getId()));
    File backup = new File(folder.getRoot(), "backup.xml");
    // The backup must match the log line for line.
    assertTrue(loaded.backupStore(backup));
    assertEquals(lines(loaded), Files.readAllLines(backup.toPath()));
    try {
      // The folder does not exist, so the move fails with an IOException. The log still equals the
      // backup, which shows the log was left as it was.
      loaded.generateLogFromMemory(new File(folder.getRoot(), "no such dir/old.xml").getPath());
      fail("the log cannot be moved to its backup");
    } catch (IOException e) {
      assertEquals(lines(loaded), Files.readAllLines(backup.toPath()));
    }
    try {
      // The stream fails on every byte, and the IOException must reach the caller.
      loaded.printMemoryToLog(new java.io.OutputStream() {
        public void write(int b) throws IOException {
          throw new IOException("disk full");
        }
      });
      fail("a write error is reported");
    } catch (IOException e) {
    }

    loaded.getLogCleaner().clean();
    int entries = 0;
    for (String line : lines(loaded)) {
      entries += line.contains(" op=") ? 1 : 0;
    }
    // Three entries remain: two creates and one update. a and b reference each other, so the cycle
    // can only be closed by an update after both are created.
    assertEquals("a cycle is closed by one update", 3, entries);
    Store compacted = newStore("compact.xml", "s");
    assertEquals(0, compacted.getLoadReport().getErrorCount());
    com.daldator.jstore.Test a2 = (com.daldator.jstore.Test) compacted.getStorable(a.getId());
    com.daldator.jstore.Test b2 = (com.daldator.jstore.Test) compacted.getStorable(b.getId());
    // The last of the three loop updates set "a2".
    assertEquals("a2", a2.getMyString());
    // The list's storable element must resolve to the compacted b, and so must the mutual myTest
    // links.
    assertEquals(Arrays.asList("x", b2), a2.getMyArrayList());
    assertSame(b2, a2.getMyTest());
    assertSame(a2, b2.getMyTest());
  }

  @Test
  public void searchByClassFieldAndFlags() throws Exception {
    Store store = newStore("search.xml", "s");
    object(store, "Red apple");
    object(store, "green apple");
    object(store, "red");
    FTSearchEngine engine = new FTSearchEngine(store);

    assertEquals(2, engine.searchRegexp(null, null, new String[] { "red" }, false, true, true).size());
    assertEquals(1, engine.searchRegexp(null, null, new String[] { "red" }, true, true, true).size());
    assertEquals(1, engine.searchRegexp(null, null, new String[] { "red" }, false, true, false).size());
    assertEquals(1, engine.searchRegexp(null, null, new String[] { "red", "apple" }, false, true, true).size());
    // With the fifth argument true, both patterns must match, which only "Red apple" does. With it
    // false, either pattern is enough and all three objects match.
    assertEquals(3, engine.searchRegexp(null, null, new String[] { "red", "apple" }, false, false, true).size());
    assertEquals(1, engine.searchRegexp(com.daldator.jstore.Test.class, "myString", new String[] { "^green" }, true,
        true, true).size());
    // A class with no stored objects gives an empty result.
    assertTrue(engine.searchRegexp(String.class, null, new String[] { "red" }, false, true, true).isEmpty());
  }

  @Test
  public void stampTableComparisons() {
    StampTable t1 = table("A_2", "B_1");
    StampTable t2 = table("A_1", "B_1");
    // With true, every urid must be strictly ahead, and B_1 equals B_1. With false, A_2 over A_1
    // is enough while B is equal. A table is not greater than itself.
    assertTrue(t1.isGreaterThan(t2, false));
    assertFalse(t1.isGreaterThan(t2, true));
    assertFalse(t1.isGreaterThan(t1, false));
    assertTrue(t2.isLesserThan(t1, false));
    // Leaving out urid A leaves only B, which is equal on both sides.
    assertFalse("the left out urid decides nothing", t1.isGreaterThan(t2, false, "A"));
    // Under false, a table with any stamp is greater than an empty table.
    assertTrue(table("A_1").isGreaterThan(new StampTable(), false));
    assertTrue(t1.isPartiallyGreaterThan(t2));
    assertFalse(t2.isPartiallyGreaterThan(t1));

    // Gives this table's stamp for a urid where it is behind the other table, here A_1 against
    // A_2, or null when it is behind nowhere. A urid missing here counts as time 0, as C_0 shows.
    assertEquals(new Stamp("A_1"), t2.getBehindStamp(t1));
    assertNull(t1.getBehindStamp(t2));
    assertEquals(new Stamp("C_0"), t1.getBehindStamp(table("C_3")));
    // With false, urid A, missing from the left table, is passed over, and B_1 behind B_2 is
    // reported.
    assertEquals("a urid missing here is passed over", new Stamp("B_1"), table("B_1").getBehindStamp(table("A_1", "B_2"), false));
    assertFalse(table("A_1").equals(table("A_1", "B_1")));
    assertFalse(new StampTable().equals(table("A_1")));
    // Takes the minimum for each urid, a missing one counting as 0: A is min(2, 1) = 1, B is
    // min(1, 0) = 0 and C is min(0, 3) = 0.
    assertEquals(table("A_1", "B_0", "C_0"), t1.getMinTable(table("A_1", "C_3")));
    assertEquals(new Stamp("B_1"), t1.getMinStamp());
    assertEquals(new Stamp("A_2"), t1.getMaxStamp());

    assertTrue(t1.isGreaterThan(new Stamp("B_1"), true));
    assertFalse(t1.isGreaterThan(new Stamp("A_2"), true));
    assertTrue(t1.isGreaterThan(new Stamp("A_2"), false));
    // For isLesserThanStamp, true makes the comparison strict: A_2 is not below A_2 with true, but
    // is with false.
    assertTrue(t1.isLesserThanStamp(new Stamp("A_3"), true));
    assertFalse(t1.isLesserThanStamp(new Stamp("A_2"), true));
    assertTrue(t1.isLesserThanStamp(new Stamp("A_2"), false));
    // A urid absent from the table compares below the stamp.
    assertTrue(t1.compareStamp(new Stamp("C_1")) < 0);
  }

  static StampTable table(String... stamps) {
    StampTable table = new StampTable();
    // Each string is parsed as a Stamp before it is put.
    for (String stamp : stamps) {
      table.putStamp(new Stamp(stamp));
    }
    return table;
  }

  @Test
  public void charArraysAndNestedValuesRoundTrip() throws Exception {
    Store store = newStore("values.xml", "s");
    com.daldator.jstore.Test ref = object(store, "ref");
    char[] chars = { 'a', '|', '\u00e9' };
    // '|' and a non-ASCII char inside a char array must round-trip.
    assertArrayEquals(chars, (char[]) StoreUtil.decodeObject(char[].class, StoreUtil.encodeObject(chars, store), store, null));

    HashMap<Object, Object> inner = new HashMap<Object, Object>();
    // The key and the strings hold the separator and escape characters, and the array ends with a
    // null element.
    inner.put("k|=/%", new String[] { "x|y", "%7c", null });
    ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("a/b|c=d%", 7L, ref, inner, new Date(5)));
    HashMap<Object, Object> map = new HashMap<Object, Object>();
    map.put("list|", list);
    // An Integer key with a null value must survive as a present key.
    map.put(3, null);
    String encoded = StoreUtil.encodeObject(map, store);
    HashMap<?, ?> decoded = (HashMap<?, ?>) StoreUtil.decodeObject(HashMap.class, encoded, store, null);

    List<?> list2 = (List<?>) decoded.get("list|");
    // The Long stays a Long, and the storable resolves through the store to the object created
    // above.
    assertEquals(Arrays.asList("a/b|c=d%", 7L, ref), list2.subList(0, 3));
    assertEquals(new Date(5), list2.get(4));
    String[] array = (String[]) ((Map<?, ?>) list2.get(3)).get("k|=/%");
    assertArrayEquals(new String[] { "x|y", "%7c", null }, array);
    assertTrue(decoded.containsKey(3));
    assertNull(decoded.get(3));

    assertEquals(Character.valueOf('A'), StoreUtil.decodeObject(char.class, StoreUtil.encodeObject('A', store), store, null));
    assertEquals(Character.valueOf('\u00e9'), StoreUtil.decodeObject(char.class, StoreUtil.encodeObject('\u00e9', store), store, null));
    // A char decodes the same way whether the primitive or the boxed type is requested.
    assertEquals(Character.valueOf('A'), StoreUtil.decodeObject(Character.class, StoreUtil.encodeObject('A', store), store, null));
    assertEquals("7", StoreUtil.decodeObject(String.class, "@|7|8", store, null));
    // An empty int array does not come back as an empty array; decoding it gives null.
    assertNull(StoreUtil.decodeObject(int[].class, StoreUtil.encodeObject(new int[0], store), store, null));
  }
}
