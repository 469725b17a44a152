/*
 * Converts values to and from the string form that the store package persists, and builds and
 * checks urids taken from host names. encodeObject picks one type-specific encoder from the
 * runtime type of a value. decodeObject picks the matching decoder from a target Class that the
 * caller supplies, because scalar encodings carry no type marker. The first character marks the
 * shape: '@' for arrays, '*' for collections and '%' for maps and Properties, with '|' between
 * elements; isArray, isCollection and isMap test these prefixes. Elements inside collections and
 * maps carry their class name, which is loaded through Store.loadClass, while storables are
 * written as ids and looked up through Store.getStorable. When an entry fails to decode inside a
 * collection, map or Properties, it is logged through the shared logger with an optional
 * DecodeContext location and skipped.
 */
package com.daldator.jstore;

import com.daldator.util.ReflectUtil;
import com.daldator.util.Util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Utility methods used by the store package.
 */
public class StoreUtil implements StoreConstants {

  public static final String REVISION = "$Revision: 71452 $";

  /**
   * Shared by the logging helpers below and by decodeClass.
   */
  private static final Logger logger = Logger.getLogger(StoreUtil.class);

  /**
   * Generates an urid from the host's name.
   * 
   * @return the urid of the host, or <code>"localhost"</code> if the host name cannot be resolved.
   */
  public static String generateUrid() {
    // Underscores in the host name become hyphens before Util.buildID is called. When the built id
    // does not start with a letter, "urid" is prepended, so an id such as "9x" becomes "urid9x".
    // Only UnknownHostException is caught, and it gives the fixed value "localhost".
    try {
      String hostName = InetAddress.getLocalHost().getHostName().replace('_', '-');
      String urid = Util.buildID(hostName);
      if (!Character.isLetter(urid.charAt(0))) {
        urid = "urid" + urid;
      }
      return urid;
    } catch (UnknownHostException e) {
      return "localhost";
    }
  }

  /**
   * Checks whether the given urid is valid.
   * 
   * @param urid the urid to check
   * @return <code>true</code> if the given urid is valid; <code>false</code> otherwise.
   */
  public static boolean checkUrid(String urid) {
    // The checks run cheapest first: empty input, then a first character that is not a letter,
    // then the id must come back unchanged from Util.buildID, and last, building a Stamp from it
    // must not throw a RuntimeException. Any failure returns false.
    if (Util.isEmpty(urid)) {
      return false;
    }
    if (!Character.isLetter(urid.charAt(0))) {
      return false;
    }
    if (!urid.equals(Util.buildID(urid))) {
      return false;
    }
    try {
      new Stamp(urid);
    } catch (RuntimeException e) {
      return false;
    }
    return true;
  }

  /**
   * Prints the checkUrid result for each sample. "", "_a", "0" and "@" are rejected before buildID
   * is reached, by the empty rule or the first-letter rule.
   */
  public static void main(String[] args) {
    String[] urids = {
        "",
        "a",
        "a_",
        "_a",
        "0",
        "@"
    };
    for (int i = 0; i < urids.length; i++) {
      System.out.println("checkUrid '" + urids[i] + "' -> " + checkUrid(urids[i]));
    }
  }

  /**
   * Returns the name of a field getter method.
   * 
   * @param field the field to consider
   * @return the name of the field getter method
   * 
   * @see ReflectUtil#getGetterMethodName(Field)
   */
  public static String getGetterMethodName(Field field) {
    // This accessor and the next four only delegate to ReflectUtil, so missing fields and access
    // errors are handled however ReflectUtil handles them.
    return ReflectUtil.getGetterMethodName(field);
  }

  /**
   * Returns the name of a field setter method.
   * 
   * @param field the field to consider
   * @return the name of the field setter method
   * 
   * @see ReflectUtil#getSetterMethodName(Field)
   */
  public static String getSetterMethodName(Field field) {
    return ReflectUtil.getSetterMethodName(field);
  }

  /**
   * Returns a {@link Field} object representing the specified field in the given class.
   * 
   * @param clazz the class in which the lookup is performed
   * @param fieldName the name of the field
   * @return the matching field
   * 
   * @see ReflectUtil#getField(Class, String)
   */
  public static Field getField(Class<?> clazz, String fieldName) {
    return ReflectUtil.getField(clazz, fieldName);
  }

  /**
   * Returns the value of the specified field in the given object.
   * 
   * @param instance the object in which the lookup is performed
   * @param field the field to access
   * @return the value of the specified field
   * 
   * @see ReflectUtil#getFieldValue(Object, Field)
   */
  public static Object getFieldValue(Object instance, Field field) {
    return ReflectUtil.getFieldValue(instance, field);
  }

  /**
   * Assigns the specified value to the field represented by the field in the given storable.
   * 
   * @param storable the storable in which the field lookup is performed
   * @param field the field to access
   * @param value the new value for the specified field
   * 
   * @see ReflectUtil#setFieldValue(Object, Field, Object)
   */
  public static void setFieldValue(Storable storable, Field field, Object value) {
    ReflectUtil.setFieldValue(storable, field, value);
  }

