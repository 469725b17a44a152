package com.daldator.jstore;

import java.util.Map;

/**
 * StorableHandler is used to set and get the attributes of a storable on behalf of the store.
 * 
 * @see com.daldator.jstore.Storable
 * 
 * @version $Revision: 39635 $
 */
public interface StorableHandler {

  public static final String REVISION = "$Revision: 39635 $";

  /**
   * Store-side counterpart of Storable.setAttributes and getAttributes, with the store passed in
   * explicitly.
   */
  public void setAttributes(Storable storable, StorableLogEntry objectLogEntry, Store store);

  public Map<String, String> getAttributes(Storable storable, Store store);
}
