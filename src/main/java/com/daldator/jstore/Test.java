/*
 * Command-line exerciser for the store, and also the record type it stores. main reads a mode from
 * args[0] and runs one of write, write2, read, read2 or version against a fixed log file. The
 * write modes delete the file, create records and issue updates built with the copy constructor.
 * The read modes register the "test" tag for Test before calling load. Test carries one field of
 * each primitive, array, string-like, date, class, self-reference and collection type, and
 * getSearchStrings exposes two of them as its searchable text.
 */
package com.daldator.jstore;

import com.daldator.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

public class Test extends BasicStorable implements Searchable {

  public static final String REVISION = "$Revision: 27753 $";
  
  /**
   * All of read()'s output goes through this logger at debug level.
   */
  private static final Logger logger = Logger.getLogger(Test.class);

  /**
   * args[0] selects the mode and must exist. An unrecognised mode falls through every branch and
   * does nothing. write2, read2 and version share test2.log while write and read share test.log,
   * so a read mode only sees data from its matching write mode.
   */
  public static void main(String[] args) throws Exception {
    // Console logging is set up only when the logger has no appender yet, so an existing log4j
    // configuration is left as it is.
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }
    
    // This instance is only used to call the mode methods and is never itself stored.
    Test test = new Test();
    if (args[0].equals("write2")) {
      test.write2("test2.log", args);
    } else if (args[0].equals("write")) {
      test.write("test.log", args);
    } else if (args[0].equals("read")) {
      test.read("test.log", args);
    } else if (args[0].equals("read2")) {
      test.read2("test2.log", args);
    } else if (args[0].equals("version")) {
      test.version("test2.log", args);
    }
  }

  /**
   * Only loads the file, registering the "test" tag for Test beforehand as every mode here does.
   * Nothing is read back afterwards.
   */
  public void read2(String file, String[] args) throws Exception {
    Store store = new Store(file, true);
    store.addClassTag("test", Test.class);
    store.load();
  }

  public void version(String file, String[] args) throws Exception {
    Store store = new Store(file, true);
    store.addClassTag("test", Test.class);
    System.out.println("Load the store");
    store.load();
    System.out.println("Get version");
    // The key is a fresh value from StoreUtil.generateUrid() with the literal suffix "_10000"
    // appended, and its version list is printed as returned.
    String urid = StoreUtil.generateUrid() + "_10000";
    System.out.println("version of " + urid + ": " + store.getVersionList(urid));
  }

  public void read(String file, String[] args) throws Exception {
    Store store = new Store(file, true);
    FTSearchEngine engine = new FTSearchEngine(store);
    store.addClassTag("test", Test.class);
    store.load();

    // Every object the store iterates over is cast to Test, so a store holding any other class
    // would throw ClassCastException here.
    Iterator it = store.iterator();
    while(it.hasNext()) {
      Test test = (Test) it.next();
      logger.debug(test.toLongString());
    }

    // In the data write() produces, only test22's myString, "My String updated", contains this
    // word.
    String[] searchStrings = new String[]{"updated"};
    logger.debug("Search for regexps '" + Util.join(searchStrings, "', '") + "'. ResultSet: ");
    
    // A null class and a null second argument are passed, and the result is cast to TreeSet, so
    // the engine must return that type here.
    TreeSet ts = (TreeSet) engine.searchRegexp((Class)null, (String) null, searchStrings, false, true, true);
    it = ts.iterator();
    while (it.hasNext()) {
      Test test = (Test)it.next();
      // Logging the hit uses toString, so only its id appears on this line.
      logger.debug(test);
      // These are the two fields getSearchStrings offers, so this line shows the text each hit
      // could have matched in.
      logger.debug("\t-> " + test.getMyString() + ", " + test.getMyStringBuffer());
    }

    logger.debug("*** Load Report *********************************************************");
    // The report covers the load that just ran: elapsed milliseconds, the create, update, delete
    // and op counts, then each non-empty error list.
    LoadReport report = store.getLoadReport();
    logger.debug("duration: " + report.getDuration() + " ms");
    logger.debug("");
    logger.debug("create count: " + report.getCreateCount());
    logger.debug("update count: " + report.getUpdateCount());
    logger.debug("delete count: " + report.getDeleteCount());
    logger.debug("op count: " + report.getOpCount());
    logger.debug("");
    logger.debug("error count: " + report.getErrorCount());
    
    // Each of the five error lists is printed only when non-empty, one entry per line prefixed by
    // that entry's line number; the blocks differ only in which list they read.
    if (!report.getClassErrorList().isEmpty()) {
      logger.debug("class error:");
      it = report.getClassErrorList().iterator();
      while (it.hasNext()) {
        LogEntry entry = (LogEntry)it.next();
        logger.debug("\tline " + entry.getLineNumber() + ": " + entry + "\n");
      }
    }
      
    if (!report.getCreateErrorList().isEmpty()) {
      logger.debug("create error:");
      it = report.getCreateErrorList().iterator();
      while (it.hasNext()) {
        LogEntry entry = (LogEntry)it.next();
        logger.debug("\tline " + entry.getLineNumber() + ": " + entry + "\n");
      }
    }

    if (!report.getMutationErrorList().isEmpty()) {
      logger.debug("mutation error:");
      it = report.getMutationErrorList().iterator();
      while (it.hasNext()) {
        LogEntry entry = (LogEntry)it.next();
        logger.debug("\tline " + entry.getLineNumber() + ": " + entry + "\n");
      }
    }

    if (!report.getStampErrorList().isEmpty()) {
      logger.debug("stamp error:");
      it = report.getStampErrorList().iterator();
      while (it.hasNext()) {
        LogEntry entry = (LogEntry)it.next();
        logger.debug("\tline " + entry.getLineNumber() + ": " + entry + "\n");
      }
    }

    if (!report.getJavaErrorList().isEmpty()) {
      logger.debug("java error:");
      it = report.getJavaErrorList().iterator();
      while (it.hasNext()) {
        LogEntry entry = (LogEntry)it.next();
        logger.debug("\tline " + entry.getLineNumber() + ": " + entry + "\n");
      }
    }
  }

  /**
   * Deletes any existing file first so the run starts from an empty file, then creates 10000
   * records whose myString runs from "test0" to "test9999".
   */
  public void write2(String file, String[] args) throws Exception {
    File logFile = new File(file);
    if (logFile.exists()) {
      logFile.delete();
    }
    Store store = new Store(file, true);
    store.addClassTag("test", Test.class);
    for (int i = 0; i < 10000; i++) {
      Test test = new Test();
      test.setMyString("test" + i);
      store.create(test);
    }
  }
  
  /**
   * Builds a small object graph: three plain records, one record filling every field type, then
   * updates that add references between them, including two cycles.
   */
  public void write(String file, String[] args) throws Exception {
    File logFile = new File(file);
    if (logFile.exists()) {
      logFile.delete();
    }
    Store store = new Store(file, true);
    store.addClassTag("test", Test.class);
    // test0 to test2 are created first, so they are already in the store before test refers to
    // them through myTestArray, myTest and the collections.
    Test test0 = new Test();
    test0.setMyString("test0");
    store.create(test0);
    
    Test test1 = new Test();
    test1.setMyString("test1");
    store.create(test1);
    
    Test test2 = new Test();
    test2.setMyString("test2");
    store.create(test2);

    Test test = new Test();
    // Each primitive gets a value different from its field default (10 against 20, 'A' against
    // 'B', true against false, 3.14 against 0.5), so read output shows whether the stored value
    // was restored.
    test.setMyBoolean(true);
    test.setMyByte((byte) 10);
    test.setMyChar('A');
    test.setMyDouble(3.14);
    test.setMyFloat((float) 3.14);
    test.setMyInt(10);
    test.setMyLong(10);
    test.setMyShort((short) 10);
    
    test.setMyBooleanArray(new boolean[]{true, false, true});
    test.setMyByteArray(new byte[]{(byte)1, (byte)2, (byte)3, (byte)5, (byte)7, (byte)11});
    test.setMyCharArray(new char[]{'a', 'b', 'c'});
    test.setMyDoubleArray(new double[]{3.14, 6.28});
    test.setMyFloatArray(new float[]{(float) 3.14, (float) 6.28});
    test.setMyIntArray(new int[]{1, 2, 3, 5, 7, 11});
    test.setMyLongArray(new long[]{1, 2, 3, 5, 7, 11});
    test.setMyShortArray(new short[]{(short) 1, (short) 2, (short) 3, (short) 5, (short) 7, (short) 11});
    // String values, property keys and map keys and values include the '|', '=' and '%'
    // characters, and the StringBuffer carries accented letters, so read output shows whether
    // these come back unchanged.
    test.setMyStringArray(new String[]{"foo", "bar", "A string with '|' and '%'"});
    test.setMyTestArray(new Test[]{test0, test1});
    test.setMyString("Foo");
    test.setMyStringBuffer(new StringBuffer("Contains 'node' word and accents:  \u00E9l\u00E8ves m\u00EAme \u00EEle t\u00F4t o\u00F9 \u00E7a"));    
    // The three dates are one millisecond apart (ending 001, 002 and 003), so each can be told
    // apart in output.
    test.setMyDate(new Date(1000000000001L));
    test.setMyClass(this.getClass());
    
    Properties properties = new Properties();
    properties.put("un", "one");
    properties.put("deux", "two");
    properties.put("trois avec '|' '=' and '%'", "three with '|' '=' and '%'");
    test.setMyProperties(properties);
    test.setMyTest(test0);

    // The list mixes an Integer, a String, a Date and a stored record. The LinkedList, Vector and
    // HashSet are built from it and the Hashtable from the HashMap, so the same four values appear
    // in each collection type.
    ArrayList<Object> list = new ArrayList<Object>();
    list.add(new Integer(1));
    list.add("A String with '|' and '%'");
    list.add(new Date(1000000000002L));
    list.add(test0);
    
    LinkedList<Object> linkedList = new LinkedList<Object>(list);
    Vector<Object> vector = new Vector<Object>(list);
    HashSet<Object> hashSet = new HashSet<Object>(list);
    // The TreeSet and TreeMap stay null, so those two fields are unset on the record passed to
    // create.
    TreeSet<Object> treeSet = null;
    
    HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
    hashMap.put("an Integer", new Integer(1));
    hashMap.put("a key string with '|' '=' and '%'", "value with '|' '=' and '%'");
    hashMap.put("a date", new Date(1000000000003L));
    hashMap.put("a storable", test0);
    
    Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>(hashMap);
    TreeMap<Object, Object> treeMap = null;
    
    test.setMyArrayList(list);
    test.setMyLinkedList(linkedList);
    test.setMyVector(vector);
    test.setMyHashSet(hashSet);
    test.setMyTreeSet(treeSet);
    test.setMyHashMap(hashMap);
    test.setMyHashtable(hashtable);
    test.setMyTreeMap(treeMap);
    
    store.create(test);

    // An update takes the old record and a new one made by the copy constructor. The copy shares
    // every array, collection and StringBuffer with the old record, so only the fields set
    // afterwards differ. Here test2's new version points at test.
    Test test3 = new Test(test2);
    test3.setMyTest(test);
    store.update(test2, test3);
    
    // test22 changes myString, extends the array with test2, reverses the list and its HashSet,
    // and adds test2 to a copied map. Because test2's new version points at test, this closes the
    // cycle test -> test2 -> test.
    Test test22 = new Test(test);
    test22.setMyString("My String updated");
    test22.setMyTestArray(new Test[]{test0, test1, test2});
    ArrayList<Object> reverse = new ArrayList<Object>(list);
    Collections.reverse(reverse);
    test22.setMyArrayList(reverse);
    test22.setMyHashSet(new HashSet<Object>(reverse));
    
    // The map is copied before the new entry is added, so the hashMap still held by the old record
    // keeps its four entries.
    HashMap<Object, Object> hashMapUpdated = new HashMap<Object, Object>(hashMap);
    hashMapUpdated.put("a cycling storable", test2);
    test22.setMyHashMap(hashMapUpdated);
    store.update(test, test22);
    
    // testA and testB end up referring to each other: testB is created pointing at testA, then
    // testA is updated to point at testB.
    Test testA = new Test();
    testA.setMyString("nodeA");
    store.create(testA);
    
    Test testB = new Test();
    testB.setMyString("nodeB");
    testB.setMyTest(testA);
    store.create(testB);
    
    Test testA2 = new Test(testA);
    testA2.setMyTest(testB);
    store.update(testA, testA2);
  }

  /**
   * A Test built with the no-argument constructor and never given values still carries 20, 'B',
   * 0.5 and false.
   */
  boolean myBoolean = false;
  byte myByte = 20;
  char myChar = 'B';
  double myDouble = 0.5;
  float myFloat = (float) 0.5;
  int myInt = 20;
  long myLong = 20;
  short myShort = 20;
  /**
   * Array, object and collection fields start null. toLongString prints nothing after the label
   * for a null primitive array.
   */
  boolean[] myBooleanArray;
  byte[] myByteArray;
  char[] myCharArray;
  double[] myDoubleArray;
  float[] myFloatArray;
  int[] myIntArray;
  long[] myLongArray;
  short[] myShortArray;
  String[] myStringArray;
  Test[] myTestArray;
  
  String myString;
  StringBuffer myStringBuffer;
  Date myDate;
  Class<?> myClass;
  /**
   * myTest, myTestArray and the collections can hold other Test records, and write() makes these
   * references cyclic.
   */
  Test myTest;
  
  LinkedList<Object> myLinkedList;
  ArrayList<Object> myArrayList;
  Vector<Object> myVector;
  Properties myProperties;
  HashSet<Object> myHashSet;
  TreeSet<Object> myTreeSet;  
  HashMap<Object, Object> myHashMap;
  Hashtable<Object, Object> myHashtable;
  TreeMap<Object, Object> myTreeMap;
  
  public Test() {
    super();
  }
  
  /**
   * Shallow copy: primitives are copied by value, but arrays, the StringBuffer, Date, Properties
   * and every collection are shared with the source, so editing one in place changes both records.
   * write() avoids this by replacing such fields with new objects rather than editing them.
   */
  public Test(Test test) {
    super(test);
    myBoolean = test.myBoolean;
    myByte = test.myByte;
    myChar = test.myChar;
    myDouble = test.myDouble;
    myFloat = test.myFloat;
    myInt = test.myInt;
    myLong = test.myLong;
    myShort = test.myShort;
    myBooleanArray = test.myBooleanArray;
    myByteArray = test.myByteArray;
    myCharArray = test.myCharArray;
    myDoubleArray = test.myDoubleArray;
    myIntArray = test.myIntArray;
    myFloatArray = test.myFloatArray;
    myLongArray = test.myLongArray;
    myShortArray = test.myShortArray;
    myStringArray = test.myStringArray;
    myTestArray = test.myTestArray;
    myString = test.myString;
    myStringBuffer = test.myStringBuffer;
    myDate = test.myDate;
    myClass = test.myClass;
    myProperties = test.myProperties;
    myTest = test.myTest;
    myLinkedList = test.myLinkedList;
    myArrayList = test.myArrayList;
    myVector = test.myVector;
    myHashSet = test.myHashSet;
    myTreeSet = test.myTreeSet;
    myHashMap = test.myHashMap;
    myHashtable = test.myHashtable;
    myTreeMap = test.myTreeMap;
  }
  
  @Override
  public String[] getSearchStrings() {
    // Always returns two entries, myString and the StringBuffer's text, and either is null when
    // unset. These are the strings this record offers for searching.
    return new String[] { 
      myString,
      myStringBuffer == null ? null : myStringBuffer.toString()
    };
  }
  
  // ------- toString ------------------------------------------------
  
  @Override
  public String toString() {
    // Only the id is printed, so when toLongString or a collection prints a referenced Test it
    // shows [id:n] and does not recurse into the cycles write() builds.
    return "[id:" + id + "]";
  }

  /**
   * Multi-line dump of every field between dashed lines. Referenced records appear through
   * toString, as ids only.
   */
  public String toLongString() {
    StringBuffer buff = new StringBuffer();
    buff.append("--------------------------------------------\n"); 
    buff.append("id: " + id + "\n");
    buff.append("myBoolean: " + getMyBoolean() + "\n");
    buff.append("myByte: " + getMyByte() + "\n");
    buff.append("myChar: " + getMyChar() + "\n");
    buff.append("myDouble: " + getMyDouble() + "\n");
    buff.append("myFloat: " + getMyFloat() + "\n");
    buff.append("myInt: " + getMyInt() + "\n");
    buff.append("myLong: " + getMyLong() + "\n");
    buff.append("myShort: " + getMyShort() + "\n");

    buff.append("myBooleanArray: ");
    // The null check sits in the loop condition, so a null array prints the label followed by
    // nothing. Values are comma-separated, so {true, false, true} gives "true,false,true".
    for (int i = 0; getMyBooleanArray() != null && i < getMyBooleanArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyBooleanArray()[i]);
    }
    buff.append("\n");

    buff.append("myByteArray: ");
    for (int i = 0; getMyByteArray() != null && i < getMyByteArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyByteArray()[i]);
    }
    buff.append("\n");
    
    buff.append("myCharArray: ");
    for (int i = 0; getMyCharArray() != null && i < getMyCharArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyCharArray()[i]);
    }
    buff.append("\n");
    
    // Float is printed before double, the reverse of the field order.
    buff.append("myFloatArray: ");
    for (int i = 0; getMyFloatArray() != null && i < getMyFloatArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyFloatArray()[i]);
    }
    buff.append("\n");
    
    buff.append("myDoubleArray: ");
    for (int i = 0; getMyDoubleArray() != null && i < getMyDoubleArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyDoubleArray()[i]);
    }
    buff.append("\n");
    
    buff.append("myIntArray: ");
    for (int i = 0; getMyIntArray() != null && i < getMyIntArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyIntArray()[i]);
    }
    buff.append("\n");
    
    buff.append("myLongArray: ");
    for (int i = 0; getMyLongArray() != null && i < getMyLongArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyLongArray()[i]);
    }
    buff.append("\n");
    
    buff.append("myShortArray: ");
    for (int i = 0; getMyShortArray() != null && i < getMyShortArray().length; i++) {
      if (i != 0) { buff.append(","); }
      buff.append(getMyShortArray()[i]);
    }
    buff.append("\n");
    
    // String and Test arrays go through Util.join with ", " instead of the comma loop used above.
    buff.append("myStringArray: " + com.daldator.util.Util.join(getMyStringArray(), ", ") + "\n");
    buff.append("myTestArray: " + com.daldator.util.Util.join(getMyTestArray(), ", ") + "\n");

    buff.append("myString: " + getMyString() + "\n");
    buff.append("myStringBuffer: " + getMyStringBuffer() + "\n");
    buff.append("myDate: " + getMyDate() + "\n");
    buff.append("myClass: " + getMyClass() + "\n");
    
    // Properties and the collections print with their own toString, and any Test element inside
    // them shows as [id:n].
    buff.append("myProperties: " + getMyProperties() + "\n");
    buff.append("myTest: " + getMyTest() + "\n");
    
    buff.append("myArrayList: " + getMyArrayList() + "\n");
    buff.append("myLinkedList: " + getMyLinkedList() + "\n");
    buff.append("myVector: " + getMyVector() + "\n");
    buff.append("myHashSet: " + getMyHashSet() + "\n");
    buff.append("myTreeSet: " + getMyTreeSet() + "\n");
    buff.append("myHashMap: " + getMyHashMap() + "\n");
    buff.append("myHashtable: " + getMyHashtable() + "\n");
    buff.append("myTreeMap: " + getMyTreeMap() + "\n");
    
    buff.append("--------------------------------------------\n");
    
    return buff.toString();
  }
  
  public boolean getMyBoolean() {
    return myBoolean;
  }
  
  public void setMyBoolean(boolean myBoolean) {
    this.myBoolean = myBoolean;
  }
  
  public byte getMyByte() {
    return myByte;
  }
  
  public void setMyByte(byte myByte) {
    this.myByte = myByte;
  }
  
  public char getMyChar() {
    return myChar;
  }
  
  public void setMyChar(char myChar) {
    this.myChar = myChar;
  }

  public double getMyDouble() {
    return myDouble;
  }
  
  public void setMyDouble(double myDouble) {
    this.myDouble = myDouble;
  }

  public float getMyFloat() {
    return myFloat;
  }

  public void setMyFloat(float myFloat) {
    this.myFloat = myFloat;
  }
  
  public int getMyInt() {
    return myInt;
  }
  
  public void setMyInt(int myInt) {
    this.myInt = myInt;
  }
  
  public long getMyLong() {
    return myLong;
  }
  
  public void setMyLong(long myLong) {
    this.myLong = myLong;
  }
  
  public short getMyShort() {
    return myShort;
  }
  
  public void setMyShort(short myShort) {
    this.myShort = myShort;
  }
  
  /**
   * Array and object setters store the given reference, and getters return it, without copying.
   */
  public boolean[] getMyBooleanArray() {
    return myBooleanArray;
  }
  
  public void setMyBooleanArray(boolean[] myBooleanArray) {
    this.myBooleanArray = myBooleanArray;
  }
  
  public byte[] getMyByteArray() {
    return myByteArray;
  }
  
  public void setMyByteArray(byte[] myByteArray) {
    this.myByteArray = myByteArray;
  }
  
  public char[] getMyCharArray() {
    return myCharArray;
  }
  
  public void setMyCharArray(char[] myCharArray) {
    this.myCharArray = myCharArray;
  }
  
  public double[] getMyDoubleArray() {
    return myDoubleArray;
  }
  
  public void setMyDoubleArray(double[] myDoubleArray) {
    this.myDoubleArray = myDoubleArray;
  }
  
  public float[] getMyFloatArray() {
    return myFloatArray;
  }
  
  public void setMyFloatArray(float[] myFloatArray) {
    this.myFloatArray = myFloatArray;
  }
  
  public int[] getMyIntArray() {
    return myIntArray;
  }
  
  public void setMyIntArray(int[] myIntArray) {
    this.myIntArray = myIntArray;
  }
  
  public long[] getMyLongArray() {
    return myLongArray;
  }
  
  public void setMyLongArray(long[] myLongArray) {
    this.myLongArray = myLongArray;
  }
  
  public short[] getMyShortArray() {
    return myShortArray;
  }
  
  public void setMyShortArray(short[] myShortArray) {
    this.myShortArray = myShortArray;
  }
  
  public String[] getMyStringArray() {
    return myStringArray;
  }
  
  public void setMyStringArray(String[] myStringArray) {
    this.myStringArray = myStringArray;
  }
  
  public Test[] getMyTestArray() {
    return myTestArray;
  }
  
  public void setMyTestArray(Test[] myTestArray) {
    this.myTestArray = myTestArray;
  }
  
  public String getMyString() {
    return myString;
  }
  
  public void setMyString(String myString) {
    this.myString = myString;
  }
  
  public StringBuffer getMyStringBuffer() {
    return myStringBuffer;
  }
  
  public void setMyStringBuffer(StringBuffer myStringBuffer) {
    this.myStringBuffer = myStringBuffer;
  }
  
  public Date getMyDate() {
    return myDate;
  }
  
  public void setMyDate(Date myDate) {
    this.myDate = myDate;
  }
  
  public Class<?> getMyClass() {
    return myClass;
  }
  
  public void setMyClass(Class<?> myClass) {
    this.myClass = myClass;
  }
  
  public Properties getMyProperties() {
    return myProperties;
  }
  
  public void setMyProperties(Properties myProperties) {
    this.myProperties = myProperties;
  }

  public Test getMyTest() {
    return myTest;
  }
  
  /**
   * Accepts any Test, including one that points back at this record, as write() does with testA
   * and testB.
   */
  public void setMyTest(Test myTest) {
    this.myTest = myTest;
  }
  
  public LinkedList<Object> getMyLinkedList() {
    return myLinkedList;
  }
  
  public void setMyLinkedList(LinkedList<Object> myLinkedList) {
    this.myLinkedList = myLinkedList;
  }
  
  public ArrayList<Object> getMyArrayList() {
    return myArrayList;
  }

  public void setMyArrayList(ArrayList<Object> myArrayList) {
    this.myArrayList = myArrayList;
  }
  
  public Vector<Object> getMyVector() {
    return myVector;
  }
  
  public void setMyVector(Vector<Object> myVector) {
    this.myVector = myVector;
  }
  
  public HashSet<Object> getMyHashSet() {
    return myHashSet;
  }
  
  public void setMyHashSet(HashSet<Object> myHashSet) {
    this.myHashSet = myHashSet;
  }
  
  public TreeSet<Object> getMyTreeSet() {
    return myTreeSet;
  }
  
  public void setMyTreeSet(TreeSet<Object> myTreeSet) {
    this.myTreeSet = myTreeSet;
  }
  
  public HashMap<Object, Object> getMyHashMap() {
    return myHashMap;
  }
  
  public void setMyHashMap(HashMap<Object, Object> myHashMap) {
    this.myHashMap = myHashMap;
  }
  
  public Hashtable<Object, Object> getMyHashtable() {
    return myHashtable;
  }

  public void setMyHashtable(Hashtable<Object, Object> myHashtable) {
    this.myHashtable = myHashtable;
  }
  
  public TreeMap<Object, Object> getMyTreeMap() {
    return myTreeMap;
  }

  /**
   * A null TreeMap is accepted; write() passes null here.
   */
  public void setMyTreeMap(TreeMap<Object, Object> myTreeMap) {
    this.myTreeMap = myTreeMap;
  }
  
}
