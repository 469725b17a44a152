/*
 * Unit tests for the helpers that replicas share: finding files named in log entries, carrying
 * each message type through writeMessage and readMessage, status phrases and labels, JSyncLogger's
 * per-day event files, and JSyncPreviousReplicaManager keeping recent replicas. entry builds a log
 * entry from name/value pairs, and travel makes the same round trip that messages take between
 * peers.
 */
package com.daldator.jstore.jsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.StorableLogEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files referred to by entries, and the messages as they travel between replicas.
 */
public class JSyncUtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The arguments alternate between names and values, and the entry type is "test".
   */
  static StorableLogEntry entry(String... namesAndValues) {
    Map<String, String> attributes = new HashMap<String, String>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      attributes.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return new StorableLogEntry("test", attributes);
  }

  @Test
  public void listsTheExistingFilesThatEntriesReferTo() throws Exception {
    File upload = folder.newFolder("upload");
    new File(upload, "docs").mkdir();
    // Each file contains its own name. ../notes.txt lands beside upload, outside it.
    for (String name : new String[] { "apple.gif", "wiki2.gif", "docs/wiki3.gif", "L'apostrophe.jpg", "../notes.txt" }) {
      Files.write(new File(upload, name).toPath(), name.getBytes("UTF-8"));
    }
    // The references cover plain paths, paths inside text, wiki brackets and a percent-encoded
    // apostrophe. The assertions show that a folder, a missing file, plain text and a path
    // climbing out of upload are not listed, and that apple.gif, named twice, appears once.
    List<StorableLogEntry> list = Arrays.asList(
        entry("f1", "upload/apple.gif", "f2", "upload/docs/", "f3", "upload/not_a_real_file.gif", "f4", "I'm not a file !"),
        entry("f1", "une image upload/wiki2.gif et une autre upload/docs/wiki3.gif", "f2", "[[upload/apple.gif]]"),
        entry("f1", "='upload/L%27apostrophe.jpg' ", "f2", "upload/../notes.txt"));

    Set<FileEntry> set = JSyncUtil.extractFilesFromLogEntries(list, upload, "http://127.0.0.1:1/r1/");
    // The assertions expect this iteration order, which matches String order, where uppercase L
    // sorts before lowercase letters.
    Iterator<FileEntry> it = set.iterator();
    FileEntry apostrophe = it.next();
    assertEquals("L'apostrophe.jpg", apostrophe.getPath());
    // The URL is the base URL plus upload/ plus the percent-encoded path. The size equals the
    // name's length because the file holds its own name.
    assertEquals("http://127.0.0.1:1/r1/upload/L%27apostrophe.jpg", apostrophe.getUrl());
    assertEquals("L'apostrophe.jpg".length(), apostrophe.getSize());
    assertEquals("apple.gif", it.next().getPath());
    assertEquals("docs/wiki3.gif", it.next().getPath());
    assertEquals("wiki2.gif", it.next().getPath());
    assertTrue(!it.hasNext());
    assertTrue(JSyncUtil.extractFilesFromLogEntries(new ArrayList<StorableLogEntry>(), upload, "x").isEmpty());
  }

  /** Sends a message through the form encoding that peers use, and parses it back. */
  static Message travel(Message msg) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JSyncUtil.writeMessage(out, msg);
    // On the wire, a message is a single form field named msg.
    assertTrue(out.toString("UTF-8").startsWith("msg="));
    return JSyncUtil.readMessage(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  public void messagesKeepTheirContentOnTheWire() throws Exception {
    StampTable table = new StampTable();
    table.putStamp(new Stamp("a", 3));
    table.putStamp(new Stamp("b", 7));

    JoinMessage join = (JoinMessage) travel(new JoinMessage("b", "http://127.0.0.1:2/", table));
    assertEquals("b", join.getUrid());
    assertEquals("http://127.0.0.1:2/", join.getUrl());
    assertEquals(table, join.getProgressTable());

    // SC_UNKNOWN_URID has the value 1403.
    AckMessage ack = (AckMessage) travel(new AckMessage("a", JSyncConstants.SC_UNKNOWN_URID, table));
    assertEquals(1403, ack.getStatus());
    assertEquals(table, ack.getProgressTable());

    // A query string and quotes in URLs must come back unchanged.
    String query = "http://127.0.0.1:4/r?site=1&lang='en'/";
    Set<FileEntry> files = new TreeSet<FileEntry>();
    files.add(new FileEntry("http://127.0.0.1:1/upload/a%27b.gif", "a'b.gif", 12L, 34L, "t"));
    files.add(new FileEntry(query + "upload/c.gif", "c.gif", 12L, 5L, "t"));
    // The value mixes XML special characters, a newline, |, = and %, all of which must survive
    // encoding.
    StorableLogEntry op = entry("stamp", "a_3", "id", "a_1", "op", "update", "myString", "<\"quoted\" & 'x'>\n|=%");
    UpdateMessage update = (UpdateMessage) travel(new UpdateMessage("a", table, Arrays.asList(op), files));
    StorableLogEntry op2 = update.getOpList().get(0);
    assertEquals(new Stamp("a", 3), op2.getStamp());
    assertEquals("a_1", op2.getID());
    assertTrue(op2.isUpdate());
    assertEquals("<\"quoted\" & 'x'>\n|=%", op2.getAttributes().get("myString"));
    Iterator<FileEntry> fileIt = update.getFileSet().iterator();
    FileEntry file = fileIt.next();
    assertEquals("a'b.gif", file.getPath());
    assertEquals(34L, file.getSize());
    assertEquals(query + "upload/c.gif", fileIt.next().getUrl());

    assertEquals("http://127.0.0.1:3/", ((SuggestJoinMessage) travel(new SuggestJoinMessage("a", "http://127.0.0.1:3/"))).getUrl());
    assertEquals(query, ((JoinMessage) travel(new JoinMessage("b", query, table))).getUrl());
    assertEquals("b", travel(new DisjoinMessage("b")).getUrid());
    // An empty msg field reads as null, and reading an ack from a null string gives status 408.
    assertNull(JSyncUtil.readMessage("msg="));
    assertEquals(408, JSyncUtil.readAck((String) null).getStatus());
  }

  @Test
  public void statusPhrasesAndLabels() {
    // A code of 200 is shown as 1200, while 1404 keeps its value.
    assertEquals("1200 - OK", JSyncUtil.getStatusPhrase(200));
    assertEquals("1404 - Bad Address", JSyncUtil.getStatusPhrase(1404));
    assertEquals("1999 - Unknown status", JSyncUtil.getStatusPhrase(1999));
    // A logger without a folder still answers label lookups.
    JSyncLogger jsyncLogger = new JSyncLogger(null);
    for (int code : new int[] { 1100, 1101, 1200, 1201, 1400, 1401, 1402, 1403, 1404, 1405, 1406, 1500 }) {
      assertTrue(code + " has a label", !"Unknown status".equals(jsyncLogger.getStatusLabel(code, Locale.ENGLISH)));
    }
    // For 1200, the French locale gives the same "OK" label.
    assertEquals("OK", jsyncLogger.getStatusLabel(1200, Locale.FRENCH));
    assertEquals("Unknown status", jsyncLogger.getStatusLabel(1999, Locale.ENGLISH));
  }

  @Test
  public void eventLogFilesAreWellFormedAndListedByDay() throws Exception {
    JSyncLogger jsyncLogger = new JSyncLogger(folder.getRoot());
    // The ampersand in the urid must be escaped for the day's file to parse as XML.
    jsyncLogger.add(new DisjoinJSyncEvent(JSyncEvent.IN, new DisjoinMessage("R&D"), null, 1200));
    File today = jsyncLogger.getLogFile(new Date());
    Element entry = new SAXBuilder().build(today).getRootElement();
    assertEquals("R&D", entry.getAttributeValue("urid"));

    // Empty log files are created for four days in a row, starting March 2 at 08:00.
    Calendar day = Calendar.getInstance();
    day.set(2026, Calendar.MARCH, 2, 8, 0);
    Date start = day.getTime();
    for (int i = 0; i < 4; i++) {
      jsyncLogger.getLogFile(day.getTime()).createNewFile();
      day.add(Calendar.DAY_OF_MONTH, 1);
    }
    day.set(2026, Calendar.MARCH, 4, 20, 0);
    // March 2 08:00 to March 4 20:00 covers the files for days 2, 3 and 4. March 1 20:00 to March
    // 3 08:00 finds days 2 and 3, since no file exists for March 1.
    assertEquals(3, jsyncLogger.getLogFileList(start, day.getTime()).size());
    day.set(2026, Calendar.MARCH, 1, 20, 0);
    Calendar end = Calendar.getInstance();
    end.set(2026, Calendar.MARCH, 3, 8, 0);
    assertEquals(2, jsyncLogger.getLogFileList(day.getTime(), end.getTime()).size());
  }

  @Test
  public void theMostRecentPreviousReplicasAreKept() throws Exception {
    File file = folder.newFile("previous.properties");
    Properties previous = new Properties();
    long now = System.currentTimeMillis();
    // Entries r0 to r100 are 101 in all; r0 is the newest and each later one is a second older.
    for (int i = 0; i <= 100; i++) {
      previous.put("r" + i, Long.toString(now - i * 1000L));
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      previous.store(out, "");
    }
    // The singleton is reset before the call so it reads this file, and reset after it so other
    // tests get a fresh instance. The call rewrites the file without r100, the oldest, keeping 100
    // entries.
    JSyncPreviousReplicaManager.instance = null;
    JSyncPreviousReplicaManager.getInstance(true, null, file, null);
    JSyncPreviousReplicaManager.instance = null;
    Properties kept = new Properties();
    try (FileInputStream in = new FileInputStream(file)) {
      kept.load(in);
    }
    assertEquals(100, kept.size());
    assertTrue(kept.containsKey("r0"));
    assertTrue(!kept.containsKey("r100"));
  }
}
