package com.daldator.jstore.jsync;

import java.util.Map;
import java.util.TreeMap;

/**
 * JSync event for the update direction.
 * 
 * @see UpdateMessage
 */
public class UpdateJSyncEvent extends JSyncEvent {

  /**
   * With the plain constructor these stay at zero and false. The IN and OUT constructors each fill
   * only their own subset.
   */
  protected int opCount;
  protected int fileCount;
  protected boolean partial, merge;
  protected int nbUU, nbUD, nbDU, nbDD;
  
  /**
   * Constructor
   * 
   * @param direction IN or OUT
   * @param updateMessage the Message sent or received
   * @param url the URL of the remote replica
   * @param statusCode the status code of the exchange
   */
  public UpdateJSyncEvent(int direction, UpdateMessage updateMessage, String url, int statusCode) {
    super(direction, updateMessage, url, statusCode);
  }
  
  /**
   * UpdateJSyncEvent IN constructor
   * @param updateMessage the received update message
   * @param url the URL of the remote replica
   * @param statusCode the status code of the exchange
   * @param nbOp the number of operation of the message
   * @param nbFile the number of file of the message
   * @param merge the merge flag
   * @param nbUU the number of UU conflicts
   * @param nbUD the number of UD conflicts
   * @param nbDU the number of DU conflicts
   * @param nbDD the number of DD conflicts
   */
  public UpdateJSyncEvent(UpdateMessage updateMessage, String url, int statusCode,
      int nbOp, int nbFile, boolean merge, 
      int nbUU, int nbUD, int nbDU, int nbDD) {
    // IN events record the merge flag and the four conflict counts; partial stays false.
    this(IN, updateMessage, url, statusCode);
    this.opCount = nbOp;
    this.fileCount = nbFile;
    this.merge = merge;
    this.nbUU = nbUU;
    this.nbUD = nbUD;
    this.nbDU = nbDU;
    this.nbDD = nbDD;
  }
  
  /**
   * UpdateJSyncEvent OUT constructor
   * 
   * @param updateMessage the sent update message
   * @param url the URL of the remote replica
   * @param statusCode the status code of the exchange
   * @param nbOp the number of operation in the message
   * @param nbFile the number of file in the message
   * @param partial flag is true when not all file have been sent
   */
  public UpdateJSyncEvent(UpdateMessage updateMessage, String url, int statusCode, int nbOp, int nbFile, boolean partial) {
    // OUT events record only the partial flag; merge and the conflict counts stay at their
    // defaults.
    this(OUT, updateMessage, url, statusCode);
    this.opCount = nbOp;
    this.fileCount = nbFile;
    this.partial = partial;
  }
  
  @Override
  public String getAction() {
    return "update";
  }
  
  @Override
  public Map<String, String> getJSyncLoggerExtraInfo() {
    // TreeMap keeps keys sorted, so the extra info comes out in a stable order, e.g. merge, nbDD,
    // nbDU, nbFiles, nbOps, nbUD, nbUU.
    TreeMap<String, String> info = new TreeMap<String, String>();
    info.put("nbOps", "" + opCount);
    info.put("nbFiles", "" + fileCount);
    // Direction decides which fields are meaningful; any other direction value yields only nbOps
    // and nbFiles.
    if (IN == direction) {
      info.put("merge", ""+ merge);
      // Conflicts
      info.put("nbUU", "" + nbUU);
      info.put("nbUD", "" + nbUD);
      info.put("nbDU", "" + nbDU);
      info.put("nbDD", "" + nbDD);
    } 
    if (OUT == direction) {
      info.put("partial", ""+ partial);
    }
    return info;
  }
}
