package com.daldator.jstore.jsync;

/**
 * The JSync event for the suggestjoin direction.
 *
 * @see SuggestJoinMessage
 */
public class SuggestJoinJSyncEvent extends JSyncEvent {

  public SuggestJoinJSyncEvent(int direction, SuggestJoinMessage msg, String url, int statusCode) {
    super(direction, msg, url, statusCode);
  }

  @Override
  public String getAction() {
    // Action name for the suggestjoin direction, matching the XML element written by
    // SuggestJoinMessage.
    return "suggestjoin";
  }
}