  /**
   * Encodes the given object.
   * 
   * This method supports the following objects: primitive wrapper objects, enums, arrays,
   * collections, maps, Properties, dates, classes and storables. For unsupported object
   * <code>null</code> is returned.
   * 
   * <ul>
   * <li>String, StringBuffer, Boolean, Byte, Double, Integer, Long, Short, Float and enums are
   * encoded as String.
   * <li>Array objects are encoded as Strings starting with <code>@</code> and vertical bars '|'
   * between each element (e.g. <i>encodeIntArray(int[] intArray)</i> and
   * <i>decodeIntArray(String encodedIntArray)</i>).
   * <li>Storable objects are encoded as Strings corresponding to their ids (e.g.
   * <i>encodeStorable(Storable storable, Store store)</i> and
   * <i>decodeStorable(String encodedStorable, Store store)</i>).
   * <li>Collection objects (e.g. <i>ArrayList</i>) are encoded as Strings starting with
   * <code>*</code> and vertical bars '|' between each element. Each element is prefixed by the
   * full name of its class and the character '/'.
   * <li>Properties objects (i.e. <i>java.util.Properties</i>) are encoded as Strings starting with
   * <code>%</code> and vertical bars '|' between each element. Key and value are separated by
   * '=' (e.g. <i>encodeProperties(Properties properties)</i> and
   * <i>decodeProperties(String encodedProperties, DecodeContext context)</i>).
   * </ul>
   * 
   * @param obj the object to encode
   * @param store the associated store (note that the object doesn't need to be in the store)
   * @return the value of the <code>obj</code> encoded as a string, or <code>null</code> if the
   *         object is not supported
   * 
   * @see #decodeObject(Class, String, Store, DecodeContext)
   */
  public static String encodeObject(Object obj, Store store) {

    // A null value encodes to null, the same result as an unsupported type, so callers cannot tell
    // the two apart from the return value.
    if (obj == null) {
      return null;
    }

    // The order of the instanceof tests matters. Properties is tested before the map cases because
    // it is a Hashtable and would otherwise go to the generic map encoder. LinkedHashMap is tested
    // before HashMap because it is a subclass of HashMap.
    try {

      // String, StringBuffer, Boolean, Byte, Double, Integer, Long, Short, Float, Enum
      if (obj instanceof String || obj instanceof StringBuffer || obj instanceof Boolean || obj instanceof Byte
          || obj instanceof Double || obj instanceof Integer || obj instanceof Long
          || obj instanceof Short || obj instanceof Float || obj instanceof Enum<?>) {
        // Scalars carry no type marker. For an enum, toString() is written and decodeObject reads
        // it back with Enum.valueOf, so the round trip works only while toString returns the
        // constant name.
        return obj.toString();

        // Characters are encoded as their numeric code
      } else if (obj instanceof Character) {
        // A Character is written as its numeric code, so 'A' becomes "65"; decodeObject parses it
        // back with Integer.parseInt.
        return String.valueOf((int) (Character) obj);
      }

      // Primitive arrays
      if (obj instanceof boolean[]) {
        // Each primitive array type needs its own test, since none of them is an Object[].
        return encodeBooleanArray((boolean[]) obj);
      }
      if (obj instanceof byte[]) {
        return encodeByteArray((byte[]) obj);
      }
      if (obj instanceof char[]) {
        return encodeCharArray((char[]) obj);
      }
      if (obj instanceof double[]) {
        return encodeDoubleArray((double[]) obj);
      }
      if (obj instanceof float[]) {
        return encodeFloatArray((float[]) obj);
      }
      if (obj instanceof int[]) {
        return encodeIntArray((int[]) obj);
      }
      if (obj instanceof long[]) {
        return encodeLongArray((long[]) obj);
      }
      if (obj instanceof short[]) {
        return encodeShortArray((short[]) obj);
      }

      // Object arrays
      if (obj instanceof Object[]) {
        // Object arrays, including arrays of wrappers or strings, encode each element recursively
        // through encodeObject.
        return encodeObjectArray((Object[]) obj, store);
      }

      // Storable
      if (obj instanceof Storable) {
        // A storable is written by id only; its contents are not encoded here.
        return encodeStorable((Storable) obj, store);
      }

      // Date
      if (obj instanceof Date) {
        return encodeDate((Date) obj);
      }

      // Class
      if (obj instanceof Class<?>) {
        return encodeClass((Class<?>) obj);
      }

      // Properties
      if (obj instanceof Properties) {
        return encodeProperties((Properties) obj);
      }

      // Collections
      if (obj instanceof ArrayList<?>) {
        // Only these collection and map families and their subclasses are supported. Any other
        // Collection or Map implementation falls through to the final null.
        return encodeArrayList((ArrayList<?>) obj, store);
      }
      if (obj instanceof LinkedList<?>) {
        return encodeLinkedList((LinkedList<?>) obj, store);
      }
      if (obj instanceof Vector<?>) {
        return encodeVector((Vector<?>) obj, store);
      }
      if (obj instanceof HashSet<?>) {
        return encodeHashSet((HashSet<?>) obj, store);
      }
      if (obj instanceof TreeSet<?>) {
        return encodeTreeSet((TreeSet<?>) obj, store);
      }

      // Maps
      if (obj instanceof LinkedHashMap<?, ?>) {
        return encodeLinkedHashMap((LinkedHashMap<?, ?>) obj, store);
      }
      if (obj instanceof HashMap<?, ?>) {
        return encodeHashMap((HashMap<?, ?>) obj, store);
      }
      if (obj instanceof Hashtable<?, ?>) {
        return encodeHashtable((Hashtable<?, ?>) obj, store);
      }
      if (obj instanceof TreeMap<?, ?>) {
        return encodeTreeMap((TreeMap<?, ?>) obj, store);
      }
    } catch (Throwable e) {
      // Any Throwable from a nested encoder is logged without a decode context and becomes null
      // instead of propagating.
      warn("An exception occured while encoding object of class " + obj.getClass(), e);
      return null;
    }
    return null;
  }

