package com.daldator.jstore;

import com.daldator.util.XmlUtil;

import java.util.Map;

/**
 * A Storable LogEntry is a LogEntry which has an operation Code (op) and an object id.<br/>
 * Operation can be create, delete and update. Id should match the Id of the destination object.
 * 
 * @version $Revision: 27753 $
 */
public class StorableLogEntry extends LogEntry implements StoreConstants {

  public static final String REVISION = "$Revision: 27753 $";

  /**
   * Operation of the LogEntry. Operation should be "create", "delete" or "update".
   */
  protected String op = null;

  /**
   * id is destination (the revision id to be updated/created/deleted)
   */
  protected String id = null;

  /**
   * Op attribute
   */
  public static final String OP = "op";

  /**
   * ID LogEntry attribute
   */
  public static final String ID = "id";

  /**
   * Same as LogEntry but checks for op and id attributes.
   * 
   * @param n LogEntry name
   * @param atts LogEntry attributes, (op and id will be fetched)
   */
  public StorableLogEntry(String n, Map<String, String> atts) {
    // The caller's atts map is modified: id and op are removed from it after super(n, atts) has
    // run.
    super(n, atts);
    String idValue = atts.get(ID);

    if (idValue != null) {
      id = idValue;
      atts.remove(ID);
    }

    // A missing op means create, so op is never null right after this constructor. Only
    // setOperation can make it null.
    String opValue = atts.get(OP);

    if (opValue != null) {
      op = opValue;
      atts.remove(OP);
    } else {// No op attribute: defaults to create
      op = CREATE_OP;
    }
  }

  /**
   * Clones a StorableLogEntry.
   * 
   * @param o
   */
  public StorableLogEntry(StorableLogEntry o) {
    super(o);
    // Strings are immutable, so sharing op and id with o is enough for a copy.
    op = o.op;
    id = o.id;
  }

  @Override
  protected String openXMLElement() {
    // Appends id and op to the parent's opening tag, each followed by a space. String.valueOf
    // writes a null op as "null".
    StringBuffer buffer = new StringBuffer(super.openXMLElement());

    buffer.append(ID + "=\"" + XmlUtil.normalize(id) + "\" ");
    buffer.append(OP + "=\"" + XmlUtil.normalize(String.valueOf(op)) + "\" ");
    return buffer.toString();
  }

  /**
   * Is the entry a {@link StoreConstants#CREATE_OP} operation?
   * 
   * @return true if op is equals to {@link StoreConstants#CREATE_OP} ("create")
   */
  public boolean isCreate() {
    // Null-safe. An op outside the three constants makes isCreate, isUpdate and isDelete all
    // false.
    return op != null && op.equals(StoreConstants.CREATE_OP);
  }

  /**
   * Is the entry an {@link StoreConstants#UPDATE_OP} operation?
   * 
   * @return true if op is equals to {@link StoreConstants#UPDATE_OP} ("update")
   */
  public boolean isUpdate() {
    return op != null && op.equals(StoreConstants.UPDATE_OP);
  }

  /**
   * Is the entry an {@link StoreConstants#DELETE_OP} operation?
   * 
   * @return true if op is equals to {@link StoreConstants#DELETE_OP} ("delete")
   */
  public boolean isDelete() {
    return op != null && op.equals(StoreConstants.DELETE_OP);
  }

  /**
   * Operation of the LogEntry
   * 
   * @return the operation String
   */
  public String getOperation() {
    return op;
  }

  /**
   * Define the operation of the LogEntry
   * 
   * @param op The operation to apply
   */
  public void setOperation(String op) {
    this.op = op;
  }

  /**
   * ID of the object to apply the LogEntry
   * 
   * @return the object's ID
   */
  public String getID() {
    return id;
  }

  /**
   * ID of the object to apply the LogEntry
   * 
   * @param id the id to set
   */
  public void setID(String id) {
    this.id = id;
  }
}
