package com.daldator.jstore;

import java.util.Date;
import java.util.Map;

/**
 * Interface to implement to make a store Storable. The classes using this interface must have a
 * no-args constructor (default constructor). See class BasicStorable for an implementation.
 * <p>
 * Storable classes need also:
 * <ul>
 * <li>to be in the same package than the Store. It means if you want to restore old data, your
 * Storable classes have to be the same
 * <li>To use only Object types, no base types (use Integer instead of int)
 * <li>To have only Serializable types or avoid Java serialization
 * <li>To use cross persistence flag (@ for array, % for map and * for collection) for other
 * Storable classes.
 * </ul>
 * <p>
 * There are also few ways to make your classes Storable: <br>
 * Many ways with benefits and drawbacks
 * <ol>
 * <li>Implement Storable interface completly (getters and setters)
 * <li>Use StoreUtil.getAll/setAll to compute attributes (use reflection)
 * <li>Fillup the setXxx methods with those 3 line:
 * 
 * <pre>
 * <code>String xxxValue = atts.remove("xxx");
 * if (xxxValue != null) {
 *   xxx = xxxValue;
 * }</code>
 * </pre>
 * 
 * And getXxx with those : <code>atts.put("xxx", xxx);</code> atts is a Map. At the end of the set
 * method setAll : BasicStorable.setAll(atts);
 * <li>If you use BasicStorable : it's easy just update setAttributes and getAttributes (very easy
 * as well). Call super...
 * </ol>
 * 
 * @see BasicStorable
 * 
 * @version $Revision: 39635 $
 */
public interface Storable {

  public static final String REVISION = "$Revision: 39635 $";

  // atts <=> properties, attributes of the table<String,String>. Use it to persist your Storable.
  // Warning, don't use property name start with JSTORE or store constants special char flag (see StoreConstants)
  public void setAttributes(StorableLogEntry objectLogEntry);

  /**
   * StoreCleaner.getFieldSet keeps only fields whose Java name maps to a non-empty value here. A
   * link field missing from this map is never ordered or cleaned.
   */
  public Map<String, String> getAttributes();

  public String getAttribute(Object value);

  public String resolveAtt(Object value);

  public Object resolveVal(Class<?> clazz, String value);

  /**
   * StoreCleaner keeps a clone taken before links are cleaned. After create, it copies the id,
   * cdate and mdate back onto that clone and later uses it as the update.
   */
  public Object clone();

  public String getId();

  public void setId(String id);

  public Store getStore();

  public void setStore(Store store);

  public Date getCdate();

  public void setCdate(Date cdate);

  public Date getMdate();

  public void setMdate(Date mdate);

  public Date getDdate();

  public void setDdate(Date ddate);
}
