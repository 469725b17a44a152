package com.daldator.io;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Reads the given streams one after the other; closing it closes them all.
 */
public class MultiInputStream extends SequenceInputStream {

  /**
   * Streams are read in array order, each closed once it is exhausted.
   */
  public MultiInputStream(InputStream[] streams) {
    super(Collections.enumeration(Arrays.asList(streams)));
  }
}
