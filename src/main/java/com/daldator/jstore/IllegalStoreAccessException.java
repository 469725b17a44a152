package com.daldator.jstore;

/**
 * Raised when a store operation is used on a storable it cannot handle. Unchecked.
 */
public class IllegalStoreAccessException extends RuntimeException {

  /**
   * Carries no message or cause; the stack trace locates the misuse.
   */
  public IllegalStoreAccessException() {
    super();
  }
}
