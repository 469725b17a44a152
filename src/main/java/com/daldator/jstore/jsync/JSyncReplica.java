/*
 * Keeps a local store in step with other replicas by exchanging messages. A replica joins at most
 * one leader and can itself lead a group of members, so changes flow up and down a tree. Outgoing,
 * update() pushes the log entries the leader lacks (updateLeader) and then the entries each
 * out-of-date member lacks (updateGroup), choosing entries by comparing progress tables of stamps.
 * Incoming, processMessage checks a message against the replica's current role and dispatches it
 * under processMessageLock; an update is either appended or, when local entries diverge, merged
 * with them, rewritten into the log and partly replayed. Every outcome becomes a JSyncEvent passed
 * to notify, and the leader, the group map and the store (whose storeAccessLock guards log reads
 * and rewrites) are the shared state.
 */
package com.daldator.jstore.jsync;

import com.daldator.jstore.LogEntry;
import com.daldator.jstore.LogException;
import com.daldator.jstore.LogManagerSyncHandler;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.jstore.Store;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;


/**
 * Used as one shared instance built by getInstance; the constructor is private.
 */
public class JSyncReplica implements JSyncConstants {

  public static final String REVISION = "$Revision: 74139 $";

  private static final Logger logger = Logger.getLogger(JSyncReplica.class);

  /**
   * The single instance; getStatus reads its role through this field rather than through this.
   */
  static JSyncReplica replica;

  Store store;

  String url;

  /**
   * Null means not joined, which is what isJoined tests. Set by doJoin on an accepted ack and
   * cleared by doDisjoin and processSuggestJoinMessage; its progress table is the baseline for
   * what updateLeader sends.
   */
  ReplicaInfo leader;

  /**
   * Members that joined this replica, keyed by urid. A non-empty map is what makes this replica a
   * leader. The map is synchronized per call, so iterating its values needs a lock on the map, as
   * getOutOfDateReplicaSet takes.
   */
  Map<String, ReplicaInfo> groupMap;

  /**
   * When false, checkJoinMessage rejects every incoming join.
   */
  boolean canBeJoined = true;

  /**
   * When false, a replica that has members refuses to join another one.
   */
  boolean canLeaderJoin = false;

  Set<JSyncListener> listenerSet = new HashSet<JSyncListener>();

  JSyncLogger jsyncLogger;

  /**
   * Cap on entries per update message when positive. With the default -1 the size test in
   * updateLeader always passes, so the list is still filtered by getRefinedOpList but never cut
   * short.
   */
  long maxOpPerUpdate = -1;

  /**
   * True while a join request is in flight; checkUpdateMessage then accepts updates from any
   * sender.
   */
  boolean isJoining = false;

  /**
   * When true, joins and incoming updates trigger pushes to the group and the leader without
   * waiting for an explicit update() call.
   */
  boolean autoUpdate = true;

  /**
   * Serializes the handling of messages that passed checkMessage.
   */
  Object processMessageLock = new Object();

  /**
   * Created by initFileFetcher only when syncFiles is set; null otherwise.
   */
  FileFetcher fileFetcher;

  boolean syncFiles = false;

  File fileDir;

  /**
   * Target of join(); also the target used after a suggest-join.
   */
  String leaderUrl = null;

  File downloadDir;

  long downloadInterval;

  private JSyncReplica(Store store, String url, boolean syncFiles, boolean canBeJoined, boolean canLeaderJoin,
      boolean autoUpdate, File logFile, File fileDir, File downloadDir, long downloadInterval, String leaderUrl) {
    this.store = store;
    this.url = url;
    this.syncFiles = syncFiles;
    this.canBeJoined = canBeJoined;
    this.canLeaderJoin = canLeaderJoin;
    this.autoUpdate = autoUpdate;
    // Wrapped so that member messages handled on other threads can add and remove entries while
    // updates read the map.
    this.groupMap = Collections.synchronizedMap(new HashMap<String, ReplicaInfo>());
    this.jsyncLogger = new JSyncLogger(logFile);
    this.fileDir = fileDir;
    this.downloadDir = downloadDir;
    this.downloadInterval = downloadInterval;
    this.leaderUrl = leaderUrl;
  }

  /**
   * Creates the fetcher at most once, and only while syncFiles is on. Turning syncFiles off later
   * leaves an existing fetcher in place.
   */
  private void initFileFetcher() {
    if (fileFetcher != null) {
      return;
    }
    if (syncFiles) {
      fileFetcher = new FileFetcher(this, fileDir, downloadDir, downloadInterval);
    }
  }

  /**
   * Only the first call builds the instance; later calls return it and ignore every argument.
   */
  public static JSyncReplica getInstance(Store store, String url, boolean syncFiles, boolean canBeJoined,
      boolean canLeaderJoin, boolean autoUpdate, File logFile, File fileDir, File downloadDir, long downloadInterval,
      String leaderUrl) {
    if (replica != null)
      return replica;
    replica = new JSyncReplica(store, url, syncFiles, canBeJoined, canLeaderJoin, autoUpdate, logFile, fileDir,
        downloadDir, downloadInterval, leaderUrl);
    replica.initFileFetcher();
    return replica;
  }

