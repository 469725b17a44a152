package com.daldator.jstore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base implementation of Storable. Attributes are read and written by introspection over the
 * non-static, non-transient fields of the class and its superclasses, each encoded by
 * StoreUtil.encodeObject under its field name. Null fields are left out, so that they read back
 * as null. Storables are ordered by id.
 */
public class BasicStorable implements Storable, Cloneable, Comparable<Storable> {

  public static final String REVISION = "$Revision: 39635 $";

  /**
   * Transient: the id is the log entry's own attribute, never one of the storable's attributes.
   */
  protected transient String id;

  protected Date cdate;

  protected Date mdate;

  protected Date ddate;

  protected transient Store store;

  public BasicStorable() {
  }

  /**
   * Copy constructor: the copy has the same identity (id, dates and store).
   */
  public BasicStorable(BasicStorable storable) {
    // The Date instances are shared with the source, not copied.
    id = storable.id;
    cdate = storable.cdate;
    mdate = storable.mdate;
    ddate = storable.ddate;
    store = storable.store;
  }

  public void setAttributes(StorableLogEntry objectLogEntry) {
    Map<String, String> attributes = objectLogEntry.getAttributes();
    // Walks from the runtime class up to, but not including, Object.
    for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        String value = attributes.get(field.getName());
        // Static and transient fields, such as id and store, are never set from attributes. A
        // field with no attribute keeps its current value.
        if (value != null && isStored(field)) {
          // The context gives the entry and attribute name for locating decode problems.
          Object decoded = StoreUtil.decodeObject(field.getType(), value, store,
              new DecodeContext(objectLogEntry, field.getName()));
          StoreUtil.setFieldValue(this, field, decoded);
        }
      }
    }
  }

  public Map<String, String> getAttributes() {
    Map<String, String> attributes = new HashMap<String, String>();
    for (Class<?> c = getClass(); c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        // Subclasses are visited first, so a field shadowing a superclass field of the same name
        // supplies the value.
        if (isStored(field) && !attributes.containsKey(field.getName())) {
          String value = getAttribute(StoreUtil.getFieldValue(this, field));
          // Null encodings are left out, so the field reads back as null.
          if (value != null) {
            attributes.put(field.getName(), value);
          }
        }
      }
    }
    return attributes;
  }

  static boolean isStored(Field field) {
    int modifiers = field.getModifiers();
    return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
  }

  /**
   * Encodes one value as it is logged.
   */
  public String getAttribute(Object value) {
    return StoreUtil.encodeObject(value, store);
  }

  public String resolveAtt(Object value) {
    return getAttribute(value);
  }

  /**
   * Decodes one logged value as an instance of clazz.
   */
  public Object resolveVal(Class<?> clazz, String value) {
    // No context: a decode problem here has no log entry to point to.
    return StoreUtil.decodeObject(clazz, value, store, null);
  }

  @Override
  public Object clone() {
    try {
      // Shallow copy: the dates and the store are shared with the original.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public int compareTo(Storable storable) {
    return getIdComparator().compare(this, storable);
  }

  /**
   * Orders storables by id; a null id comes first.
   */
  public static Comparator<Storable> getIdComparator() {
    // Ids compare as strings, so "10" sorts before "9".
    return Comparator.comparing(Storable::getId, Comparator.nullsFirst(Comparator.<String> naturalOrder()));
  }

  /**
   * Orders storables by creation date, then by id, so that two storables created at the same
   * time stay distinct; a null comes first.
   */
  public static Comparator<Storable> getCdateComparator() {
    return Comparator.comparing(Storable::getCdate, Comparator.nullsFirst(Comparator.<Date> naturalOrder()))
        .thenComparing(getIdComparator());
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Store getStore() {
    return store;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  public Date getCdate() {
    return cdate;
  }

  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }

  public Date getMdate() {
    return mdate;
  }

  public void setMdate(Date mdate) {
    this.mdate = mdate;
  }

  public Date getDdate() {
    return ddate;
  }

  public void setDdate(Date ddate) {
    this.ddate = ddate;
  }
}