  /**
   * Decodes the given string to an instance of the given class, and optionally a debugging context.
   * 
   * @see StoreUtil#encodeObject(Object, Store)
   * 
   * @param clazz the class of the object to return
   * @param encodedObject the encoded object 
   * @param store the associated store
   * @param context the debugging context (optional)
   * 
   * @return the decoded object, or <code>null</code> if the class is not supported.
   * 
   */
  public static Object decodeObject(Class<?> clazz, String encodedObject, Store store, DecodeContext context) {

    // A non-array value given in array form (@|value|...) keeps its first element only
    if (!clazz.isArray() && encodedObject.startsWith("@|")) {
      // For example, "@|5|6" decoded as Integer keeps "5". When the split yields no tokens, the
      // value becomes the empty string.
      String[] toks = Util.split(encodedObject.substring(2), '|', null);
      if (toks.length > 0) {
        encodedObject = toks[0];
      } else {
        encodedObject = "";
      }
    }
    
    // String, StringBuffer, Boolean, Byte, Double, Int or Long
    if (clazz.equals(String.class)) {
      // Strings are returned untouched, so "" and null stay as given; they never reach the
      // emptiness check further down.
      return encodedObject;
    }
    if (clazz.equals(StringBuffer.class)) {
      if (encodedObject == null) {
        return null;
      } else {
        return new StringBuffer(encodedObject);
      }
    }
    // Primitive and wrapper targets are parsed before the emptiness check. An empty string gives
    // false for booleans, while the numeric constructors and Integer.parseInt throw
    // NumberFormatException, which propagates to the caller.
    if (clazz.isPrimitive()) {
      if (clazz.equals(boolean.class)) {
        return Boolean.valueOf(encodedObject);
      } else if (clazz.equals(byte.class)) {
        return new Byte(encodedObject);
      } else if (clazz.equals(char.class)) {
        // A char is stored as a decimal code, so "97" yields 'a'.
        return new Character((char) Integer.parseInt(encodedObject));
      } else if (clazz.equals(double.class)) {
        return new Double(encodedObject);
      } else if (clazz.equals(int.class)) {
        return new Integer(encodedObject);
      } else if (clazz.equals(long.class)) {
        return new Long(encodedObject);
      } else if (clazz.equals(float.class)) {
        return new Float(encodedObject);
      } else if (clazz.equals(short.class)) {
        return new Short(encodedObject);
      }
    }
    if (clazz.equals(Boolean.class)) {
      return Boolean.valueOf(encodedObject);
    } else if (clazz.equals(Byte.class)) {
      return new Byte(encodedObject);
    } else if (clazz.equals(Character.class)) {
      return new Character((char) Integer.parseInt(encodedObject));
    } else if (clazz.equals(Double.class)) {
      return new Double(encodedObject);
    } else if (clazz.equals(Integer.class)) {
      return new Integer(encodedObject);
    } else if (clazz.equals(Long.class)) {
      return new Long(encodedObject);
    } else if (clazz.equals(Float.class)) {
      return new Float(encodedObject);
    } else if (clazz.equals(Short.class)) {
      return new Short(encodedObject);
    } else if (clazz.isEnum()) {
      // The raw Class cast lets Enum.valueOf accept the wildcard class. An unknown constant name,
      // or an empty string, throws IllegalArgumentException.
      return Enum.valueOf((Class) clazz, encodedObject);
    }
    // Empty string but not String, StringBuffer, Boolean, Byte, Double, Int or Long
    if (Util.isEmpty(encodedObject)) {
      return null;
    }

    // Array
    if (clazz.isArray()) {
      // Array targets dispatch on the component type, so an int[] target reads "@|3|-1" as {3,
      // -1}.
      Class<?> componentType = clazz.getComponentType();

      // Primitive arrays
      if (componentType.isPrimitive()) {
        if (componentType.equals(boolean.class)) {
          return decodeBooleanArray(encodedObject);
        } else if (componentType.equals(byte.class)) {
          return decodeByteArray(encodedObject);
        } else if (componentType.equals(char.class)) {
          return decodeCharArray(encodedObject);
        } else if (componentType.equals(double.class)) {
          return decodeDoubleArray(encodedObject);
        } else if (componentType.equals(float.class)) {
          return decodeFloatArray(encodedObject);
        } else if (componentType.equals(int.class)) {
          return decodeIntArray(encodedObject);
        } else if (componentType.equals(long.class)) {
          return decodeLongArray(encodedObject);
        } else if (componentType.equals(short.class)) {
          return decodeShortArray(encodedObject);
        }
      }

      // Any component that is not primitive, nested arrays included, goes through
      // decodeObjectArray, which decodes each token with this method again.
      return decodeObjectArray(encodedObject, clazz.getComponentType(), store, context);
    }

    // Storable
    if (Storable.class.isAssignableFrom(clazz)) {
      // The id is looked up in the given store, and the result is whatever store.getStorable
      // returns for it.
      return decodeStorable(encodedObject, store);
    }

    // Date
    if (clazz.equals(Date.class)) {
      return decodeDate(encodedObject);
    }

    // Class<?>
    if (clazz.equals(Class.class)) {
      return decodeClass(encodedObject, store);
    }

    // Properties
    if (clazz.equals(Properties.class)) {
      // Properties is matched exactly and before the Hashtable case below, because both use the
      // '%' prefix but lay out their entries differently.
      return decodeProperties(encodedObject, context);
    }

    // Collections
    if (ArrayList.class.isAssignableFrom(clazz)) {
      // Subclasses of these types match too, but the decoders always build the base type, so a
      // subclass target gets a plain ArrayList, LinkedList and so on.
      return decodeArrayList(encodedObject, store, context);
    }
    if (LinkedList.class.isAssignableFrom(clazz)) {
      return decodeLinkedList(encodedObject, store, context);
    }
    if (Vector.class.isAssignableFrom(clazz)) {
      return decodeVector(encodedObject, store, context);
    }
    if (HashSet.class.isAssignableFrom(clazz)) {
      return decodeHashSet(encodedObject, store, context);
    }
    if (TreeSet.class.isAssignableFrom(clazz)) {
      return decodeTreeSet(encodedObject, store, context);
    }

    // Maps
    if (LinkedHashMap.class.isAssignableFrom(clazz)) {
      // LinkedHashMap must be tested before HashMap, because
      // HashMap.class.isAssignableFrom(LinkedHashMap.class) is true and the HashMap branch would
      // lose insertion order.
      return decodeLinkedHashMap(encodedObject, store, context);
    }
    if (HashMap.class.isAssignableFrom(clazz)) {
      return decodeHashMap(encodedObject, store, context);
    }
    if (Hashtable.class.isAssignableFrom(clazz)) {
      return decodeHashtable(encodedObject, store, context);
    }
    if (TreeMap.class.isAssignableFrom(clazz)) {
      return decodeTreeMap(encodedObject, store, context);
    }

    // Target classes that match no branch decode to null.
    return null;
  }

