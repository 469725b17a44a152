package com.daldator.jstore;

/**
 * Where a value being decoded comes from: the log entry and the attribute name. Used to locate
 * decoding problems in the log.
 */
public class DecodeContext {

  StorableLogEntry storableLogEntry;

  String field;

  /**
   * Keeps references only; later changes to the entry show through here.
   */
  public DecodeContext(StorableLogEntry storableLogEntry, String field) {
    this.storableLogEntry = storableLogEntry;
    this.field = field;
  }

  public StorableLogEntry getStorableLogEntry() {
    return storableLogEntry;
  }

  public String getField() {
    return field;
  }
}
