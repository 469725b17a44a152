package com.daldator.util;

import java.util.Comparator;

/**
 * Orders in the reverse order of the wrapped comparator.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ReverseComparator implements Comparator {

  Comparator comparator;

  public ReverseComparator(Comparator comparator) {
    this.comparator = comparator;
  }

  public int compare(Object o1, Object o2) {
    // Swapping the arguments reverses the order; a null wrapped comparator fails only here.
    return comparator.compare(o2, o1);
  }
}
