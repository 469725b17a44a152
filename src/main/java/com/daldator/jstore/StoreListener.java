package com.daldator.jstore;

import java.util.Map;

/**
 * Api of the listener of the Store which has to be call by the store when a change occurs in the
 * Store.
 * 
 * @version $Revision: 21412 $
 */
public interface StoreListener {

  /**
   * REVISION information of the interface file.
   */
  public static final String REVISION = "$Revision: 21412 $";

  /**
   * Method invoked after creating a new object (commands the update of the object). do the work
   * here that has to be done after creating the object. You must call the appropriate method of
   * other classes.
   * 
   * @param data the created Storable
   * @param live flag indicating if the object is created by a direct instantiation (
   *          <code>true</code>) or an updating Log (<code>false</code>).
   */
  public void handleCreate(Storable data, boolean live);

  /**
   * Method invoked before updating the object. do the work here that has to be done before updating
   * the object. You must call the appropriate method of other classes. This may notify others
   * StoreListeners that a storable is currently modified.
   * 
   * @param data the updated Storable (at this point it is the old data)
   * @param attributes the new properties/attributes of the updated Storable.
   * @param live flag indicating if the update is made directly or reloading log.
   */
  public void handlePrepareUpdate(Storable data, Map<String, String> attributes, boolean live);

  /**
   * Method invoked after updating an object.
   * 
   * @param oldData the state of the updated Storable previous the update
   * @param newData the new state (contains modifications) of the data.
   * @param live flag indicating if the update is made directly or reloading log.
   */
  public void handleCommitUpdate(Storable oldData, Storable newData, boolean live);

  /**
   * Method invoked when an object is deleted from the Store.
   * 
   * @param data the deleted object
   * @param live flag indicating if the delete was performed directly or reloading a log file
   */
  public void handleDelete(Storable data, boolean live);
}
