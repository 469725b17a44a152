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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files referred to by entries, and the messages as they travel between replicas.
 */
public class JSyncUtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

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
    for (String name : new String[] { "apple.gif", "wiki2.gif", "docs/wiki3.gif", "L'apostrophe.jpg" }) {
      Files.write(new File(upload, name).toPath(), name.getBytes("UTF-8"));
    }
    List<StorableLogEntry> list = Arrays.asList(
        entry("f1", "upload/apple.gif", "f2", "upload/docs/", "f3", "upload/not_a_real_file.gif", "f4", "I'm not a file !"),
        entry("f1", "une image upload/wiki2.gif et une autre upload/docs/wiki3.gif", "f2", "[[upload/apple.gif]]"),
        entry("f1", "='upload/L%27apostrophe.jpg' "));

    Set<FileEntry> set = JSyncUtil.extractFilesFromLogEntries(list, upload, "http://127.0.0.1:1/r1/");
    Iterator<FileEntry> it = set.iterator();
    FileEntry apostrophe = it.next();
    assertEquals("L'apostrophe.jpg", apostrophe.getPath());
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

    AckMessage ack = (AckMessage) travel(new AckMessage("a", JSyncConstants.SC_UNKNOWN_URID, table));
    assertEquals(1403, ack.getStatus());
    assertEquals(table, ack.getProgressTable());

    Set<FileEntry> files = new TreeSet<FileEntry>();
    files.add(new FileEntry("http://127.0.0.1:1/upload/a%27b.gif", "a'b.gif", 12L, 34L, "t"));
    StorableLogEntry op = entry("stamp", "a_3", "id", "a_1", "op", "update", "myString", "<\"quoted\" & 'x'>\n|=%");
    UpdateMessage update = (UpdateMessage) travel(new UpdateMessage("a", table, Arrays.asList(op), files));
    StorableLogEntry op2 = update.getOpList().get(0);
    assertEquals(new Stamp("a", 3), op2.getStamp());
    assertEquals("a_1", op2.getID());
    assertTrue(op2.isUpdate());
    assertEquals("<\"quoted\" & 'x'>\n|=%", op2.getAttributes().get("myString"));
    FileEntry file = update.getFileSet().iterator().next();
    assertEquals("a'b.gif", file.getPath());
    assertEquals(34L, file.getSize());

    assertEquals("http://127.0.0.1:3/", ((SuggestJoinMessage) travel(new SuggestJoinMessage("a", "http://127.0.0.1:3/"))).getUrl());
    assertEquals("b", travel(new DisjoinMessage("b")).getUrid());
    assertNull(JSyncUtil.readMessage("msg="));
    assertEquals(408, JSyncUtil.readAck((String) null).getStatus());
  }

  @Test
  public void statusPhrasesAndLabels() {
    assertEquals("1200 - OK", JSyncUtil.getStatusPhrase(200));
    assertEquals("1404 - Bad Address", JSyncUtil.getStatusPhrase(1404));
    assertEquals("1999 - Unknown status", JSyncUtil.getStatusPhrase(1999));
    JSyncLogger jsyncLogger = new JSyncLogger(null);
    for (int code : new int[] { 1100, 1101, 1200, 1201, 1400, 1401, 1402, 1403, 1404, 1405, 1406, 1500 }) {
      assertTrue(code + " has a label", !"Unknown status".equals(jsyncLogger.getStatusLabel(code, Locale.ENGLISH)));
    }
    assertEquals("OK", jsyncLogger.getStatusLabel(1200, Locale.FRENCH));
    assertEquals("Unknown status", jsyncLogger.getStatusLabel(1999, Locale.ENGLISH));
  }
}
