package com.daldator.jstore;

import java.io.IOException;

/**
 * Compacts the log of a store: the log is rewritten from the objects in memory.
 */
public class LogCleaner {

  Store store;

  public LogCleaner(Store store) {
    this.store = store;
  }

  public void clean() throws IOException {
    // The log is rebuilt from memory only, so the store must be loaded first.
    store.generateLogFromMemory(null);
  }
}
