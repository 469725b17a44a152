package com.daldator.util;

import java.util.TreeMap;

/**
 * Sorted map from objects to int counters. Keys must be mutually comparable.
 */
public class ObjectIntTreeMap extends TreeMap<Object, Integer> {

  /**
   * Adds one to the counter of key, starting from 0.
   */
  public void inc(Object key) {
    inc(key, 1);
  }

  /**
   * Adds delta to the counter of key, starting from 0.
   */
  public void inc(Object key, int delta) {
    // Overflow wraps silently; for example, Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE. A
    // null key throws under natural ordering.
    put(key, getInt(key, 0) + delta);
  }

  /**
   * Returns the counter of key, or defaultValue when the key has none.
   */
  public int getInt(Object key, int defaultValue) {
    Integer value = get(key);
    return value == null ? defaultValue : value;
  }
}
