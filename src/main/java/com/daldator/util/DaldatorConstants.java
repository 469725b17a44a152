package com.daldator.util;

/**
 * Constants shared by the Daldator packages.
 */
public interface DaldatorConstants {

  /**
   * Line end used in the XML written for other tools.
   */
  public static final String CRLF = "\r\n";
}
