package com.daldator.jstore.jsync;

/**
 * Event that carries only an id and a URL, reported with the action "removeReplica".
 */
public class RemoveReplicaJSyncEvent extends JSyncEvent {

  public RemoveReplicaJSyncEvent(int id, String url) {
    super(id, url);
  }

  @Override
  public String getAction() {
    return "removeReplica";
  }
}
