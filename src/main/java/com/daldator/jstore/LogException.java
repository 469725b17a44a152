package com.daldator.jstore;

import java.io.IOException;

/**
 * LogException is raised in case of a problem during the logging of a
 * {@link Storable} (probably a Java problem).
 * 
 * 
 * @see LogManager
 */
public class LogException extends IOException {

  public static final String REVISION = "$Revision: 27753 $";

  String msg;

  Exception nestedException;

  public LogException() {
  }

  public LogException(String msg) {
    this.msg = msg;
  }

  public LogException(String msg, Exception e) {
    this.msg = msg;
    this.nestedException = e;
  }

  /**
   * With a cause the message reads "msg : cause", e.g. "write failed : disk full"; msg alone may
   * be null.
   */
  public String getMessage() {
    if (nestedException != null) {
      return msg + " : " + nestedException.getMessage();
    } else {
      return msg;
    }
  }

  public Exception getNestedException() {
    return nestedException;
  }
}
