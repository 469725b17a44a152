package com.daldator.jstore;

import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Utility class to handle Store validity. Broken (not completed) objects are cleaned. Broken links
 * are removed (they will be restored by an other operation).
 * 
 * @version $Revision: 27753 $
 */
public class StoreCleaner {

  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(StoreCleaner.class);

  /**
   * Store used in this cleaner operation.
   */
  protected Store store = null;

  /**
   * Objects already written to the store.
   */
  protected Set<Storable> toCreate = new TreeSet<Storable>(BasicStorable.getIdComparator());
  /**
   * toCreate decides membership by BasicStorable's id comparator, not by equals. toUpdate maps
   * each object written with links cleared to the clone taken before clearing. That clone still
   * holds the links and is replayed by updateStore once their targets exist.
   */
  protected Map<Storable, Storable> toUpdate = new HashMap<Storable, Storable>();

  /**
   * force importation having object with same id.
   */
  protected boolean overrideId = false;

  /**
   * clean object attributes
   */
  protected boolean doClean = true;

  /**
   * Main language tag i.e. fr if french is the main language.
   */
  protected String mainLang = null;

  /**
   * Converted language tag i.e. en if english is the secondary language.
   */
  protected String convLang = null;

  /**
   * convertLang matches public methods named get...ML. Its substring(3, length - 2) assumes these
   * prefixes stay 3 and 2 characters long.
   */
  private String startMatch = "get";
  private String endMatch = "ML";

