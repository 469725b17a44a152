/*
 * Event for a disjoin exchange that hands its arguments to JSyncEvent and reports the action
 * "disjoin".
 */
package com.daldator.jstore.jsync;

public class DisjoinJSyncEvent extends JSyncEvent {

  public DisjoinJSyncEvent(int direction, DisjoinMessage msg, String url, int statusCode) {
    super(direction, msg, url, statusCode);
  }

  @Override
  public String getAction() {
    return "disjoin";
  }
}