  public String getUrid() {
    return store.getUrid();
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean getSyncFiles() {
    return syncFiles;
  }

  public void setSyncFiles(boolean syncFiles) {
    this.syncFiles = syncFiles;
    // Turning file sync on after construction needs the fetcher that downloadFiles feeds.
    initFileFetcher();
  }

  public void setAutoUpdate(boolean f) {
    autoUpdate = f;
  }

  public void setMaxOpPerUpdate(long maxOpPerUpdate) {
    this.maxOpPerUpdate = maxOpPerUpdate;
  }

  public long getMaxOpPerUpdate() {
    return maxOpPerUpdate;
  }

  public boolean isJoined() {
    return leader != null;
  }

  public ReplicaInfo getLeader() {
    return leader;
  }

  public StampTable getProgressTable() {
    return store.getProgressTable();
  }

  public Stamp getProgressStamp() {
    return store.getProgressStamp();
  }

  /**
   * A replica is a leader exactly while it has at least one member, so it stops being one when its
   * last member disjoins or is removed.
   */
  public boolean isLeader() {
    return !groupMap.isEmpty();
  }

  /**
   * A super leader heads the tree; a sub leader has members and a leader of its own.
   */
  public boolean isSuperLeader() {
    return isLeader() && getLeader() == null;
  }

  public boolean isSubLeader() {
    return isLeader() && getLeader() != null;
  }

  /**
   * Known means the current leader or a member of this group; null is never known.
   */
  public boolean isKnownReplica(String urid) {
    if (urid == null)
      return false;
    if (leader != null && urid.equals(leader.getUrid())) {
      return true;
    }
    if (getReplicaMap().containsKey(urid)) {
      return true;
    }
    return false;
  }

  public void removeReplica(String urid) {
    groupMap.remove(urid);
  }

  public Map<String, ReplicaInfo> getReplicaMap() {
    return groupMap;
  }

  /**
   * Dereferences the leader, so call it only while joined.
   */
  public boolean needForUpdate() {
    return leader.isOutOfDate(getProgressTable(), false);
  }

  public JSyncLogger getLogger() {
    return jsyncLogger;
  }

  public String getStatusLabel(int status, Locale locale) {
    return jsyncLogger.getStatusLabel(status, locale);
  }

  public String toString() {
    return getUrid();
  }

  /**
   * Combines the two roles: leader with a leader is a sub leader, leader without one is a leader,
   * joined without members is a member, neither is lone.
   */
  public String getStatus() {
    if (replica.isLeader()) {
      if (replica.isJoined())
        return STATUS_SUBLEADER;
      return STATUS_LEADER;
    }
    if (replica.isJoined())
      return STATUS_MEMBER;
    return STATUS_LONE;
  }


  /**
   * Joins the configured leaderUrl, records and broadcasts the result, and returns its status
   * code.
   */
  public int join() {
    JSyncEvent evt = doJoin(leaderUrl);
    notify(evt);
    return evt.getStatusCode();
  }

  /**
   * Sends this replica's urid, URL and progress table to the target and, on an OK ack, records the
   * target as leader. Status codes other than OK are returned as the event's status without
   * changing the leader.
   */
  private JSyncEvent doJoin(String replicaUrl) {

    logger.debug("doJoin: ---------------------------");
    // Only blocked when canLeaderJoin is off; with it on, a leader joining makes it a sub leader.
    if (!canLeaderJoin && isLeader()) {
      logger.warn("join: Leader cannot join. Aborted");
      return new JoinJSyncEvent(JSyncEvent.OUT, null, replicaUrl, SC_LEADER_CANNOT_JOIN);
    }

    logger.info("doJoin: send the JoinMessage to " + replicaUrl);
    JoinMessage joinMsg = new JoinMessage(getUrid(), url, getProgressTable());
    AckMessage ack;
    // Set before sending because the leader may push an update while this call is still waiting
    // for the ack.
    isJoining = true;
    ack = JSyncUtil.sendMessage(replicaUrl, joinMsg);
    // An accepted join stays joining until the leader is recorded, so that the update the leader
    // sends right after its ack is not refused.
    isJoining = ack != null && ack.getStatus() == SC_OK;
    logger.debug("doJoin: ack received");
    if (ack == null) {
      logger.warn("doJoin: null ack message");
      logger.debug("doJoin: ---------------------------");
      return new JoinJSyncEvent(JSyncEvent.OUT, joinMsg, replicaUrl, SC_NO_ACK);
    }
    JoinJSyncEvent evt = new JoinJSyncEvent(JSyncEvent.OUT, joinMsg, replicaUrl, ack.getStatus());

    if (ack.getStatus() != SC_OK) {
      logger.warn("doJoin: " + JSyncUtil.getStatusPhrase(ack.getStatus()));
      logger.debug("doJoin: ---------------------------");
      return evt;
    }

    // The ack's urid and progress table become the leader's identity and the starting point for
    // the first updateLeader.
    leader = new ReplicaInfo(ack.getUrid(), replicaUrl, ack.getProgressTable(), new Date());
    // Cleared only once the leader is recorded, so updates are then accepted through the leader
    // check instead.
    isJoining = false;
    logger.info("doJoin: successfull join with leader " + leader);

    // Pushes the local entries the leader lacks right after joining.
    if (autoUpdate) {
      logger.debug("doJoin: update leader");
      updateLeader();
    }

    logger.debug("doJoin: ---------------------------");
    return evt;
  }

  /**
   * Asks each previously known replica to join this one; individual status codes are not combined
   * or returned.
   */
  public void globalSuggestJoin(JSyncPreviousReplicaManager previousReplicaManager) {
    for (String previousUrl : previousReplicaManager.getPreviousReplica()) {
      suggestJoin(previousUrl);
    }
  }

  public int suggestJoin(String replicaUrl) {
    JSyncEvent evt = doSuggestJoin(replicaUrl);
    notify(evt);
    return evt.getStatusCode();
  }

  /**
   * Only sends the request and reports the ack status; whether the target then joins happens on
   * the target's side.
   */
  private JSyncEvent doSuggestJoin(String replicaUrl) {

    logger.info("doSuggestJoin: send the JoinMessage to " + replicaUrl);
    SuggestJoinMessage suggestJoinMsg = new SuggestJoinMessage(getUrid(), url);

    AckMessage ack = JSyncUtil.sendMessage(replicaUrl, suggestJoinMsg);

    logger.debug("doSuggestJoin: ack received");
    if (ack == null) {
      logger.warn("doSuggestJoin: null ack message");
      logger.debug("doSuggestJoin: ---------------------------");
      return new SuggestJoinJSyncEvent(JSyncEvent.OUT, suggestJoinMsg, replicaUrl, SC_NO_ACK);
    }
    SuggestJoinJSyncEvent evt = new SuggestJoinJSyncEvent(JSyncEvent.OUT, suggestJoinMsg, replicaUrl, ack.getStatus());

    if (ack.getStatus() != SC_OK) {
      logger.warn("doSuggestJoin: " + JSyncUtil.getStatusPhrase(ack.getStatus()));
      logger.debug("doSuggestJoin: ---------------------------");
      return evt;
    }
    logger.info("doSuggestJoin: successfull suggestjoin with replicaUrl " + replicaUrl);
    logger.debug("doSuggestJoin: ---------------------------");
    return evt;
  }

  public int disjoin() {
    JSyncEvent evt = doDisjoin();
    notify(evt);
    return evt.getStatusCode();
  }

  /**
   * Tells the leader this replica leaves and forgets the leader locally.
   */
  private JSyncEvent doDisjoin() {

    logger.debug("disjoin: ---------------------------");
    if (!isJoined()) {
      logger.warn("disjoin: You must join a replica before disjoining. Aborted");
      logger.debug("disjoin: ---------------------------");
      return new DisjoinJSyncEvent(JSyncEvent.OUT, null, null, SC_NO_SEND);
    }

    String leaderReplicaUrl = leader.getUrl();
    DisjoinMessage disjoinMsg = new DisjoinMessage(getUrid());
    AckMessage ack;
    ack = JSyncUtil.sendMessage(leaderReplicaUrl, disjoinMsg);

    // Cleared whatever the ack, so the replica counts as disjoined even when the leader is
    // unreachable.
    leader = null;

    if (ack == null) {
      logger.debug("disjoin: ---------------------------");
      return new DisjoinJSyncEvent(JSyncEvent.OUT, disjoinMsg, leaderReplicaUrl, SC_NO_ACK);
    }


    logger.debug("disjoin: ---------------------------");
    return new DisjoinJSyncEvent(JSyncEvent.OUT, disjoinMsg, leaderReplicaUrl, ack.getStatus());
  }

  /**
   * Pushes upward first, then downward. An SC_UNKNOWN_URID reply means the leader no longer lists
   * this replica, so the call rejoins and returns the join status, skipping the group for this
   * round; any other failure also skips the group.
   */
  public int update() {
    if (isJoined()) {
      int status = updateLeader();
      if (status != SC_OK) {
        if (status == SC_UNKNOWN_URID) {
          logger.info("My leader did not remember me! It should have been restarted. Try to join it again.");
          return join();
        }
        return status;
      }
    }
    if (!groupMap.isEmpty()) {
      int status = updateGroup();
      if (status != SC_OK)
        return status;
    }
    return SC_OK;
  }

  /**
   * Loops sending the entries the leader lacks until one exchange needs no retry. Each pass starts
   * from the leader's last acknowledged table, so a partial acceptance makes the next pass send
   * only what is still missing.
   */
  public int updateLeader() {

    logger.debug("updateLeader: ---------------------------");

    if (!isJoined()) {
      logger.warn("updateLeader: I must join a replica before sending my updates. Aborted");
      logger.debug("updateLeader: ---------------------------");
      JSyncEvent evt = new UpdateJSyncEvent(JSyncEvent.OUT, null, null, SC_NO_SEND);
      notify(evt);
      return evt.getStatusCode();
    }

    UpdateMessage updateMsg = null;
    try {
      StampTable prevLeaderPT = null;
      StampTable leaderPT = null;
      boolean retry = false;
      boolean twiceSameMessage = false;

      while (true) {
        leaderPT = leader.getProgressTable();
        // Null when the leader's table already covers every local stamp, which ends the loop with
        // OK.
        Stamp startStamp = leaderPT.getBehindStamp(getProgressTable());
        if (startStamp == null) {
          logger.debug("updateLeader: no new ops.");
          logger.debug("updateLeader: ---------------------------");
          return SC_OK;
        }
        logger.debug("updateLeader: find new ops since stamp " + startStamp);
        // Entries whose stamp comes from the leader are left out, since they originated there.
        List<StorableLogEntry> opList = getNewOps(startStamp, leaderPT, leader.getUrid());
        // Filtering and capping is skipped when the list is already within the limit.
        if (opList.size() > maxOpPerUpdate) {
          opList = getRefinedOpList(opList, leaderPT);
        }
        Set<FileEntry> fileSet = getFileSet(opList);
        // A copy taken before sending, so the comparison with the ack uses the table the message
        // actually reported.
        StampTable localPT = new StampTable(getProgressTable());
        updateMsg = new UpdateMessage(getUrid(), localPT, opList, fileSet);

        logger.info("updateLeader: send UpdateMessage (" + updateMsg.getOpList().size() + " ops, "
            + updateMsg.getFileSet().size() + " files)");

        AckMessage ack = JSyncUtil.sendMessage(leader.getUrl(), updateMsg);
        if (ack == null) {
          logger.warn("updateLeader: update fails : no ack");
          logger.debug("updateLeader: ---------------------------");
          JSyncEvent evt = new UpdateJSyncEvent(JSyncEvent.OUT, updateMsg, leader.getUrl(), SC_NO_ACK);
          notify(evt);
          return evt.getStatusCode();
        }
        logger.debug("updateLeader: ack received");

        // On a timeout, the same message is sent once more before giving up until the next sync
        if (ack.getStatus() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
          if (!twiceSameMessage) {
            logger.info("updateLeader: leader '" + leader + "' did not reply (408). Retry now.");
            retry = true;
            twiceSameMessage = true;
          } else {
            logger.info("updateLeader: leader '" + leader + "' did not reply (408). Will retry at the next sync.");
            retry = false;
          }
        } else {
          StampTable ackStampTable = ack.getProgressTable();

          prevLeaderPT = leader.getProgressTable();
          leader.setProgressTable(ackStampTable);
          logger.debug("updateLeader: leader PT: " + leader.getProgressTable());

          // An unchanged table stops the loop, since resending would compute the same entries
          // again.
          if (ackStampTable.equals(prevLeaderPT)) {
            logger.info("updateLeader: leader '" + leader + "' has not been updated at all.");
            retry = false;
          } else if (localPT.isPartiallyGreaterThan(ackStampTable)) {
            logger.info("updateLeader: leader '" + leader + "' has been partially updated (" + ackStampTable + ").");
            retry = true;
          } else {
            logger.info("updateLeader: leader '" + leader + "' has been fully updated.");
            retry = false;
          }
        }
        // Reported as OK with the sizes of this pass, including timeouts; retry tells listeners
        // another pass follows.
        JSyncEvent evt = new UpdateJSyncEvent(updateMsg, leader.getUrl(), SC_OK, Util.getSize(opList), Util
            .getSize(fileSet), retry);
        notify(evt);
        if (!retry) {
          logger.debug("updateLeader: ---------------------------");
          return ack.getStatus();
        }
      }
    } catch (LogException e) {
      logger.warn("updateLeader: an exception occured while updating leader", e);
      logger.debug("updateLeader: ---------------------------");
      JSyncEvent evt = new UpdateJSyncEvent(JSyncEvent.OUT, updateMsg, leader.getUrl(), SC_INTERNAL_SERVER_ERROR);
      notify(evt);
      return SC_UNKNOWN;
    }
  }

  /**
   * Collects the members whose tables lag behind the local one, reads the candidate entries from
   * the log once for all of them, then sends each member only what its own table lacks. Members
   * that do not ack are dropped from the group. Members that timed out for the first time in this
   * call, or that accepted only part of a message, are tried again in another round with the same
   * candidate list until none remain.
   */
  public int updateGroup() {

    logger.debug("updateGroup: ---------------------------");
    UpdateMessage updateMsg = null;
    ReplicaInfo replicaInfo = null;
    try {

      Set<ReplicaInfo> replicaInfoSet = getOutOfDateReplicaSet();
      logger.debug("updateGroup: out of date replica: " + replicaInfoSet);
      if (replicaInfoSet.isEmpty()) {
        logger.debug("updateGroup: replicas are up to date.");
        logger.debug("updateGroup: ---------------------------");
        return SC_OK;
      }

      // One log read covers every member by starting at the earliest stamp any of them lacks.
      List<StorableLogEntry> opList = getNewOps(replicaInfoSet);
      logger.debug("getNewOps.size: " + opList.size());

      Set<ReplicaInfo> outOfDateReplicaSet = replicaInfoSet;
      Set<ReplicaInfo> retriedReplicaSet = new HashSet<ReplicaInfo>();
      Set<ReplicaInfo> partiallyUpdatedReplicaSet = new HashSet<ReplicaInfo>();

      while (outOfDateReplicaSet != null) {
        for (ReplicaInfo ri : outOfDateReplicaSet) {
          replicaInfo = ri;
          logger.debug("updateGroup: Update replica '" + ri + "' (pt: " + ri.getProgressTable() + ")");

          // Narrows the shared list to what this member's table lacks, capped by maxOpPerUpdate
          // when positive.
          List<StorableLogEntry> refinedOpList = getRefinedOpList(opList, ri.getProgressTable());

          Set<FileEntry> refinedFileSet = getFileSet(refinedOpList);
          logger.debug("updateGroup: refinedFileSet:" + refinedFileSet);
          if (Util.isEmpty(refinedOpList)) {
            logger.debug("updateGroup: replica '" + ri + "' is uptodate. Do not update");
            continue;
          }

          // Snapshot of the local table sent with the message and later compared with the member's
          // ack.
          StampTable prevLeaderPT = new StampTable(getProgressTable());
          updateMsg = new UpdateMessage(getUrid(), prevLeaderPT, refinedOpList, refinedFileSet);

          logger.info("updateGroup: send UpdateMessage to replica '" + ri + "' (" + ri.getUrl() + ") ("
              + updateMsg.getOpList().size() + " ops, " + updateMsg.getFileSet().size() + " files)");
          AckMessage ack = JSyncUtil.sendMessage(ri.getUrl(), updateMsg);
          if (ack == null) {
            JSyncEvent evt = new UpdateJSyncEvent(updateMsg, ri.getUrl(), SC_NO_ACK, Util
                .getSize(refinedOpList), Util.getSize(refinedFileSet), false);
            notify(evt);
            logger.warn("updateGroup: replica '" + ri + "' did not ack. Remove it");
            // A member that cannot be reached is removed outright; it must join again to receive
            // updates.
            removeReplica(ri.getUrid());
            evt = new RemoveReplicaJSyncEvent(JSyncEvent.INTERNAL, ri.getUrid());
            notify(evt);
            continue;
          }

          boolean retry = false;
          if (ack.getStatus() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            // retriedReplicaSet lasts for the whole call, so each member gets at most one extra
            // attempt after a timeout.
            if (!retriedReplicaSet.contains(ri)) {
              logger.info("updateGroup: replica '" + ri + "' did not replied (408). Retry now.");
              retriedReplicaSet.add(ri);
              retry = true;
              partiallyUpdatedReplicaSet.add(ri);
            } else {
              logger.info("updateGroup: replica '" + ri + "' did not replied (408). Will retry at the next sync.");
            }
          } else {
            StampTable ackStampTable = ack.getProgressTable();
            StampTable prevPT = ri.getProgressTable();
            // The member's acknowledged table replaces its old one, so the next round's refinement
            // sends only the remaining entries.
            ri.setProgressTable(ackStampTable);
            ri.setLastAckDate(new Date());
            logger.debug(ri + " newPT: " + ackStampTable);
            logger.debug(ri + " prevPT: " + prevPT);

            // An unchanged table is not retried, which keeps the rounds finite.
            if (ackStampTable.equals(prevPT)) {
              logger.info("updateGroup: replica '" + ri + "' has not been updated at all.");
            } else if (prevLeaderPT.isPartiallyGreaterThan(ackStampTable)) {
              partiallyUpdatedReplicaSet.add(ri);
              retry = true;
              logger.info("updateGroup: replica '" + ri + "' has been partially updated (" + ackStampTable + ").");
            } else {
              logger.info("updateGroup: replica '" + ri + "' has been fully updated.");
            }
          }

          JSyncEvent evt = new UpdateJSyncEvent(updateMsg, ri.getUrl(), ack.getStatus(), Util.getSize(refinedOpList),
              Util.getSize(refinedFileSet), retry);
          notify(evt);
        }

        // Ends the loop unless this round produced members needing another attempt; those become
        // the next round's set.
        outOfDateReplicaSet = null;

        if (Util.notEmpty(partiallyUpdatedReplicaSet)) {
          logger.info("updateGroup: some replicas (" + Util.join(partiallyUpdatedReplicaSet, ",")
              + ") have been partially updated. Try to update them again.");
          outOfDateReplicaSet = partiallyUpdatedReplicaSet;
          partiallyUpdatedReplicaSet = new HashSet<ReplicaInfo>();
        }
      }

      logger.debug("updateGroup: ---------------------------");
      return SC_OK;
    } catch (Exception e) {
      logger.warn("updateGroup: an exception occured while updating group", e);
      logger.debug("updateGroup: ---------------------------");
      JSyncEvent evt = new UpdateJSyncEvent(JSyncEvent.OUT, updateMsg, replicaInfo == null ? "" : replicaInfo.getUrl(),
          SC_INTERNAL_SERVER_ERROR);
      notify(evt);
      return SC_UNKNOWN;
    }
  }


  /**
   * Picks the members whose tables lag behind the local progress table.
   */
  private Set<ReplicaInfo> getOutOfDateReplicaSet() {
    Set<ReplicaInfo> replicaInfoSet = new HashSet<ReplicaInfo>();
    StampTable pt = getProgressTable();
    // Required for iterating a synchronized map's values safely.
    synchronized (groupMap) {
      for (ReplicaInfo ri : groupMap.values()) {
        if (ri.isOutOfDate(pt))
          replicaInfoSet.add(ri);
      }
    }
    return replicaInfoSet;
  }

  /**
   * Builds the group's start stamp and the element-wise minimum table, then reads entries with no
   * upstream exclusion. Re-entering storeAccessLock inside the inner getNewOps is allowed because
   * Java monitors are reentrant.
   */
  private List<StorableLogEntry> getNewOps(Set<ReplicaInfo> replicaInfoSet) throws LogException {
    synchronized (store.storeAccessLock) {
      Stamp startStamp = getStartStamp(replicaInfoSet);

      StampTable minProgressTable = buildMinProgressTable(replicaInfoSet);

      return getNewOps(startStamp, minProgressTable, null);

    }
  }

  /**
   * Parses the log from startStamp with a sync handler and keeps each entry that the minimum table
   * does not yet cover and that did not originate from upstreamUrid. A null upstreamUrid excludes
   * nothing.
   */
  private List<StorableLogEntry> getNewOps(Stamp startStamp, StampTable minProgressTable, String upstreamUrid)
      throws LogException {
    synchronized (store.storeAccessLock) {
      if (logger.isDebugEnabled()) {
        logger.debug("getNewOps: startStamp: " + startStamp);
        logger.debug("getNewOps: minProgressTable: " + minProgressTable);
      }
      LogManagerSyncHandler sgh = new LogManagerSyncHandler(startStamp, minProgressTable);
      store.parseLog(sgh, startStamp);
      List<StorableLogEntry> suffixList = sgh.getLogEntryList();
      logger.debug("getNewOps: suffixList.size(): " + suffixList.size());

      List<StorableLogEntry> opList = new ArrayList<StorableLogEntry>();
      for (StorableLogEntry logEntry : suffixList) {
        Stamp opStamp = logEntry.getStamp();

        // Ops coming from the upstream replica are not sent back to it
        boolean notFromUpstream = upstreamUrid == null || !upstreamUrid.equals(opStamp.getUrid());

        boolean unknownToMinTable = minProgressTable.isLesserThanStamp(opStamp, true);

        if (notFromUpstream && unknownToMinTable)
          opList.add(logEntry);
      }
      logger.debug("getNewOps: opList: " + opList);
      return opList;
    }
  }

  /**
   * With file sync off no files are listed, so messages carry an empty set.
   */
  private Set<FileEntry> getFileSet(List<StorableLogEntry> opList) throws LogException {
    if (!syncFiles) {
      return Collections.emptySet();
    }
    return JSyncUtil.extractFilesFromLogEntries(opList, fileDir, getUrl());
  }

  /**
   * Folds every member's behind stamp into the smallest one with Stamp.min, starting from null;
   * with an empty set the result stays null.
   */
  private Stamp getStartStamp(Set<ReplicaInfo> replicaInfoSet) {
    logger.debug("getStartStamp:");
    Stamp minStamp = null;
    StampTable localPT = getProgressTable();
    for (ReplicaInfo ri : replicaInfoSet) {
      Stamp behindStamp = ri.getProgressTable().getBehindStamp(localPT);
      minStamp = Stamp.min(minStamp, behindStamp);
      logger.debug("ri=" + ri + " -> behind=" + behindStamp + " -> min=" + minStamp);
    }
    return minStamp;
  }

  /**
   * Starts from the local table and narrows it with each member's table through getMinTable, so an
   * entry passes the later filter only if at least one of these tables lacks it.
   */
  private StampTable buildMinProgressTable(Set<ReplicaInfo> replicaInfoSet) {
    StampTable minPT = getProgressTable();
    for (ReplicaInfo ri : replicaInfoSet) {
      minPT = ri.getProgressTable().getMinTable(minPT);
    }
    return minPT;
  }

  /**
   * Keeps entries the given table ranks behind (compareLogEntry below zero) in list order. Only
   * kept entries count toward the cap: with maxOpPerUpdate 3 and five entries where the second is
   * already known, the result is the first, third and fourth.
   */
  private List<StorableLogEntry> getRefinedOpList(List<StorableLogEntry> opList, StampTable progressTable) {
    List<StorableLogEntry> refinedOpList = new ArrayList<StorableLogEntry>();
    for (StorableLogEntry logEntry : opList) {
      if (progressTable.compareLogEntry(logEntry) < 0)
        refinedOpList.add(logEntry);
      if (maxOpPerUpdate > 0 && refinedOpList.size() >= maxOpPerUpdate) {
        logger.info("getRefinedOpList: max op reached (" + maxOpPerUpdate + " ops / update)");
        break;
      }
    }
    return refinedOpList;
  }

  /**
   * Checks the message before taking the lock; a rejected message gets an ack with the error
   * status and the local progress table, and false is returned. Each handler writes its own ack. A
   * message of any other type is not answered and returns false.
   */
  public boolean processMessage(OutputStream out, Message msg) throws IOException {

    JSyncEvent evt = checkMessage(msg);
    if (evt != null) {
      logger.warn("processMessage: bad message: " + JSyncUtil.getStatusPhrase(evt.getStatusCode()));
      JSyncUtil.writeAck(out, store.getUrid(), evt.getStatusCode(), store.getProgressTable());
      notify(evt);
      return false;
    }

    synchronized (processMessageLock) {
      boolean processed = false;
      if (msg instanceof UpdateMessage) {
        processed = processUpdateMessage(out, (UpdateMessage) msg);
      } else if (msg instanceof JoinMessage) {
        processed = processJoinMessage(out, (JoinMessage) msg);
      } else if (msg instanceof SuggestJoinMessage) {
        processed = processSuggestJoinMessage(out, (SuggestJoinMessage) msg);
      } else if (msg instanceof DisjoinMessage) {
        processed = processDisjoinMessage(out, (DisjoinMessage) msg);
      }
      return processed;
    }
  }

  /**
   * Only joins and updates are checked; suggest-join and disjoin messages are accepted from any
   * sender.
   */
  private JSyncEvent checkMessage(Message msg) {
    if (msg instanceof UpdateMessage) {
      return checkUpdateMessage((UpdateMessage) msg);
    } else if (msg instanceof JoinMessage) {
      return checkJoinMessage((JoinMessage) msg);
    }
    return null;
  }

  /**
   * Rejects a join when joins are disabled, when the urid is empty, or when it is this replica's
   * own urid. A known member joining again from the same URL is accepted and replaces its entry;
   * from a different URL it is refused.
   */
  JSyncEvent checkJoinMessage(JoinMessage msg) {
    String urid = msg.getUrid();
    if (!canBeJoined || Util.isEmpty(urid) || getUrid().equals(urid)) {
      return new JoinJSyncEvent(JSyncEvent.IN, msg, msg.getUrl(), SC_JOIN_REJECTED);
    }

    if (isLeader()) {
      ReplicaInfo oldReplicaInfo = groupMap.get(urid);
      if (oldReplicaInfo != null && !oldReplicaInfo.getUrl().equals(msg.getUrl())) {
        return new JoinJSyncEvent(JSyncEvent.IN, msg, msg.getUrl(), SC_URID_ALREADY_ADDED);
      }
    }

    return null;
  }

  /**
   * Accepts updates while a join is in flight, from the current leader, or from a member. A leader
   * answers an unknown urid with SC_UNKNOWN_URID, which makes the sender's update() rejoin; a
   * replica with no members answers SC_BAD_LEADER.
   */
  private JSyncEvent checkUpdateMessage(UpdateMessage msg) {

    String urid = msg.getUrid();
    if (isJoining)
      return null;

    if (isJoined() && urid.equals(leader.getUrid())) {
      return null;
    }

    if (isLeader()) {
      if (groupMap.containsKey(urid))
        return null;
      else
        return new UpdateJSyncEvent(JSyncEvent.IN, msg, null, SC_UNKNOWN_URID);
    } else {
      return new UpdateJSyncEvent(JSyncEvent.IN, msg, null, SC_BAD_LEADER);
    }
  }

  /**
   * Registers the sender with the progress table it reported, overwriting any earlier entry for
   * that urid, then acks.
   */
  public boolean processJoinMessage(OutputStream out, JoinMessage msg) throws IOException {
    logger.debug("processJoin: ---------------------------");

    ReplicaInfo ri = new ReplicaInfo(msg.getUrid(), msg.getUrl(), msg.getProgressTable(), new Date());
    ri.setEnabled(true);
    groupMap.put(msg.getUrid(), ri);
    logger.info("processJoin: add replica '" + ri + "' pt:" + ri.getProgressTable());

    int status = SC_OK;
    logger.debug("processJoin: send acknowledge");
    // The ack goes out before updateGroup runs, and the joiner keeps isJoining set until it
    // records the leader, so the pushed update is accepted.
    JSyncUtil.writeAck(out, getUrid(), status, getProgressTable());
    JSyncEvent evt = new JoinJSyncEvent(JSyncEvent.IN, msg, msg.getUrl(), status);
    notify(evt);

    if (autoUpdate && ri.isOutOfDate(getProgressTable())) {
      updateGroup();
    }
    JSyncPreviousReplicaManager.addReplica(ri, new Date());
    logger.debug("processJoin: ---------------------------");
    return true;
  }

  /**
   * Drops the current leader locally without sending it a disjoin, acks, then runs join() on a new
   * thread so this handler returns without waiting. join() targets the configured leaderUrl.
   */
  public boolean processSuggestJoinMessage(OutputStream out, SuggestJoinMessage msg) throws IOException {

    logger.debug("processSuggestJoin: ---------------------------");

    if (isJoined()) {
      logger.info("processSuggestJoinMessage: remove locally connection to leader " + getLeader().getUrid());
      leader = null;
    }
    int status = SC_OK;
    logger.debug("processSuggestJoin: send acknowledge");
    JSyncUtil.writeAck(out, getUrid(), SC_OK, getProgressTable());

    final Thread thread = new Thread(new Runnable() {
      public void run() {
        join();
      }
    });

    thread.start();

    JSyncEvent evt = new SuggestJoinJSyncEvent(JSyncEvent.IN, msg, msg.getUrl(), status);
    notify(evt);
    logger.debug("processSuggestJoin: ---------------------------");
    return true;
  }

  /**
   * Removes the sender from the group; an unknown urid changes nothing and still gets an OK ack.
   */
  public boolean processDisjoinMessage(OutputStream out, DisjoinMessage msg) throws IOException {

    logger.debug("processDisjoin: ---------------------------");

    logger.info("processDisjoin: remove replica " + msg.getUrid());
    groupMap.remove(msg.getUrid());

    int status = SC_OK;
    JSyncUtil.writeAck(out, getUrid(), status, getProgressTable());
    JSyncEvent evt = new DisjoinJSyncEvent(JSyncEvent.IN, msg, null, status);
    notify(evt);
    logger.debug("processDisjoin: ---------------------------");
    return true;
  }

  /**
   * Applies a batch of entries from the leader or a member. If no local entry exists past the
   * point where the two sides diverge, the entries are appended; otherwise the local divergent
   * suffix and the received entries are merged, the log is rewritten from the first divergent
   * local entry and the merged suffix is replayed. Conflicts are then counted by the last
   * operation each side made on each shared object.
   */
  public boolean processUpdateMessage(OutputStream out, UpdateMessage msg) throws IOException {

    logger.debug("processUpdate: ---------------------------");

    logger.info("processUpdate: msg from " + msg.getUrid() + " (" + msg.getOpList().size() + " ops, "
        + msg.getFileSet().size() + " files)");

    // Files are queued for download before any entry is applied, and the count is reported in the
    // event.
    int downloadFilesCount = downloadFiles(msg);

    // Entries already covered by the local table are dropped; if none remain, the ack is sent
    // without triggering further pushes.
    List<StorableLogEntry> sndOpList = cleanSndOpList(msg.getOpList());
    if (sndOpList.isEmpty()) {
      logger.info("processUpdate: once cleaned, the opList is empty.");
      processUpdateAckAndClean(out, msg, false);
      return true;
    }

    logger.debug("processUpdate: sndOpList: " + sndOpList);
    Map<String, List<StorableLogEntry>> sndSequenceMap = getSequenceMap(sndOpList);

    // The first remaining entry's stamp is lowered to the sender's behind stamp, the earliest
    // local stamp the sender lacks, so local entries the sender has not seen count as divergent.
    Stamp minStamp = sndOpList.get(0).getStamp();
    logger.debug("processUpdate: sndOpList minStamp: " + minStamp);
    StampTable senderPT = msg.getProgressTable();
    logger.debug("processUpdate: sender PT: " + senderPT);
    Stamp behindStamp = senderPT.getBehindStamp(getProgressTable(), false);
    logger.debug("processUpdate: behind stamp: " + behindStamp);
    if (behindStamp != null) {
      minStamp = Stamp.min(minStamp, behindStamp);
    }
    logger.debug("processUpdate: minStamp: " + minStamp);

    List<StorableLogEntry> rcvOpList = null;
    Map<String, List<StorableLogEntry>> rcvSequenceMap = null;
    Set<String> conflictIdSet = null;

    synchronized (store.storeAccessLock) {
      // A local table beyond minStamp means local entries exist after the divergence point and
      // must be read back.
      if (getProgressTable().isGreaterThan(minStamp, true)) {

        if (logger.isDebugEnabled()) {
          logger.debug("processUpdate: minStamp (" + minStamp + ") < PT (" + getProgressTable()
              + ") -> find divergent suffix");
        }
        int lineNumber = store.getStampLineNumber(minStamp);
        if (lineNumber == 0) {
          Stamp lastKnownStamp = getProgressTable().getStamp(minStamp.getUrid());
          if (lastKnownStamp != null) {
            lineNumber = store.getStampLineNumber(lastKnownStamp);
            if (logger.isDebugEnabled()) {
              logger.debug("processUpdate: minStamp (" + minStamp + ") is unknown, start parsing from stamp "
                  + lastKnownStamp);
            }
          }
        }

        if (logger.isDebugEnabled()) {
          logger.debug("processUpdate: start parsing from line " + lineNumber);
        }
        // No filter table is given, so every entry from minStamp onward is collected.
        LogManagerSyncHandler sgh = new LogManagerSyncHandler(minStamp, null);
        store.parseLog(sgh, lineNumber);
        rcvOpList = sgh.getLogEntryList();
        logger.debug("processUpdate: rcvOpList: " + rcvOpList);

        rcvSequenceMap = sgh.getDataMap();

      }

      if (logger.isTraceEnabled()) {
        logger.trace("processUpdate: rcvSequenceMap: ");
        printSequenceMap(rcvSequenceMap);
        logger.trace("processUpdate: sndSequenceMap: ");
        printSequenceMap(sndSequenceMap);
      }

      // Nothing local diverges, so the received entries are simply appended; on this path the ack
      // and any pushes run while storeAccessLock is still held.
      if (rcvOpList == null || rcvOpList.isEmpty() || rcvSequenceMap == null || rcvSequenceMap.isEmpty()) {
        logger.info("processUpdate: no divergence, simply append " + sndOpList.size() + " new ops");
        store.appendAndProcessSuffix(sndOpList);
        processUpdateAckAndClean(out, msg, true);
        JSyncEvent evt = new UpdateJSyncEvent(msg, null, SC_OK, sndOpList.size(), downloadFilesCount, false, 0, 0, 0,
            0);
        notify(evt);
        return true;
      }

      // Objects touched on both sides; getSequenceMap has already removed objects created and
      // deleted within one side's batch.
      conflictIdSet = Util.interSet(rcvSequenceMap.keySet(), sndSequenceMap.keySet());

      logger.debug("processUpdate: conflictSet: " + conflictIdSet);
      // Merge the local divergent ops with the received ones, then rewrite and replay the log from there
      TreeSet<StorableLogEntry> newLogSuffix = getNewSuffix(rcvOpList, sndOpList);
      logger.debug("processUpdate: new suffix: " + newLogSuffix);

      LogEntry start = rcvOpList.get(0);
      logger.info("processUpdate: replace the divergent suffix from " + start + " (" + start.getLineNumber()
          + ").");

      // Everything from the first divergent local entry onward is replaced by the merged suffix.
      store.replaceSuffix(newLogSuffix, start, true);

      logger.debug("processUpdate: Play the new suffix");
      playNewSuffix(newLogSuffix, rcvSequenceMap, sndSequenceMap);
    }


    // Sent after the lock is released; acks the sender and may push the result to the group and
    // the leader.
    processUpdateAckAndClean(out, msg, true);

    int divUpdateUpdateCount = 0;
    int divUpdateDeleteCount = 0;
    int divDeleteUpdateCount = 0;
    int divDeleteDeleteCount = 0;

    // E.g. a local delete followed by the sender's update of the same object counts as
    // delete-update.
    for (String conflictId : conflictIdSet) {
      List<StorableLogEntry> sndOpConflictList = sndSequenceMap.get(conflictId);
      List<StorableLogEntry> rcvOpConflictList = rcvSequenceMap.get(conflictId);
      StorableLogEntry sndLogEntry = sndOpConflictList.get(sndOpConflictList.size() - 1);
      StorableLogEntry rcvLogEntry = rcvOpConflictList.get(rcvOpConflictList.size() - 1);
      if (rcvLogEntry.isUpdate() && sndLogEntry.isUpdate()) {
        divUpdateUpdateCount++;
      } else if (rcvLogEntry.isUpdate() && sndLogEntry.isDelete()) {
        divUpdateDeleteCount++;
      } else if (rcvLogEntry.isDelete() && sndLogEntry.isUpdate()) {
        divDeleteUpdateCount++;
      } else if (rcvLogEntry.isDelete() && sndLogEntry.isDelete()) {
        divDeleteDeleteCount++;
      }
    }
    JSyncEvent evt = new UpdateJSyncEvent(msg, null, SC_OK, sndOpList.size(), downloadFilesCount, true,
        divUpdateUpdateCount, divUpdateDeleteCount, divDeleteUpdateCount, divDeleteDeleteCount);
    notify(evt);

    return true;
  }

  /**
   * Acks with the local progress table. For a real update, the sender's table is advanced to the
   * local stamp for the sender's urid, so its own entries are not sent back, and with autoUpdate
   * the change is pushed to the group and, when it did not come from the leader, up to the leader
   * too.
   */
  private void processUpdateAckAndClean(OutputStream out, UpdateMessage msg, boolean isUpdate) throws IOException {

    logger.debug("processUpdate: send the update ack");
    int status = SC_OK;
    JSyncUtil.writeAck(out, store.getUrid(), status, store.getProgressTable());

    if (!isUpdate) {
      logger.debug("processUpdate: ---------------------------");
      return;
    }

    String replicaUrid = msg.getUrid();
    ReplicaInfo senderRI = groupMap.get(replicaUrid);

    if (isJoined() && replicaUrid.equals(leader.getUrid())) {
      senderRI = leader;
    }

    JSyncEvent evt = new UpdateJSyncEvent(JSyncEvent.IN, msg, null, status);
    notify(evt);

    if (isLeader()) {
      // The leader's table is only refreshed by the acks that updateLeader receives.
      if (senderRI != leader) {
        logger.debug("processUpdate: update progressTable of " + senderRI);
        senderRI.getProgressTable().putStamp(getProgressTable().getStamp(replicaUrid));
        senderRI.setLastUpdateDate(new Date());
      }

      if (autoUpdate) {
        updateGroup();

        // Forwarding up is skipped for updates that came from the leader, which already has them.
        if (isJoined() && senderRI != leader) {
          updateLeader();
        }
      }
    }
    logger.debug("processUpdate: ---------------------------");
  }


  /**
   * Returns the number of files queued: 0 when no file directory is set, file sync is off or the
   * message lists no files.
   */
  int downloadFiles(UpdateMessage msg) {
    if (fileDir == null) {
      return 0;
    }
    if (!syncFiles) {
      return 0;
    }
    Set<FileEntry> fileSet = msg.getFileSet();
    if (Util.isEmpty(fileSet)) {
      return 0;
    }
    fileFetcher.addDownloadFile(fileSet, msg.getUrid());
    return fileSet.size();
  }

  /**
   * Removes, in place from the given list, every entry the local table already covers
   * (compareLogEntry zero or above) and returns that same list.
   */
  List<StorableLogEntry> cleanSndOpList(List<StorableLogEntry> opList) {
    StampTable pt = getProgressTable();

    for (Iterator<StorableLogEntry> i = opList.iterator(); i.hasNext();) {
      StorableLogEntry logEntry = i.next();
      if (pt.compareLogEntry(logEntry) >= 0) {
        logger.debug("processUpdate: cleanSndOpList: remove " + logEntry);
        i.remove();
      }
    }

    return opList;
  }

  /**
   * Only called at trace level, though it writes at debug level.
   */
  void printSequenceMap(Map<String, List<StorableLogEntry>> sequenceMap) {
    if (sequenceMap == null)
      return;
    for (Map.Entry<String, List<StorableLogEntry>> entry : sequenceMap.entrySet()) {
      logger.debug("processUpdate: " + entry.getKey());
      List<StorableLogEntry> listLogEntry = entry.getValue();

      if (listLogEntry != null) {
        for (StorableLogEntry logEntry : listLogEntry) {
          logger.debug("processUpdate: " + logEntry.getStamp());
        }
      }
    }
  }


  /**
   * Groups entries by object id, keeping their order. A delete arriving for an object whose
   * recorded sequence starts with a create removes that object from the map, so an object created
   * and destroyed within the batch leaves no sequence: create, update, delete on x gives no key,
   * while update, delete gives [update, delete]. Later entries for the same id start a new
   * sequence.
   */
  TreeMap<String, List<StorableLogEntry>> getSequenceMap(List<StorableLogEntry> logEntryList) {
    TreeMap<String, List<StorableLogEntry>> dataMap = new TreeMap<String, List<StorableLogEntry>>();
    for (StorableLogEntry logEntry : logEntryList) {
      if (logEntry.isDelete()) {
        List<StorableLogEntry> listLogEntry = dataMap.get(logEntry.getID());
        if (listLogEntry != null && listLogEntry.get(0).isCreate()) {
          dataMap.remove(logEntry.getID());
          continue;
        }
      }
      List<StorableLogEntry> listLogEntry = dataMap.get(logEntry.getID());
      if (listLogEntry == null) {
        listLogEntry = new ArrayList<StorableLogEntry>();
        dataMap.put(logEntry.getID(), listLogEntry);
      }
      listLogEntry.add(logEntry);
    }
    return dataMap;
  }

  /**
   * Unites both suffixes in the natural order of StorableLogEntry, so two entries that compare as
   * equal end up as one. After an object's first delete in that order, every later entry for it is
   * dropped: a local delete of x followed by the sender's update of x keeps only the delete.
   */
  TreeSet<StorableLogEntry> getNewSuffix(List<StorableLogEntry> rcvLogSuffix, List<StorableLogEntry> sndLogSuffix) {

    TreeSet<StorableLogEntry> newLogSuffix = new TreeSet<StorableLogEntry>();
    newLogSuffix.addAll(rcvLogSuffix);
    newLogSuffix.addAll(sndLogSuffix);

    TreeSet<String> destroyedIdSet = new TreeSet<String>();

    for (Iterator<StorableLogEntry> i = newLogSuffix.iterator(); i.hasNext();) {
      StorableLogEntry logEntry = i.next();
      String objectId = logEntry.getID();
      if (destroyedIdSet.contains(objectId)) {
        logger.debug("getNewSuffix: skip logEntry " + logEntry.getStamp() + " (" + logEntry.getOperation()
            + " a dead object)");
        i.remove();
      } else if (logEntry.isDelete()) {
        destroyedIdSet.add(objectId);
      }
    }

    return newLogSuffix;
  }

  /**
   * Runs only the merged entries that mustBePlayed selects; every other entry just advances the
   * stamp so the progress table still covers it. Local entries are not run again because their
   * effect already exists in the store.
   */
  void playNewSuffix(TreeSet<StorableLogEntry> newLogSuffix, Map<String, List<StorableLogEntry>> rcvSequenceMap,
      Map<String, List<StorableLogEntry>> sndSequenceMap) {

    logger.debug("exec new suffix");

    for (StorableLogEntry logEntry : newLogSuffix) {
      if (mustBePlayed(logEntry, sndSequenceMap)) {
        logger.debug("processUpdate: exec logEntry " + logEntry.getStamp());
        store.processStorableLogEntry(logEntry);
      } else {
        store.updateStamp(logEntry.getStamp());
      }
    }
  }

  /**
   * Plays an entry only if the sender's batch touched its object, it acts on an object that still
   * exists (or creates one not yet present), and the sender's sequence does not both start with a
   * create and end with a delete.
   */
  boolean mustBePlayed(StorableLogEntry logEntry, Map<String, List<StorableLogEntry>> sndSequenceMap) {
    String id = logEntry.getID();

    List<StorableLogEntry> sndLogSequence = sndSequenceMap.get(id);

    if (sndLogSequence == null) {
      logger.debug("processUpdate: skip " + logEntry.getStamp() + " (pure rcv ops)");
      return false;
    }

    if (!logEntry.isCreate() && store.getStorable(id) == null) {
      logger.debug("processUpdate: skip " + logEntry.getStamp() + " (" + logEntry.getOperation() + " a dead object)");
      return false;
    }

    if (logEntry.isCreate() && store.getStorable(id) != null) {
      logger.debug("processUpdate: skip " + logEntry.getStamp() + " (object already created)");
      return false;
    }

    StorableLogEntry firstEntry = sndLogSequence.get(0);
    StorableLogEntry lastEntry = sndLogSequence.get(sndLogSequence.size() - 1);

    if (firstEntry.isCreate() && lastEntry.isDelete()) {
      logger.debug("processUpdate: skip " + logEntry.getStamp() + " (CU*D)");
      return false;
    }

    return true;
  }


  public void addListener(JSyncListener listener) {
    listenerSet.add(listener);
  }

  public void removeListener(JSyncListener listener) {
    listenerSet.remove(listener);
  }

  /**
   * Records the event in the sync log before calling listeners. A listener that throws is logged
   * and counted without stopping the others; the count is returned.
   */
  private int notify(JSyncEvent evt) {
    jsyncLogger.add(evt);
    int exceptionCount = 0;
    for (JSyncListener listener : listenerSet) {
      try {
        listener.handleJSyncEvent(evt);
      } catch (Exception e) {
        exceptionCount++;
        logger.warn("notify: an exception occured while notifying event " + evt, e);
      }
    }
    return exceptionCount;
  }

  /**
   * Stops file downloads, then leaves the leader if joined; members are not told.
   */
  public void close() {
    if (fileFetcher != null) {
      fileFetcher.close();
    }
    if (isJoined()) {
      disjoin();
    }
  }

  public String getLeaderUrl() {
    return leaderUrl;
  }

  public void setLeaderUrl(String leaderUrl) {
    this.leaderUrl = leaderUrl;
  }

  public boolean isCanBeJoined() {
    return canBeJoined;
  }

}
