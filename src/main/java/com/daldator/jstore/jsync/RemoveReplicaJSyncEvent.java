package com.daldator.jstore.jsync;

/**
 * Event that carries only a direction and the URID of the removed replica, reported with the
 * action "removeReplica".
 */
public class RemoveReplicaJSyncEvent extends JSyncEvent {

  public RemoveReplicaJSyncEvent(int direction, String urid) {
    super(direction, urid);
  }

  @Override
  public String getAction() {
    return "removeReplica";
  }
}
