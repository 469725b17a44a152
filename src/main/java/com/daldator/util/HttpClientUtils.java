package com.daldator.util;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * HTTP calls through commons-httpclient.
 */
public class HttpClientUtils {

  /**
   * Posts the parameters as a form and returns the response body, or null when the peer did not
   * answer within timeoutMs. proxyId names the caller in the User-Agent header.
   */
  public static String postAndGetContent(String url, int timeoutMs, String proxyId, NameValuePair[] params,
      String charset) throws IOException {
    HttpClient client = new HttpClient();
    // The same limit applies to connecting and to each socket read.
    client.getHttpConnectionManager().getParams().setConnectionTimeout(timeoutMs);
    client.getHttpConnectionManager().getParams().setSoTimeout(timeoutMs);
    PostMethod post = new PostMethod(url);
    post.getParams().setContentCharset(charset);
    post.setRequestHeader("User-Agent", proxyId);
    post.setRequestBody(params);
    try {
      int status = client.executeMethod(post);
      // Any non-200 status, redirects included, is thrown as an IOException.
      if (status != 200) {
        throw new IOException("HTTP status " + status + " from " + url);
      }
      // The body is decoded with the given charset, whatever the response declares.
      return new String(post.getResponseBodyAsStream().readAllBytes(), charset);
    } catch (SocketTimeoutException e) {
      return null;
    } finally {
      // Releases the connection on every path, including the null return and thrown exceptions.
      post.releaseConnection();
    }
  }
}