  /**
   * Empty argument lists for reflective no-arg calls.
   */
  private Object[] simpleObject = new Object[0];
  private Class[] simpleClass = new Class[0];

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with no consistency
   * {@link Stamp}
   * 
   * @param path the location of the store directory
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String, Stamp)
   * @see #StoreCleaner(String, Stamp, boolean)
   */
  public StoreCleaner(String path) throws IOException, LogException {
    this(path, null);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with no consistency
   * {@link Stamp}
   * 
   * @param path the location of the store directory
   * @param overrideId import option Objects with same ids override current entry with same id.
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String, Stamp)
   * @see #StoreCleaner(String, Stamp, boolean)
   */
  public StoreCleaner(String path, boolean overrideId) throws IOException, LogException {
    this(path, null, overrideId);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with no consistency
   * {@link Stamp}
   * 
   * @param path the location of the store directory
   * @param overrideId import option Objects with same ids override current entry with same id.
   * @param doClean import option Option to manage corrupted objects : as referenced objects that
   *          are not already registered
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String, Stamp)
   * @see #StoreCleaner(String, Stamp, boolean)
   */
  public StoreCleaner(String path, boolean overrideId, boolean doClean) throws IOException, LogException {
    this(path, null, overrideId, doClean);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with the consistency
   * {@link Stamp} <code>st</code>
   * 
   * @param path the location of the store directory
   * @param st the current version/time of the store
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String)
   * @see #StoreCleaner(String, boolean, boolean)
   */
  public StoreCleaner(String path, Stamp st) throws IOException, LogException {
    this(path, st, false);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with the consistency
   * {@link Stamp} <code>st</code>
   * 
   * @param path the location of the store directory
   * @param st the current version/time of the store
   * @param overrideId import option Objects with same ids override current entry with same id.
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String)
   * @see #StoreCleaner(String, boolean, boolean)
   */
  public StoreCleaner(String path, Stamp st, boolean overrideId) throws IOException, LogException {
    this(path, st, overrideId, true);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with the consistency
   * {@link Stamp} <code>st</code>
   * 
   * @param path the location of the store directory
   * @param st the current version/time of the store
   * @param overrideId import option Objects with same ids override current entry with same id.
   * @param doClean import option Option to manage corrupted objects : as referenced objects that
   *          are not already registered
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String)
   * @see #StoreCleaner(String, boolean, boolean)
   */
  public StoreCleaner(String path, Stamp st, boolean overrideId, boolean doClean) throws IOException, LogException {
    this(path, st, overrideId, doClean, null, null);
  }

  /**
   * Constructs a StoreCleaner on the store located in <code>path</code> with the consistency
   * {@link Stamp} <code>st</code>
   * 
   * @param path the location of the store directory
   * @param st the current version/time of the store
   * @param overrideId import option Objects with same ids override current entry with same id.
   * @param doClean import option Option to manage corrupted objects : as referenced objects that
   *          are not already registered
   * @throws IOException
   * @throws LogException
   * @see #StoreCleaner(String)
   * @see #StoreCleaner(String, boolean, boolean)
   */
  public StoreCleaner(String path, Stamp st, boolean overrideId, boolean doClean, String mainLang, String convLang)
      throws IOException, LogException {
    store = new Store(path);
    this.mainLang = mainLang;
    this.convLang = convLang;
    this.overrideId = overrideId;
    this.doClean = doClean;
    // With a stamp, the store adopts its stamp and urid; without one the store keeps its own.
    if (st != null) {
      store.updateStamp(st);
      store.setUrid(st.getUrid());
    }
  }

  public void writeComment() throws IOException {
    try (FileWriter fileWriter = new FileWriter(new File(store.getLogFilename()).getAbsolutePath(), true)) {
      fileWriter.write("\n");
    }
  }

  public void writeComment(String comment) throws IOException {
    // A null comment writes nothing to the log.
    if (comment == null) {
      return;
    }
    try (FileWriter fileWriter = new FileWriter(new File(store.getLogFilename()).getAbsolutePath(), true)) {
      fileWriter.write("<!-- " + comment + " -->\n");
    }
  }

  public void writeStore(Collection<Storable> coll) throws IOException {
    writeStore(coll, null, false);
  }

  public void writeStore(Collection<Storable> coll, boolean update) throws IOException {
    writeStore(coll, null, update);
  }

  public void writeStore(Collection<Storable> coll, boolean update, boolean resetId) throws IOException {
    writeStore(coll, null, update, resetId);
  }

  public void writeStore(Collection<Storable> coll, Stamp st) throws IOException {
    writeStore(coll, st, false);
  }

  public void writeStore(Collection<Storable> coll, Stamp st, boolean update) throws IOException {
    // When no flag is given, resetId follows overrideId.
    writeStore(coll, st, update, overrideId);
  }

  /**
   * A null or empty collection does nothing. Objects are first ordered newest cdate first. The
   * stamp is applied before any write, so every create in this batch uses it.
   */
  public void writeStore(Collection<Storable> coll, Stamp st, boolean update, boolean resetId) throws IOException {
    if (Util.isEmpty(coll)) {
      return;
    }

    // Recency sort.
    Collection<Storable> recentList = new TreeSet<Storable>(new ReverseComparator(BasicStorable.getCdateComparator()));
    recentList.addAll(coll);

    // Reference sort.
    Collection<Storable> orderedList = new ArrayList<Storable>(recentList);

    if (st != null) {
      store.updateStamp(st);
      store.setUrid(st.getUrid());
    }
    if (update) {
      // Referenced objects come before their referrers, so more link targets are already written
      // when the referrer is created, and fewer links are cleared.
      orderedList = sortCreate(orderedList);
    }

    Iterator<Storable> it = orderedList.iterator();
    Storable data;

    while (it.hasNext()) {
      data = (it.next());
      writeStore(data, resetId);
    }
  }

  public void writeStore(Storable data) throws IOException {
    writeStore(data, null);
  }

  public void writeStore(Storable data, boolean resetId) throws IOException {
    writeStore(data, null, resetId);
  }

  public void writeStore(Storable data, Stamp st) throws IOException {
    writeStore(data, st, overrideId);
  }

  /**
   * Objects already in toCreate are skipped, so each object is created at most once.
   */
  public void writeStore(Storable data, Stamp st, boolean resetId) throws IOException {
    if (data == null) {
      return;
    }

    if (toCreate.contains(data)) {
      return;
    }
    // convert language versions.
    convertLang(data);

    if (st != null) {
      store.updateStamp(st);
      store.setUrid(st.getUrid());
    }

    // The clone must be taken before cleanUnknownLinks clears fields on data; it keeps the full
    // links for the later update.
    Storable clone = (Storable) data.clone();
    if (cleanUnknownLinks(data, getReferencedLinkMap(data, getFieldSet(data)))) {
      toUpdate.put(data, clone);
    }

    if (resetId) {
      // Reset object Id if we want the store to generate id again.
      data.setId(null);
    }
    // Id, cdate and mdate are read from data after create and copied onto the clone. The clone
    // then matches the stored object, including an id generated after a reset.
    store.create(data, false);
    // Added only after create, so later sortCreate and cleanUnknownLinks calls treat this object
    // as present.
    toCreate.add(data);
    clone.setCdate(data.getCdate());
    clone.setMdate(data.getMdate());
    clone.setId(data.getId());
  }

  public void updateStore() throws IOException {
    // A copy is iterated because updateStore(data) removes entries from toUpdate while looping.
    updateStore(new ArrayList<Storable>(toUpdate.keySet()));
  }

  public void updateStore(Collection<Storable> coll) throws IOException {
    if (Util.isEmpty(coll)) {
      return;
    }

    Iterator<Storable> it = coll.iterator();
    Storable data;

    while (it.hasNext()) {
      data = (it.next());
      updateStore(data);
    }
  }

  public void updateStore(Collection<Storable> coll, Stamp st) throws IOException {
    if (st != null) {
      store.updateStamp(st);
      store.setUrid(st.getUrid());
    }
    updateStore(coll);
  }

  public void updateStore(Storable data, Stamp st) throws IOException {
    if (st != null) {
      store.updateStamp(st);
      store.setUrid(st.getUrid());
    }
    updateStore(data);
  }

  /**
   * Only objects written through this cleaner are updated. The target state is the recorded
   * pre-cleaning clone, or else the store's current copy. Links whose targets are still not
   * written are cleared again before the update.
   */
  public void updateStore(Storable data) throws IOException {
    if (data == null) {
      return;
    }

    if (!toCreate.contains(data)) {
      return;
    }

    Storable clone = store.getStorable(data.getId());
    if (toUpdate.containsKey(data)) {
      clone = toUpdate.get(data);
    }

    cleanUnknownLinks(clone, getReferencedLinkMap(clone, getFieldSet(clone)));
    try {
      // A NoUpdateException is only logged; the object is still removed from toUpdate below.
      store.update(data, clone);
    } catch (NoUpdateException ex) {
      logger.error("Could not update Data " + data.getClass().getName() + " (" + data + ").", ex);
    }
    toCreate.add(clone);
    if (toUpdate.containsKey(data)) {
      toUpdate.remove(data);
    }
  }

  public void addClassTag(String tag, Class<?> c) {
    // An empty tag or a null class is ignored.
    if (Util.isEmpty(tag)) {
      return;
    }

    if (c == null) {
      return;
    }
    store.addClassTag(tag, c);
  }

  // Sort operations.
  public List<Storable> sortCreate(Collection<Storable> c) {
    ArrayList<Storable> result = new ArrayList<Storable>();
    Iterator<Storable> it = c.iterator();
    Storable next;

    while (it.hasNext()) {
      next = it.next();
      sortCreate(next, c, new HashSet<Storable>(), result);
    }
    return result;
  }

  protected void sortCreate(Storable next, Collection<Storable> input, Collection<Storable> waiting,
      List<Storable> output) {
    if (!input.contains(next)) {
      return;
    }

    if (waiting.contains(next)) {
      return;
    }

    if (toCreate.contains(next)) {
      return;
    }

    // Marked before recursing, so a reference cycle stops here instead of looping.
    waiting.add(next);

    Storable one;
    Iterator<Storable> it = getReferencedLinkSet(next, getFieldSet(next)).iterator();

    while (it.hasNext()) {
      one = it.next();
      sortCreate(one, input, waiting, output);
    }
    output.add(next);
  }

  // Cleaner operations.
  public boolean cleanUnknownLinks(Storable data, Field key, Set<Storable> val) {
    boolean clean = false;
    Iterator<Storable> it = val.iterator();
    Storable next;

    while (it.hasNext()) {
      next = it.next();
      // One unwritten target clears the whole field, not just that element. With doClean off,
      // nothing is cleared and false is returned.
      if (!toCreate.contains(next) && doClean) {
        StoreUtil.setFieldValue(data, key, null);
        clean = true;
        if (logger.isInfoEnabled()) {
          logger.info("### Clean Object " + data.getId() + " remove field " + key.getName() + " waiting for object "
              + next.getId());
        }
        if (StoreUtil.getFieldValue(data, key) != null && logger.isInfoEnabled()) {
          logger.warn("### WARNING Malicious Getter " + StoreUtil.getFieldValue(data, key));
        }
      }
    }
    return clean;
  }

  /**
   * True if any field of data was cleared.
   */
  public boolean cleanUnknownLinks(Storable data, Map<Field, Set<Storable>> m) {
    boolean clean = false;
    Iterator<Entry<Field, Set<Storable>>> it = m.entrySet().iterator();
    Entry<Field, Set<Storable>> entry;

    while (it.hasNext()) {
      entry = it.next();
      if (cleanUnknownLinks(data, entry.getKey(), entry.getValue())) {
        clean = true;
      }
    }
    return clean;
  }

  // Tools for cleaning
  public Map<Field, Set<Storable>> getReferencedLinkMap(Storable data, Set<Field> flds) {
    Iterator<Field> it = flds.iterator();
    Field field;

    Map<Field, Set<Storable>> result = new HashMap<Field, Set<Storable>>();
    while (it.hasNext()) {
      field = it.next();
      Set<Storable> found = getReferencedLinkSet(data, field);
      // Fields with no referenced Storable are left out of the map.
      if (Util.notEmpty(found)) {
        result.put(field, found);
      }
    }
    return result;
  }

  public Set<Storable> getReferencedLinkSet(Storable data, Set<Field> flds) {
    Iterator<Field> it;
    Field field;
    Set<Storable> result = new HashSet<Storable>();

    it = flds.iterator();
    while (it.hasNext()) {
      field = (it.next());
      result.addAll(getReferencedLinkSet(data, field));
    }
    return result;
  }

  /**
   * Handles a Storable field, a Storable array, and Collection or Map fields whose elements, keys
   * or values are Storables. Null elements are skipped; any other field type gives an empty set.
   */
  public Set<Storable> getReferencedLinkSet(Storable data, Field fld) {
    Set<Storable> result = new HashSet<Storable>();
    Object o = StoreUtil.getFieldValue(data, fld);

    if (Storable.class.isAssignableFrom(fld.getType())) {
      result.add((Storable) o);
    } else if (Storable[].class.isAssignableFrom(fld.getType())) {
      Storable[] a = (Storable[]) o;
      for (int i = 0; i < a.length; i++) {
        if (a[i] != null) {
          result.add(a[i]);
        }
      }
    } else if (Collection.class.isAssignableFrom(fld.getType())) {
      Iterator<Object> it;
      Object next;

      it = ((Collection<Object>) o).iterator();
      while (it.hasNext()) {
        next = (it.next());

        if (next != null) {
          if (next instanceof Storable) {
            result.add((Storable) next);
          }
        }
      }
    } else if (Map.class.isAssignableFrom(fld.getType())) {
      Iterator<? extends Entry<?, ?>> it;
      Entry<?, ?> entry;

      it = ((Map<?, ?>) o).entrySet().iterator();
      while (it.hasNext()) {
        entry = it.next();
        if (entry.getKey() != null) {
          if (entry.getKey() instanceof Storable) {
            result.add((Storable) entry.getKey());
          }
        }

        if (entry.getValue() != null) {
          if (entry.getValue() instanceof Storable) {
            result.add((Storable) entry.getValue());
          }
        }
      }
    }
    return result;
  }

  // Tools for introspection
  // Collects the non static, non transient fields (up the class hierarchy) having a non empty attribute value
  public Set<Field> getFieldSet(Storable data) {
    // Walks superclasses up to Object, so inherited fields count. A field is matched to an
    // attribute by its Java name, and the value is tested after XML normalizing.
    Class<?> clazz = data.getClass();
    Field f;
    Map<String, String> atts = data.getAttributes();

    Set<Field> set = new HashSet<Field>();
    while (clazz != Object.class) {
      Field[] fs = clazz.getDeclaredFields();
      for (int i = 0; i < fs.length; i++) {
        int mod = fs[i].getModifiers();
        if (!Modifier.isTransient(mod) && !Modifier.isStatic(mod)
            && Util.notEmpty(XmlUtil.normalize(atts.get(fs[i].getName())))) {
          f = fs[i];
          set.add(f);
        }
      }
      clazz = clazz.getSuperclass();
    }
    return set;
  }

  /**
   * Convert the attributes of main/displayed international language to the converted international
   * language.
   * 
   * @param data element to be updated.
   */
  public void convertLang(Storable data) {
    if (Objects.equals(mainLang, convLang)) {
      return;
    }

    Class<?> clazz = data.getClass();

    Method[] methods = clazz.getMethods();
    Method meth;

    for (int i = 0; i < methods.length; i++) {
      try {
        meth = methods[i];
        String methName = meth.getName();
        // For each getXxxML method, the convLang entry is removed from the map it returns. If that
        // entry is non-empty, it becomes xxx through setXxx, and the old xxx is put in the map
        // under mainLang. Example: mainLang fr, convLang en, getName() is Bonjour and getNameML()
        // holds en=Hello; afterwards getName() is Hello and the map holds fr=Bonjour.
        if (methName.endsWith(endMatch) && methName.startsWith(startMatch)) {
          // Strips get and ML: getTitleML gives Title.
          String attName = methName.substring(3, methName.length() - 2);

          HashMap hashMap = (HashMap) meth.invoke(data, simpleObject);

          Object testMainValue = hashMap.remove(convLang);

          Method setMeth;
          Method getMeth = clazz.getMethod("get" + attName, simpleClass);
          String getMainValue = (String) getMeth.invoke(data, simpleObject);

          if (Util.notEmpty(testMainValue)) {
            hashMap.put(mainLang, getMainValue);
            // setXxx is looked up with the getter's return type as its parameter type.
            setMeth = clazz.getMethod("set" + attName, getMeth.getReturnType());
            setMeth.invoke(data, testMainValue);
          }
        }
      } catch (Exception ex) {
        logger.error(ex);
      }
    }
  }

}
