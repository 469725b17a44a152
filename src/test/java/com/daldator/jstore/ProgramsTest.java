/*
 * Runs the jstore programs end to end on log files in a temporary folder: the Test demo's write,
 * read, write2 and version runs, the urid check that StoreUtil.main prints, and the jsc handler
 * generator. load and find are the shared helpers. load builds a Store that knows the "test" tag
 * and, optionally, a class loader for generated handlers; find picks an object by its string
 * field. checkWritten states everything the demo write must leave in a log, so the same
 * expectations cover a store read with and without a generated handler. Tests that capture
 * System.out or System.err put the old stream back in a finally block.
 */
package com.daldator.jstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldator.jstore.tools.jsc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The programs: the Test demo, StoreUtil's urid check, jsc and a store running through the
 * handler it generates.
 */
public class ProgramsTest {

  /**
   * JUnit makes a fresh folder before each test and removes it afterwards, so every log file named
   * here starts out absent.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  static Store load(String file, ClassLoader handlers) throws Exception {
    // The flag is true only when a handler loader is given; with null the store gets neither, and
    // the jsc test expects no handler entry in that case.
    Store store = new Store(file, handlers != null);
    store.setClassLoader(handlers);
    // The tag is registered before load() so that reading the log can already use it.
    store.addClassTag("test", com.daldator.jstore.Test.class);
    store.load();
    return store;
  }

  /**
   * Scans every stored object and casts each one to Test, so the store must hold only Test
   * objects. Throwing an AssertionError instead of returning null makes a missing object fail
   * right at the lookup.
   */
  static com.daldator.jstore.Test find(Store store, String text) {
    for (Iterator<Storable> it = store.iterator(); it.hasNext();) {
      com.daldator.jstore.Test test = (com.daldator.jstore.Test) it.next();
      if (text.equals(test.getMyString())) {
        return test;
      }
    }
    throw new AssertionError("no object " + text);
  }

  /** Checks what Test.write stored, as a store reads it back. */
  static void checkWritten(Store store) {
    // Zero load errors and exactly six objects: test0, test1, test2, the object renamed to "My
    // String updated", nodeA and nodeB.
    assertEquals(0, store.getLoadReport().getErrorCount());
    assertEquals(6, store.getSize());
    com.daldator.jstore.Test test0 = find(store, "test0");
    com.daldator.jstore.Test test = find(store, "My String updated");
    com.daldator.jstore.Test test2 = find(store, "test2");
    assertTrue(test.getMyBoolean());
    assertEquals(10, test.getMyByte());
    assertEquals('A', test.getMyChar());
    // A delta of 0 requires the double to come back exactly from its text form.
    assertEquals(3.14, test.getMyDouble(), 0);
    assertEquals(10L, test.getMyLong());
    assertArrayEquals(new char[] { 'a', 'b', 'c' }, test.getMyCharArray());
    assertArrayEquals(new float[] { 3.14f, 6.28f }, test.getMyFloatArray(), 0);
    assertArrayEquals(new short[] { 1, 2, 3, 5, 7, 11 }, test.getMyShortArray());
    // The '|' and '%' characters inside an element must survive the array encoding intact.
    assertArrayEquals(new String[] { "foo", "bar", "A string with '|' and '%'" }, test.getMyStringArray());
    // Compares, order included and by equals, the array's elements against the objects found by
    // their text.
    assertEquals(Arrays.asList(test0, find(store, "test1"), test2), Arrays.asList(test.getMyTestArray()));
    // Non-ASCII letters in a StringBuffer must read back unchanged.
    assertEquals("Contains 'node' word and accents:  \u00E9l\u00E8ves m\u00EAme \u00EEle t\u00F4t o\u00F9 \u00E7a",
        test.getMyStringBuffer().toString());
    // The value has a nonzero millisecond part, so a date stored only to the second would fail
    // this check.
    assertEquals(new Date(1000000000001L), test.getMyDate());
    assertSame(com.daldator.jstore.Test.class, test.getMyClass());
    Properties properties = test.getMyProperties();
    // Both key and value hold '|', '=' and '%', which must not split the entry.
    assertEquals("three with '|' '=' and '%'", properties.get("trois avec '|' '=' and '%'"));
    assertEquals(3, properties.size());
    // This list and the vector hold the same four kinds of value (a storable, a date, a string and
    // an Integer) in opposite orders, so element order is checked too.
    assertEquals(Arrays.asList(test0, new Date(1000000000002L), "A String with '|' and '%'", 1), test.getMyArrayList());
    assertEquals(Arrays.asList(1, "A String with '|' and '%'", new Date(1000000000002L), test0), test.getMyVector());
    assertEquals(4, test.getMyHashSet().size());
    assertEquals("value with '|' '=' and '%'", test.getMyHashtable().get("a key string with '|' '=' and '%'"));
    // assertSame: map values must resolve to the very objects in the store. test2 also points back
    // at this object (checked below), which forms a cycle.
    assertSame(test2, test.getMyHashMap().get("a cycling storable"));
    assertSame(test0, test.getMyHashMap().get("a storable"));
    // Fields that were left null come back null rather than as empty values.
    assertNull(test.getMyTreeSet());
    assertNull(test0.getMyStringBuffer());
    assertSame(test, test2.getMyTest());
    assertSame(test0, test.getMyTest());
    // nodeA and nodeB reference each other, a two-object cycle that must resolve both ways.
    assertSame(find(store, "nodeB"), find(store, "nodeA").getMyTest());
    assertSame(find(store, "nodeA"), find(store, "nodeB").getMyTest());
    // Exactly one object in the store must match "updated" in a full-text search.
    assertEquals(1, new FTSearchEngine(store).searchRegexp(null, null, new String[] { "updated" }, false, true, true).size());
  }

