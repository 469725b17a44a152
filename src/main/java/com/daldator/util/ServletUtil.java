/*
 * Wraps URLEncoder and URLDecoder with the UTF-8 charset. Every Java platform must support UTF-8,
 * so the checked UnsupportedEncodingException is rethrown unchecked as IllegalStateException.
 */
package com.daldator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encoding of form values, as a browser posts them (application/x-www-form-urlencoded, UTF-8).
 */
public class ServletUtil {

  public static String encodeURL(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public static String decodeURL(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
