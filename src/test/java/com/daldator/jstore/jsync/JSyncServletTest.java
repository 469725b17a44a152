/*
 * Integration tests that launch each replica as a separate JVM, each in its own temporary folder
 * on a free port, and then poll the files the processes write until the expected state appears.
 * Replica builds the command line and folder, and store() seeds objects before start(). start()
 * waits until the port accepts connections, and stopAll ends every launched process after each
 * test. The tests check store.xml line counts, event log lines and fetched files, because only
 * these can be observed from outside the processes.
 */
package com.daldator.jstore.jsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jstore.Store;
import com.daldator.jstore.Test;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Replicas run as the README starts them: JSyncServlet.main in its own JVM (one replica per JVM),
 * talking over HTTP on 127.0.0.1.
 */
public class JSyncServletTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each process from Replica.start is recorded here, so stopAll ends it even when an assertion
   * fails partway through a test. Processes a test already stopped return at once from waitFor.
   */
  List<Process> processes = new ArrayList<Process>();

  @After
  public void stopAll() throws Exception {
    for (Process process : processes) {
      stop(process);
    }
  }

  /** A replica's directory and port; its urid is the directory name. */
  class Replica {
    File dir;

    int port;

    Replica(String urid) throws IOException {
      dir = folder.newFolder(urid);
      // Port 0 makes the OS pick a free port, and closing the socket releases it so the replica
      // process can bind it.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
    }

    String url() {
      return "http://127.0.0.1:" + port + "/";
    }

    File file(String path) {
      return new File(dir, path);
    }

    /** Adds objects with the given strings to the replica's store, while it is stopped. */
    Store store(String... texts) throws IOException {
      // The folder name is passed as the store's urid; the merge test relies on objects created
      // this way getting ids such as a_111 and b_111.
      Store store = new Store(file("store.xml").getPath(), false, dir.getName(), true);
      store.load();
      for (String text : texts) {
        Test object = new Test();
        object.setMyString(text);
        store.create(object);
      }
      return store;
    }

    Process start(String... params) throws Exception {
      // The port comes first and the rest are key=value settings. Relative paths work because the
      // process runs inside dir, and a test's extra params are appended after these defaults.
      List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), JSyncServlet.class.getName(), String.valueOf(port),
          "storeFile=store.xml", "urid=" + dir.getName(), "url=" + url(), "logDir=events", "fileDir=files/upload",
          "downloadDir=download"));
      command.addAll(Arrays.asList(params));
      // Output and errors are merged and appended, so a restarted replica keeps its earlier output
      // in replica.out for waitFor to print.
      Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
          .redirectOutput(ProcessBuilder.Redirect.appendTo(file("replica.out"))).start();
      processes.add(process);
      // start returns only once a TCP connection succeeds. A replica that never comes up makes
      // waitFor fail with its output.
      waitFor("replica " + dir.getName() + " listens", () -> {
        try (Socket socket = new Socket("127.0.0.1", port)) {
          return true;
        } catch (IOException e) {
          return false;
        }
      });
      return process;
    }

    int lines() throws IOException {
      // The tests treat the line count as the number of log entries; for example, three seeded
      // objects in each of two replicas should give 6. The count is 0 before the file exists.
      return file("store.xml").exists() ? Files.readAllLines(file("store.xml").toPath()).size() : 0;
    }

    /** The event log entries of the given action and direction. */
    int events(String type, String action) throws IOException {
      int count = 0;
      // listFiles returns null while the events folder does not exist yet, and the loop condition
      // then yields 0.
      File[] files = file("events").listFiles();
      for (int i = 0; files != null && i < files.length; i++) {
        for (String line : Files.readAllLines(files[i].toPath())) {
          // A line counts only when it contains both the quoted type and the quoted action as
          // substrings.
          count += line.contains("type='" + type + "'") && line.contains("action='" + action + "'") ? 1 : 0;
        }
      }
      return count;
    }

    Store load() throws IOException {
      // Opens the replica's file under the separate urid "reader" to inspect what the replica
      // wrote.
      Store store = new Store(file("store.xml").getPath(), false, "reader", true);
      store.load();
      return store;
    }
  }

  /** Stops the replica, forcibly after 30 s. */
  static void stop(Process process) throws InterruptedException {
    process.destroy();
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor();
    }
  }

  /** Polls the condition for 30 s; on time out, fails with what the replicas printed. */
  void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // Deadline of 30 s, checked between polls that are 100 ms apart.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        StringBuffer printed = new StringBuffer();
        // Every folder under the temporary root belongs to a replica, so the failure message
        // gathers each replica.out that exists.
        for (File dir : folder.getRoot().listFiles()) {
          File out = new File(dir, "replica.out");
          printed.append(out.exists() ? "\n--- " + out + "\n" + new String(Files.readAllBytes(out.toPath()), "UTF-8") : "");
        }
        throw new AssertionError("timed out waiting until " + what + printed);
      }
      Thread.sleep(100);
    }
  }

  /**
   * Maps each id to its myString. Every storable is cast to Test, so only stores holding Test
   * objects may be passed.
   */
  static Map<String, String> texts(Store store) {
    Map<String, String> texts = new HashMap<String, String>();
    for (java.util.Iterator<com.daldator.jstore.Storable> it = store.iterator(); it.hasNext();) {
      Test object = (Test) it.next();
      texts.put(object.getId(), object.getMyString());
    }
    return texts;
  }

  @org.junit.Test
  public void memberJoinsAndTheStoresExchangeTheirEntries() throws Exception {
    Replica a = new Replica("a");
    Replica b = new Replica("b");
    a.store("a1", "a2", "a3");
    b.store("b1", "b2", "b3");
    a.start("replaceSuffixLimit=0");
    // b joins leader a, and each replica brings three objects of its own, so both must end with 6
    // entries.
    Process member = b.start("leaderUrl=" + a.url(), "replaceSuffixLimit=0");

    waitFor("both logs hold 6 entries and the updates are logged", () -> a.lines() == 6 && b.lines() == 6
        && b.events("out", "join") == 1 && a.events("in", "update") > 0 && a.events("out", "update") > 0
        && b.events("in", "update") > 0);
    Store storeA = a.load();
    Store storeB = b.load();
    assertEquals(6, storeA.getSize());
    assertEquals(texts(storeA), texts(storeB));
    assertEquals(storeA.getProgressTable(), storeB.getProgressTable());
    assertEquals(1, a.events("in", "join"));

    // b's outgoing disjoin is asserted right after the process ends, while the leader's incoming
    // disjoin is awaited because it may be logged later.
    stop(member);
    assertEquals(1, b.events("out", "disjoin"));
    waitFor("the leader logs the disjoin", () -> a.events("in", "disjoin") == 1);
  }

  @org.junit.Test
  public void divergentChangesMergeAfterARestart() throws Exception {
    Replica a = new Replica("a");
    Replica b = new Replica("b");
    // The 110 common entries are shared first. After the restart, each side adds one object and
    // updates one, giving 110 + 2 + 2 = 114 lines.
    String[] common = new String[110];
    for (int i = 0; i < common.length; i++) {
      common[i] = "common " + i;
    }
    a.store(common);
    Process leader = a.start();
    Process member = b.start("leaderUrl=" + a.url());
    waitFor("the member holds the common history", () -> b.lines() == 110);
    stop(member);
    stop(leader);

    for (Replica replica : Arrays.asList(a, b)) {
      Store store = replica.store("new in " + replica.dir.getName());
      Map<String, String> change = new HashMap<String, String>();
      change.put("myString", "changed by " + replica.dir.getName());
      // a changes a_1 and b changes a_2, so each change must survive the merge.
      store.update(replica == a ? "a_1" : "a_2", change);
    }
    a.start();
    b.start("leaderUrl=" + a.url());
    // The merge is complete only when both files have 114 lines and are byte-identical.
    waitFor("both logs are merged", () -> a.lines() == 114 && b.lines() == 114
        && Arrays.equals(Files.readAllBytes(a.file("store.xml").toPath()), Files.readAllBytes(b.file("store.xml").toPath())));
    Map<String, String> texts = texts(b.load());
    assertEquals(texts(a.load()), texts);
    assertEquals("changed by a", texts.get("a_1"));
    assertEquals("changed by b", texts.get("a_2"));
    assertEquals("new in a", texts.get("a_111"));
    assertEquals("new in b", texts.get("b_111"));
  }

  @org.junit.Test
  public void restartedLeaderSuggestsItsPreviousMembersToJoinAgain() throws Exception {
    Replica a = new Replica("a");
    Replica b = new Replica("b");
    a.store("a1");
    Process leader = a.start();
    b.start("leaderUrl=" + a.url());
    // The leader records its member here; the member's URL appears in url-encoded form.
    File previous = a.file("previous_replicas.properties");
    waitFor("the leader remembers the member", () -> b.lines() == 1 && previous.exists()
        && Files.readAllLines(previous.toPath()).toString().contains(Util.encodeUrl(b.url())));
    stop(leader);

    // After the restart, the leader sends a suggestjoin and b joins again. The join count reaches
    // 2 because the events folder keeps the first run's join.
    a.start("suggestJoin=true");
    waitFor("the member joined again", () -> a.events("in", "join") == 2 && a.events("out", "suggestjoin") == 1
        && b.events("in", "suggestjoin") == 1);
  }

  @org.junit.Test
  public void filesNamedByEntriesAreFetched() throws Exception {
    Replica a = new Replica("a");
    Replica b = new Replica("b");
    a.file("files/upload/docs").mkdirs();
    // Random(1) gives the same 70000 bytes on every run.
    byte[] content = new byte[70000];
    new java.util.Random(1).nextBytes(content);
    Files.write(a.file("files/upload/docs/photo.bin").toPath(), content);
    // The first entry names an existing file inside text, and the second names a file that does
    // not exist, which must not appear on b.
    a.store("see upload/docs/photo.bin", "upload/missing.bin");
    a.start("syncFiles=true");
    b.start("leaderUrl=" + a.url(), "syncFiles=true", "downloadInterval=200");

    File copy = b.file("files/upload/docs/photo.bin");
    // length() is 0 until the copy exists; an empty download/work means the fetch has finished.
    waitFor("the file is fetched", () -> copy.length() == content.length && b.file("download/work").list().length == 0);
    assertTrue(Arrays.equals(content, Files.readAllBytes(copy.toPath())));
    assertTrue(!b.file("files/upload/missing.bin").exists());
  }

  @org.junit.Test
  public void markersThatCannotBeFetchedGoToTheErrorDirectory() throws Exception {
    Replica a = new Replica("a");
    Replica b = new Replica("b");
    a.file("files/upload").mkdirs();
    Files.write(a.file("files/upload/photo.gif").toPath(), "a picture".getBytes("UTF-8"));
    a.store("upload/photo.gif");
    b.file("download/work").mkdirs();
    // A file that is not a marker is planted in b's work folder before start.
    Files.write(b.file("download/work/1_left.gif").toPath(), "not a marker".getBytes("UTF-8"));
    a.start("syncFiles=true", "url=127.0.0.1:" + a.port + "/");
    b.start("leaderUrl=" + a.url(), "syncFiles=true");

    waitFor("both markers are in the error directory", () -> b.file("download/error").list().length == 2
        && b.file("download/work").list().length == 0);
    // The single entry still reaches b even though its file is not fetched.
    assertEquals(1, b.lines());
  }

  @org.junit.Test
  public void aMessageThatIsNotJSyncIsAnsweredBadMessage() throws Exception {
    Replica a = new Replica("a");
    a.start();
    // The three bodies are a non-XML msg, XML with another root element, and an empty body. The
    // body serves as the assertion message.
    for (String body : new String[] { "msg=not%20xml", "msg=%3Cother%2F%3E", "" }) {
      // setDoOutput turns the request into a POST to the servlet path.
      HttpURLConnection connection = (HttpURLConnection) new URL(a.url() + "JSyncServlet").openConnection();
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes("UTF-8"));
      }
      try (InputStream in = connection.getInputStream()) {
        AckMessage ack = JSyncUtil.readAck(in);
        assertEquals(body, JSyncConstants.SC_BAD_MESSAGE, ack.getStatus());
        assertEquals("a", ack.getUrid());
      }
    }
  }
}