  @Test
  public void demoWritesAndReadsEveryFieldKind() throws Exception {
    String file = new File(folder.getRoot(), "test.log").getPath();
    // The demo writes the file and then reads it. The store loaded afterwards, without handlers,
    // must see exactly what checkWritten expects.
    new com.daldator.jstore.Test().write(file, new String[0]);
    new com.daldator.jstore.Test().read(file, new String[0]);
    checkWritten(load(file, null));
  }

  @Test
  public void demoVersionListsTheLastOfTenThousandObjects() throws Exception {
    String file = new File(folder.getRoot(), "test2.log").getPath();
    // write2 fills the log; version then prints what it finds, which is captured from System.out
    // as UTF-8.
    new com.daldator.jstore.Test().write2(file, new String[0]);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      new com.daldator.jstore.Test().version(file, new String[0]);
    } finally {
      System.setOut(out);
    }
    // The expected text is built from generateUrid, so the test relies on it giving here the same
    // urid as during write2. The last object carries the suffix _10000.
    String urid = StoreUtil.generateUrid();
    // The captured output serves as the failure message, so a mismatch shows what was actually
    // printed.
    assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("version of " + urid + "_10000: [[id:" + urid + "_10000]]"));
  }

  @Test
  public void checkUridAcceptsOnlyLetterLedIds() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      StoreUtil.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // \R matches any line break, so the split does not depend on the platform's line separator,
    // and split drops the trailing empty string. Only "a" is accepted. The empty id, a trailing or
    // leading underscore, a digit and a symbol are all refused.
    assertEquals(Arrays.asList("checkUrid '' -> false", "checkUrid 'a' -> true", "checkUrid 'a_' -> false",
        "checkUrid '_a' -> false", "checkUrid '0' -> false", "checkUrid '@' -> false"),
        Arrays.asList(printed.toString("UTF-8").split("\\R")));
  }

  @Test
  public void jscGeneratesAHandlerTheStoreRunsThrough() throws Exception {
    File dir = folder.newFolder("handlers");
    // The class directory or jar that Test was loaded from becomes the compiler's class path, so
    // the generated handler compiles against it.
    String classes = new File(com.daldator.jstore.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getPath();
    // Each -cflag argument carries one compiler argument after the prefix, here -cp with its value
    // and -d with its value. The compiled handler class is expected in dir.
    new jsc().start(new String[] { "-c", "internal", "-cflag-cp", "-cflag" + classes, "-cflag-d", "-cflag" + dir,
        "-d", dir.getPath(), "-s", "com.daldator.jstore.Test" });
    assertTrue(new File(dir, "com/daldator/jstore/Test_HANDLER.class").exists());
    // Parent-first delegation resolves Test to the class the test already uses, so the handler and
    // the objects in the store agree on that class.
    ClassLoader handlers = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());

    String file = new File(folder.getRoot(), "handled.log").getPath();
    new com.daldator.jstore.Test().write(file, new String[0]);
    Store introspected = load(file, null);
    // The store loaded without a loader keeps no handler for Test; the store loaded with the
    // loader registers one.
    assertFalse(introspected.class2handler.containsKey(com.daldator.jstore.Test.class));
    Store handled = load(file, handlers);
    assertTrue(handled.class2handler.containsKey(com.daldator.jstore.Test.class));
    // The same expectations as the plain demo must hold when the store reads through the handler.
    checkWritten(handled);

    com.daldator.jstore.Test object = find(handled, "test1");
    // The copy constructor gives a separate object to change, and update(object, copy) then
    // applies its differences to the stored object.
    com.daldator.jstore.Test copy = new com.daldator.jstore.Test(object);
    copy.setMyCharArray(new char[] { 'x' });
    // A non-ASCII char checks the handler's char encoding.
    copy.setMyChar('\u00e9');
    // The key holds '=' and '|', and the value is the stored object itself, so the map refers back
    // to its owner.
    copy.setMyHashMap(new HashMap<Object, Object>(java.util.Collections.singletonMap("k=|", object)));
    handled.update(object, copy);
    com.daldator.jstore.Test created = new com.daldator.jstore.Test();
    created.setMyString("created through the handler");
    handled.create(created);
    // The store reloads without the handler, so what the handler wrote must also read back through
    // the plain path. The check on 'é' below repeats with the handler.
    Store reread = load(file, null);
    com.daldator.jstore.Test read = find(reread, "test1");
    assertArrayEquals(new char[] { 'x' }, read.getMyCharArray());
    assertEquals('\u00e9', read.getMyChar());
    assertEquals('\u00e9', find(load(file, handlers), "test1").getMyChar());
    // After the reload, the map value must equal the reloaded object itself, so the self-reference
    // resolves inside the new store.
    assertEquals(read, read.getMyHashMap().get("k=|"));
    // An object created through the handler with an unset field must not gain a value for it.
    assertNull("a null field reads back as null", find(reread, "created through the handler").getMyStringBuffer());
  }

  /**
   * The test is stopped after 120000 ms, two minutes, since it runs the JDK's own javac as a
   * separate process.
   */
  @Test(timeout = 120000)
  public void jscReadsAllThatAnOutsideCompilerPrints() throws Exception {
    File dir = folder.newFolder("javac");
    String classes = new File(com.daldator.jstore.Test.class.getProtectionDomain().getCodeSource().getLocation().toURI())
        .getPath();
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true, "UTF-8"));
    try {
      // -J-verbose:class goes to javac's own JVM, which then prints every class it loads and
      // produces a large amount of output.
      new jsc().start(new String[] { "-c", System.getProperty("java.home") + "/bin/javac", "-cflag-J-verbose:class",
          "-cflag-cp", "-cflag" + classes, "-cflag-d", "-cflag" + dir, "-d", dir.getPath(), "-s", "com.daldator.jstore.Test" });
    } finally {
      System.setErr(err);
    }
    // More than 100000 bytes must reach System.err, so jsc is expected to pass the compiler's
    // output through to it.
    assertTrue(printed.size() > 100000);
    assertTrue(new File(dir, "com/daldator/jstore/Test_HANDLER.class").exists());
  }

  @Test
  public void jscRefusesAnUnknownClass() throws Exception {
    File dir = folder.newFolder("none");
    try {
      // The class name is given as a plain argument, without -s.
      new jsc().start(new String[] { "-d", dir.getPath(), "com.daldator.jstore.NoSuchClass" });
      fail("unknown class");
    } catch (Exception e) {
      // The exact message is compared, with its "jsc: " prefix.
      assertEquals("jsc: Cannot find class com.daldator.jstore.NoSuchClass", e.getMessage());
    }
    // A class that cannot be found must leave the output directory empty.
    assertEquals(0, dir.list().length);
  }
}
