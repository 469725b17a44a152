package com.daldator.jstore;

import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Swizzler class used by StoreManager to manage swizzling/unswizzling Storable
 * fields. Java version is quite trivial.
 */

public class Swizzler {

  
  public static final String REVISION = "$Revision: 27753 $";
  
	private static final Logger logger = Logger.getLogger(Swizzler.class);
  
  Store store;

  /**
   * storableSet and id2storable must stay in step: every registered Storable is in both, keyed
   * here by its id. The set orders and finds entries by the Storable's own ordering.
   */
  Set<Storable> storableSet = new TreeSet<Storable>();
  Map<String,Storable> id2storable = new TreeMap<String,Storable>();

  Swizzler (Store s) {
    store = s;
  }
  
  ///////////////////
  //  Garbage Collection stuff 
  //////////////////
  
  ObjectIntTreeMap refCounts = new ObjectIntTreeMap();
  

  /**
   * 
   * Method used to deswizzling object after recovery/abort
   */
  public void registerStorable(Storable sto, Map<String,String> map) {

    if (sto == null)
      return;

    if(logger.isDebugEnabled()) {
      logger.debug("register " + sto.getId() + " [" + sto + "]");
    }
    
    storableSet.add(sto);
    id2storable.put(sto.getId(),sto);
  }

  /**
   * 
   * Method used during abort to unswizzle a storable
   */
  public void removeStorable(Storable sto) {

    if(sto == null) 
      return;

    if(logger.isDebugEnabled()) {
      logger.debug("remove " + sto.getId() + " [" + sto + "]");
    }
    
    
    // This removes the instance registered under that id, not the argument, so a different object
    // with the same id still unregisters the stored one. An id that is not registered is ignored.
    Storable registered = id2storable.remove(sto.getId());
    if (registered != null) {
      storableSet.remove(registered);
    }
  }

  /**
   * 
   * Method used during commit to increase/decrease reference
   * when a field is assigned.
   * @exception IOException if an I/O exception occurs
   */
  public void updateReferences(Storable oldref, Storable newref) throws IOException {

    synchronized (store) {
      
      if(logger.isDebugEnabled()) {
        logger.debug("updateReference: "+oldref+" / "+newref);
      }
      
      // A newref that is not registered is not counted; oldref is decremented either way.
      if (newref != null) {
        if (isSwizzled(newref))
          incRC(newref);
      }
      if (oldref != null) {
        decRC(oldref);
      }
    }
  }

  /**
   * 
   * Method used during commit to increase/decrease reference
   * when a field is an assigned as array of Storable.
   * @exception IOException if an I/O exception occurs
   */
  public void updateArrayOfReferences(Storable[] oldrefs, Storable[] newrefs) throws IOException {

    synchronized (store) {
      
      if(logger.isDebugEnabled()) {
        logger.debug("updateArrayOfReferences: "+Util.join(oldrefs,", ")+" / "+Util.join(newrefs,", "));
      }

      if (newrefs != null)  {
        for(int i=0; i<newrefs.length; i++)  {
          if (newrefs[i] != null && isSwizzled(newrefs[i])) {
            incRC(newrefs[i]);
          }
        }
      }
      
      if (oldrefs != null)  {
        // Old entries are decremented whether or not they are registered. Null entries and
        // never-counted objects are ignored by decRC.
        for(int i=0; i<oldrefs.length; i++) {
          decRC(oldrefs[i]);
        }
      }
    }
  }

  /**
   *
   * Method used to get a Storable from it's id
   * Used during commit when writing in log file
   */
  public Storable getStorable(String id) {

    if (id == null)
      return null;
    return id2storable.get(id);
  }

  /**
   *
   * Method used to check if a Storable is swizzled.
   * Used during commit when writing in log file
   */
  public boolean isSwizzled(Storable sto) {

    // A Storable without an id is never treated as registered, and nothing is logged for it.
    if(sto == null || sto.getId() == null) 
      return false;
    
    if(logger.isDebugEnabled()) {
      logger.debug("+++ isSwizzled: "+sto.getId()+" / "+sto);
    }
    return storableSet.contains(sto);
  }

  /*
   *
   * Method used to check if a Storable id is swizzled.
   * Used during commit
   */
  public boolean isSwizzled(String id) {

    if (id == null)
      return false;
    return id2storable.containsKey(id);
  }

  //////////////////////
  //  usable in package stuff 
  //////////////////////

  public Iterator<Storable> iterator() {
    // Iterates the live set in Storable order, not in registration order.
    return storableSet.iterator();
  }

  public void swizzle(Map<String,String> map) {
    
    for (Map.Entry<String,String> me :  map.entrySet()) {
      String key = me.getKey();
      Object val = me.getValue();
      if (val instanceof Storable) {
        map.put(key, ((Storable) val).getId());
      }
    }
  }


  ////////////////////////////////////////
  //  GC specific stuff
  ////////////////////////////////////////
  
  /**
   * 
   * Called on commit, increase reference count to sto
   */
  public void incRC(Storable sto) {
    if(sto == null) 
      return;
    if(logger.isDebugEnabled()) {
      logger.debug("incRC : "+sto);
    }
    refCounts.inc(sto);
  }
  
  /**
   * 
   * Called on commit, decrease reference count to sto
   */
  public void decRC(Storable sto) {
    if(sto == null)
      return;
    if(logger.isDebugEnabled()) {
      logger.debug("decRC : "+sto);
    }
    // Objects that were never counted are ignored. A count already at 0 still drops below zero,
    // which isReferrenced reports as unreferenced.
    if(!refCounts.containsKey(sto)) {
      return;
    }
    refCounts.inc(sto,-1);
  }
  
  /**
   * 
   * Return true if referrenced at least by once
   */
  
  public boolean isReferrenced(Storable sto) {
    if(sto == null)
      return false;
    // An object with no count entry reads as 0.
    return refCounts.getInt(sto,0)>0;
  }
}
