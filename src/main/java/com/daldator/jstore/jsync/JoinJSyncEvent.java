package com.daldator.jstore.jsync;

/**
 * Event for a join message received from another store, reported with the action "join".
 */
public class JoinJSyncEvent extends JSyncEvent {

  public JoinJSyncEvent(int id, JoinMessage msg, String origin, int status) {
    super(id, msg, origin, status);
  }

  @Override
  public String getAction() {
    return "join";
  }

}
