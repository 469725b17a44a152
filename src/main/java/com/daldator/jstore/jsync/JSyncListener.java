package com.daldator.jstore.jsync;

/**
 * Listener on JSync events which allows to track low level JSync operations.
 */

public interface JSyncListener {

  /**
   * Callbacks receive one event per low-level JSync operation.
   */
  public static final String REVISION = "$Revision: 61968 $";

  /**
   * Called for each event; implementations should not assume a particular direction.
   */
  public void handleJSyncEvent(JSyncEvent jsyncEvent);
}
