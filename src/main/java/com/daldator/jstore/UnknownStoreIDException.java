/*
 * Unchecked exception with only a no-argument constructor, so it carries no message.
 */
package com.daldator.jstore;

public class UnknownStoreIDException extends RuntimeException {

  public static final String REVISION = "$Revision: 14756 $";

  public UnknownStoreIDException() {
    super();
  }

}
