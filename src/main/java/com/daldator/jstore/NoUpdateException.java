package com.daldator.jstore;

/**
 * Exception throw by the {@link Store} when update will certainly cause a
 * conflict with source.
 * 
 * 
 */
public class NoUpdateException extends Exception {

  public static final String REVISION = "$Revision: 14756 $";

  /**
   * A checked exception, so callers must handle the expected conflict.
   */
  public NoUpdateException(String msg) {
    super(msg);
  }

}