  /**
   * Splits an array encoding into element tokens after skipping the two-character "@|" prefix. "@"
   * alone gives no elements, and a string without a leading '@' is treated as a one-element array,
   * so "7" decoded as int[] gives {7}. Callers check for emptiness first, since charAt(0) needs at
   * least one character.
   */
  static String[] getTokens(String encodedObject) {
    String[] toks;
    if (encodedObject.charAt(0) == '@') {
      if (encodedObject.length() == 1) {
        return new String[0];
      } else {
        toks = Util.split(encodedObject.substring(2), '|', null);
      }
    } else {
      toks = new String[] {
          encodedObject
      };
    }
    return toks;
  }

  /**
   * Writes "@" followed by "|value" for each element, so {true, false} becomes "@|true|false"; the
   * other primitive encoders below use the same layout. An empty array gives "", which every array
   * decoder turns into null, so empty arrays come back as null.
   */
  public static String encodeBooleanArray(boolean[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  /**
   * Null tokens become false. Other tokens go through Boolean.valueOf, so any text other than
   * "true", in any letter case, reads as false.
   */
  public static boolean[] decodeBooleanArray(String encodedBooleanArray) {
    if (Util.isEmpty(encodedBooleanArray)) {
      return null;
    }
    String[] toks = getTokens(encodedBooleanArray);
    boolean[] array = new boolean[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = false;
      } else {
        array[i] = Boolean.valueOf(tok);
      }
    }
    return array;
  }

  public static String encodeByteArray(byte[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  /**
   * A malformed token such as "x", or an out-of-range one such as "300", makes the Byte
   * constructor throw NumberFormatException and aborts decoding of the whole array.
   */
  public static byte[] decodeByteArray(String encodedByteArray) {
    if (Util.isEmpty(encodedByteArray)) {
      return null;
    }
    String[] toks = getTokens(encodedByteArray);
    byte[] array = new byte[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Byte(tok).byteValue();
      }
    }
    return array;
  }

  public static String encodeCharArray(char[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      // Each char is written as its numeric code, like a scalar char: 'a' becomes 97.
      sb.append('|').append((int) array[i]);
    }
    return sb.toString();
  }

  public static char[] decodeCharArray(String encodedCharArray) {
    if (Util.isEmpty(encodedCharArray)) {
      return null;
    }
    String[] toks = getTokens(encodedCharArray);
    char[] array = new char[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        // Each token is the numeric code written by encodeCharArray.
        array[i] = (char) Integer.parseInt(tok);
      }
    }
    return array;
  }

  /**
   * Doubles use Java's default text form, so 0.5 becomes "@|0.5" and infinity becomes "Infinity",
   * which new Double accepts again when decoding.
   */
  public static String encodeDoubleArray(double[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  public static double[] decodeDoubleArray(String encodedDoubleArray) {
    if (Util.isEmpty(encodedDoubleArray)) {
      return null;
    }
    String[] toks = getTokens(encodedDoubleArray);
    double[] array = new double[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Double(tok).doubleValue();
      }
    }
    return array;
  }

  public static String encodeFloatArray(float[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  public static float[] decodeFloatArray(String encodedFloatArray) {
    if (Util.isEmpty(encodedFloatArray)) {
      return null;
    }
    String[] toks = getTokens(encodedFloatArray);
    float[] array = new float[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Float(tok).floatValue();
      }
    }
    return array;
  }

  /**
   * For example, {3, -1} becomes "@|3|-1".
   */
  public static String encodeIntArray(int[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  /**
   * Null tokens become 0. Any token that is not a decimal int makes new Integer throw and ends
   * decoding of the array.
   */
  public static int[] decodeIntArray(String encodedIntArray) {
    if (Util.isEmpty(encodedIntArray)) {
      return null;
    }
    String[] toks = getTokens(encodedIntArray);
    int[] array = new int[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Integer(tok).intValue();
      }
    }
    return array;
  }

  public static String encodeLongArray(long[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  public static long[] decodeLongArray(String encodedLongArray) {
    if (Util.isEmpty(encodedLongArray)) {
      return null;
    }
    String[] toks = getTokens(encodedLongArray);
    long[] array = new long[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Long(tok).longValue();
      }
    }
    return array;
  }

  public static String encodeShortArray(short[] array) {
    if (Util.isEmpty(array)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("@");
    for (int i = 0; i < array.length; i++) {
      sb.append('|').append(array[i]);
    }
    return sb.toString();
  }

  public static short[] decodeShortArray(String encodedShortArray) {
    if (Util.isEmpty(encodedShortArray)) {
      return null;
    }
    String[] toks = getTokens(encodedShortArray);
    short[] array = new short[toks.length];
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        array[i] = 0;
      } else {
        array[i] = new Short(tok).shortValue();
      }
    }
    return array;
  }

  /**
   * Each element is encoded with encodeObject and its '|' characters are escaped so they are not
   * taken as separators. decodeObjectArray applies Util.unescapeChar to each token before decoding
   * it.
   */
  public static String encodeObjectArray(Object[] array, Store store) {
    if (Util.isEmpty(array)) {
      return "";
    }
    Class<?> componentType = array.getClass().getComponentType();
    StringBuffer sb = new StringBuffer("@");

    // Primitive arrays
    if (componentType.isPrimitive()) {
      for (int i = 0; i < array.length; i++) {
        sb.append('|').append(array[i]);
      }
    } else {
      for (int i = 0; i < array.length; i++) {
        sb.append('|').append(Util.escapeChars(encodeObject(array[i], store)
 , "|"));
      }
    }
    return sb.toString();
  }

  /**
   * Convenience overload that decodes without a debugging context.
   */
  public static Object[] decodeObjectArray(String encodedObjectArray, Class<?> componentType, Store store) {
    return decodeObjectArray(encodedObjectArray, componentType, store, null);
  }

  /**
   * The array is created with Array.newInstance, so its runtime type matches componentType, such
   * as String[] rather than Object[]. A decoded element is stored only when it is non-null and
   * assignable to componentType; otherwise its slot keeps the default null.
   */
  public static Object[] decodeObjectArray(String encodedObjectArray, Class<?> componentType, Store store, DecodeContext context) {
    if (componentType == null || Util.isEmpty(encodedObjectArray)) {
      return null;
    }
    String[] toks = getTokens(encodedObjectArray);
    Object[] array = (Object[]) Array.newInstance(componentType, toks.length);
    for (int i = 0; i < toks.length; i++) {
      String tok = toks[i];
      if (tok == null) {
        Array.set(array, i, null);
      } else {
        Object object = decodeObject(componentType, Util.unescapeChar(tok), store, context);
        if (object != null && componentType.isAssignableFrom(object.getClass())) {
          Array.set(array, i, object);
        }
      }
    }
    return array;
  }

  /**
   * Only the id is written; the store argument is not used here.
   */
  public static String encodeStorable(Storable storable, Store store) {
    return storable.getId();
  }

  public static Storable decodeStorable(String encodedStorable, Store store) {

    return store.getStorable(encodedStorable);
  }

  /**
   * Dates are stored as milliseconds since the epoch, so new Date(0) becomes "0".
   */
  public static String encodeDate(Date date) {
    if (date == null) {
      return "";
    }
    return String.valueOf(date.getTime());
  }

  /**
   * Text that is not a number makes Long.parseLong throw NumberFormatException.
   */
  public static Date decodeDate(String encodedDate) {
    if (Util.isEmpty(encodedDate)) {
      return null;
    }
    return new Date(Long.parseLong(encodedDate));
  }

  public static String encodeClass(Class<?> clazz) {
    if (clazz == null) {
      return "";
    }
    return clazz.getName();
  }

  /**
   * The class is loaded through the store. Any failure, a missing class included, is logged at
   * debug level only and gives null.
   */
  public static Class<?> decodeClass(String clazz, Store store) {
    if (Util.isEmpty(clazz)) {
      return null;
    }
    try {
      return store.loadClass(clazz);
    } catch (Throwable th) {
      if(logger.isDebugEnabled()) {
        logger.debug("An exception occured while decoding class: ", th);
      }
      return null;
    }
  }

  /**
   * The layout is "%" followed by "|key=value" for each entry, with '=' and '|' escaped on both
   * sides, so {a=1} becomes "%|a=1". Keys are cast to String, so a key that is not a String throws
   * ClassCastException.
   */
  public static String encodeProperties(Properties properties) {
    if (Util.isEmpty(properties)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("%");
    Set<?> keys = properties.keySet();
    for (Iterator<?> iter = keys.iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      String value = properties.getProperty(key);
      sb.append('|').append(Util.escapeChars(key, "=|") + '=' + Util.escapeChars(value, "=|"));
    }
    return sb.toString();
  }

  public static Properties decodeProperties(String encodedProperties, DecodeContext context) {
    // Null input, blank input and text without the leading '%' all give null.
    if (encodedProperties == null || encodedProperties.trim().equals("")) {
      return null;
    }
    if (encodedProperties.charAt(0) != '%') {
      return null;
    }
    Properties properties = new Properties();
    String withoutFirstChar = encodedProperties.substring(1);
    // StringTokenizer skips empty tokens, so "%||a=1" still yields one entry. A pair without a
    // value, such as "a=", makes the second nextToken throw NoSuchElementException; that entry is
    // logged and skipped, and later entries are still read.
    for (StringTokenizer st_conf = new StringTokenizer(withoutFirstChar, "|"); st_conf.hasMoreTokens();) {
      try {
        String key_value = st_conf.nextToken();
        StringTokenizer st_key_value = new StringTokenizer(key_value, "=");
        properties.put(Util.unescapeChar(st_key_value.nextToken()), Util.unescapeChar(st_key_value.nextToken()));
      } catch (Throwable th) {
        warn(context,
            "An exception occured while decoding properties \"" + Util.truncate(withoutFirstChar, 60, "...") + "\"", th);
      }
    }
    return properties;
  }

  /**
   * The layout is "*" followed by one "|" segment per element, holding the element's class name,
   * '/', and its encoding with '|' and '/' escaped, so a list holding Integer 5 becomes
   * "*|java.lang.Integer/5". A null element leaves an empty segment, which the tokenizer in
   * decodeCollection skips, so nulls are not restored.
   */
  public static String encodeCollection(Collection<?> collection, Store store) {
    if (Util.isEmpty(collection)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("*");
    for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
      Object object = iterator.next();
      sb.append('|');
      if (object == null) {
        continue;
      }
      String encodedObject = encodeObject(object, store);
      sb.append(object.getClass().getName() + '/' + Util.escapeChars(encodedObject, "|/"));
    }
    return sb.toString();
  }

  public static Collection<?> decodeCollection(String encodedCollection,
                                              Store store,
                                              Collection<Object> collection,
                                              DecodeContext context) {
    // Fills the caller's collection in place and also returns it. Null or blank input, or a
    // missing '*' prefix, returns null and leaves the collection untouched; the wrappers below
    // ignore this return value, so they hand back an empty collection in that case.
    if (encodedCollection == null || encodedCollection.trim().equals("")) {
      return null;
    }

    if (encodedCollection.charAt(0) != '*') {
      return null;
    }

    String withoutFirstChar = encodedCollection.substring(1);
    for (StringTokenizer st_conf = new StringTokenizer(withoutFirstChar, "|"); st_conf.hasMoreTokens();) {
      try {
        // A segment with a class name but nothing after '/' makes the second nextToken throw, so
        // that element is logged and dropped.
        String class_id = st_conf.nextToken();
        StringTokenizer st_class_id = new StringTokenizer(class_id, "/");

        // The element class comes from the encoded name and is loaded through the store, so each
        // element keeps its own type whatever the declared element type is.
        Class<?> clazz = store.loadClass(st_class_id.nextToken());
        String id = st_class_id.nextToken();
        Object object = decodeObject(clazz, Util.unescapeChar(id), store, context);
        // Null results are added to every collection except a TreeSet, where adding null would
        // throw under natural ordering; in that case the element is logged at info level and
        // skipped.
        if (object != null || !(collection instanceof TreeSet)) {
          collection.add(object);
        } else {
          info(context, "decodeCollection: bad reference for id " + id + ". Ignore this id.");
        }
      } catch (Throwable th) {
        // A failure on one element is logged with a truncated copy of the input, and the loop
        // moves on to the next element.
        warn(context,
            "decodeCollection: an exception occured while decoding collection \""
                + Util.truncate(withoutFirstChar, 60, "...") + "\"", th);
      }
    }
    return collection;
  }

  public static String encodeArrayList(ArrayList<?> arrayList, Store store) {
    return encodeCollection(arrayList, store);
  }

  /**
   * Always returns a list, possibly empty, even when decodeCollection rejects the input.
   */
  public static ArrayList<?> decodeArrayList(String encodedArrayList, Store store, DecodeContext context) {
    ArrayList<Object> arrayList = new ArrayList<Object>();
    decodeCollection(encodedArrayList, store, arrayList, context);
    return arrayList;
  }

  public static String encodeLinkedList(LinkedList<?> linkedList, Store store) {
    return encodeCollection(linkedList, store);
  }

  public static LinkedList<?> decodeLinkedList(String encodedLinkedList, Store store, DecodeContext context) {
    LinkedList<Object> linkedList = new LinkedList<Object>();
    decodeCollection(encodedLinkedList, store, linkedList, context);
    return linkedList;
  }

  public static String encodeVector(Vector<?> vector, Store store) {
    return encodeCollection(vector, store);
  }

  public static Vector<?> decodeVector(String encodedVector, Store store, DecodeContext context) {
    Vector<Object> vector = new Vector<Object>();
    decodeCollection(encodedVector, store, vector, context);
    return vector;
  }

  public static String encodeHashSet(HashSet<?> hashSet, Store store) {
    return encodeCollection(hashSet, store);
  }

  public static HashSet<?> decodeHashSet(String encodedHashSet, Store store, DecodeContext context) {
    HashSet<Object> hashSet = new HashSet<Object>();
    decodeCollection(encodedHashSet, store, hashSet, context);
    return hashSet;
  }

  public static String encodeTreeSet(TreeSet<?> treeSet, Store store) {
    return encodeCollection(treeSet, store);
  }

  /**
   * The TreeSet uses natural ordering, so decoded elements must be mutually Comparable. Otherwise
   * add throws, and the element is logged and skipped.
   */
  public static TreeSet<?> decodeTreeSet(String encodedTreeSet, Store store, DecodeContext context) {
    TreeSet<Object> treeSet = new TreeSet<Object>();
    decodeCollection(encodedTreeSet, store, treeSet, context);
    return treeSet;
  }

  /**
   * Uses the same '%' prefix as Properties, then one "|key=value" segment per entry. Each side
   * holds a class name, '/', and the encoding with '/', '=' and '|' escaped, so {1="x"} becomes
   * "%|java.lang.Integer/1=java.lang.String/x". A null key skips the whole entry; a null value
   * leaves the segment ending in '=', which decodes back to a null value.
   */
  public static String encodeMap(Map<?, ?> map, Store store) {
    if (Util.isEmpty(map)) {
      return "";
    }
    StringBuffer sb = new StringBuffer("%");
    for (Iterator<? extends Entry<?, ?>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
      Entry<?, ?> entry = iterator.next();

      Object key = entry.getKey();
      if (key == null) {
        continue;
      }

      Object value = entry.getValue();
      sb.append('|');
      sb.append(key.getClass().getName() + '/' + Util.escapeChars(encodeObject(key, store), "/=|") + '=');
      if (value == null) {
        continue;
      }
      sb.append(value.getClass().getName() + '/' + Util.escapeChars(encodeObject(value, store), "/=|"));
    }
    return sb.toString();
  }

  public static Map<?, ?> decodeMap(String encodedMap, Store store, Map<Object, Object> map, DecodeContext context) {
    // Anything shorter than two characters after trimming, such as "%" alone, gives null, and the
    // wrappers then return an empty map.
    if (encodedMap == null || encodedMap.trim().length() < 2) {
      return null;
    }

    if (encodedMap.charAt(0) != '%') {
      return null;
    }

    String withoutFirstChar = encodedMap.substring(1);

    for (StringTokenizer st_conf = new StringTokenizer(withoutFirstChar, "|"); st_conf.hasMoreTokens();) {
      try {
        String key_value = st_conf.nextToken();
        // Each segment splits on '=' into a key and an optional value, and each side splits on '/'
        // into a class name and an encoding. A key with no encoding after '/' throws
        // NoSuchElementException outside the inner try, so the whole entry is logged and skipped.
        StringTokenizer st_key_value = new StringTokenizer(key_value, "=");
        String key = st_key_value.nextToken();
        StringTokenizer st_key = new StringTokenizer(key, "/");
        Class<?> keyClass = store.loadClass(st_key.nextToken());
        Object keyObject = decodeObject(keyClass, Util.unescapeChar(st_key.nextToken()), store, context);

        Object valueObject = null;
        // Only the value side is guarded here. A missing value, as in "java.lang.Integer/1=",
        // leaves valueObject null. A value class with nothing after '/' decodes from "", so an
        // empty String value comes back as "".
        try {
          String value = st_key_value.nextToken();
          StringTokenizer st_value = new StringTokenizer(value, "/");
          Class<?> valueClass = store.loadClass(st_value.nextToken());
          valueObject = decodeObject(valueClass,
                                     st_value.hasMoreTokens() ? Util.unescapeChar(st_value.nextToken()) : "",
                                     store,
                                     context);
        } catch (NoSuchElementException e) {
          // A missing value leaves the value null
        }
        // Hashtable throws on a null key or value, and TreeMap throws on a null key; the outer
        // catch logs and drops such entries.
        map.put(keyObject, valueObject);
      } catch (Throwable th) {
        warn(context, "An exception occured while decoding map \"" + Util.truncate(withoutFirstChar, 60, "...") + "\"", th);
      }
    }

    return map;
  }

  public static String encodeLinkedHashMap(LinkedHashMap<?, ?> linkedMap, Store store) {
    return encodeMap(linkedMap, store);
  }

  /**
   * Like the other map wrappers, returns a non-null map even when decodeMap rejects the input.
   */
  public static LinkedHashMap<?, ?> decodeLinkedHashMap(String encodedLinkedHashMap, Store store, DecodeContext context) {
    LinkedHashMap<Object, Object> linkedHashMap = new LinkedHashMap<Object, Object>();
    decodeMap(encodedLinkedHashMap, store, linkedHashMap, context);
    return linkedHashMap;
  }

  public static String encodeHashMap(HashMap<?, ?> hashMap, Store store) {
    return encodeMap(hashMap, store);
  }

  public static HashMap<?, ?> decodeHashMap(String encodedHashMap, Store store, DecodeContext context) {
    HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
    decodeMap(encodedHashMap, store, hashMap, context);
    return hashMap;
  }

  public static String encodeHashtable(Hashtable<?, ?> hashtable, Store store) {
    return encodeMap(hashtable, store);
  }

  public static Hashtable<?, ?> decodeHashtable(String encodedHashtable, Store store, DecodeContext context) {
    Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
    decodeMap(encodedHashtable, store, hashtable, context);
    return hashtable;
  }

  public static String encodeTreeMap(TreeMap<?, ?> treeMap, Store store) {
    return encodeMap(treeMap, store);
  }

  public static TreeMap<?, ?> decodeTreeMap(String encodedTreeMap, Store store, DecodeContext context) {
    TreeMap<Object, Object> treeMap = new TreeMap<Object, Object>();
    decodeMap(encodedTreeMap, store, treeMap, context);
    return treeMap;
  }

  // ///////////////////////////////////////
  //
  // Private Tools Methods for Logging
  //
  // ///////////////////////////////////////
  private static void warn(String message, Throwable t) {
    warn(null, message, t);
  }

  /**
   * Every warning goes to the shared logger with the exception attached, prefixed by the context
   * location when a context is given.
   */
  private static void warn(DecodeContext context, String msg, Throwable t) {
    logger.warn(getLogMsg(context, msg), t);
  }

  /**
   * Info messages are logged without a throwable.
   */
  private static void info(DecodeContext context, String msg) {
    logger.info(getLogMsg(context, msg), null);
  }

  /**
   * With a context, the message starts with the log line number, stamp, short class name and the
   * field being decoded; without one, the message is returned unchanged. A context must carry a
   * non-null StorableLogEntry, since its getters are called directly.
   */
  private static String getLogMsg(DecodeContext context, String msg) {
    String loc = "";
    if (context != null) {
      StorableLogEntry entry = context.getStorableLogEntry();
      loc = "At line " + entry.getLineNumber() + " (stamp " + entry.getStamp() + ") - "
          + Util.getClassShortName(entry.getName()) + " - attribute '" + context.getField() + "' - ";
    }
    return loc + msg;
  }

  /**
   * These are prefix tests only; they do not check the rest of the string.
   */
  public static boolean isArray(String string) {
    return string != null && string.startsWith("@");
  }

  public static boolean isCollection(String string) {
    return string != null && string.startsWith("*");
  }

  public static boolean isArrayOrCollection(String string) {
    return isArray(string) || isCollection(string);
  }

  /**
   * Encoded Properties also start with '%', so this returns true for them as well as for maps.
   */
  public static boolean isMap(String string) {
    return string != null && string.startsWith("%");
  }

}
