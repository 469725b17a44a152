/*
 * Event for a join message, passing direction, message, URL and status code to JSyncEvent under
 * the action "join".
 */
package com.daldator.jstore.jsync;

public class JoinJSyncEvent extends JSyncEvent {

  public JoinJSyncEvent(int direction, JoinMessage msg, String url, int statusCode) {
    super(direction, msg, url, statusCode);
  }

  @Override
  public String getAction() {
    return "join";
  }

}
