package com.daldator.jstore.jsync;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Keeps, in a properties file, the URLs of replicas this store has been connected to, each with
 * the time in ms of its last addition. These URLs are offered as join candidates after a restart.
 */
public class JSyncPreviousReplicaManager implements JSyncConstants {

  private static final Logger logger = Logger.getLogger(JSyncPreviousReplicaManager.class);

  public static final String  REVISION = "$Revision: 30683 $";

  private boolean             suggestJoin;
  private String              explicitReplicaList;

  private File                previouslyConnectedReplicaFile;
  private JSyncReplica        replica;

  private static final long   PREVIOUS_REPLICA_TIMESTAMP  = 1471228928L;
  private static final long   PREVIOUS_REPLICA_MAX_ENTRIES = 100L;

  /**
   * One instance per JVM. It stays null until the first getInstance call, and the static
   * addReplica ignores calls made before then.
   */
  static JSyncPreviousReplicaManager instance = null;

  private Properties                 previouslyConnectedReplica;

  /**
   * Loading must come before trimming: managePreviouslyConnectedReplica rewrites the file from the
   * map that was just loaded.
   */
  private JSyncPreviousReplicaManager(boolean suggestJoin, String explicitReplicaList, File previouslyConnectedReplicaFile, JSyncReplica replica) {
    this.replica = replica;
    setSuggestJoin(suggestJoin);
    setExplicitReplicaList(explicitReplicaList);
    setPreviouslyConnectedReplicaFile(previouslyConnectedReplicaFile);
    loadPreviouslyConnectedReplicaFromFile();     
    // manage previouslyConnectedReplica map to avoid too many entry 
    managePreviouslyConnectedReplica();
  }

  public static JSyncPreviousReplicaManager getInstance(boolean suggestJoin, String explicitReplicaList, File previouslyConnectedReplicaFile, JSyncReplica replica) {
    // Once the instance exists, later arguments are ignored, including a different file or
    // replica.
    if (instance != null){
      return instance;
    }
    instance = new JSyncPreviousReplicaManager(suggestJoin, explicitReplicaList, previouslyConnectedReplicaFile, replica); 
    return instance;
  }
  
  public void setSuggestJoin(boolean suggestJoin) {
    this.suggestJoin = suggestJoin;
  }

  public void setExplicitReplicaList(String explicitReplicaList) {
    this.explicitReplicaList = explicitReplicaList;
  }

  public void setPreviouslyConnectedReplicaFile(File file) {
    previouslyConnectedReplicaFile = file;
  }
  
  /**
   * Return initial previous replica 
   * If explicitReplicaList is filled, use it to compute list Otherwise use previousReplica set
   */
  public Set<String> getPreviousReplica() {
    // Returns null, not an empty set, when joins are not suggested, so callers must check for
    // null.
    if (!suggestJoin){
      return null;
    }
    Set<String> initialCompetitorUrlSet = new TreeSet<>();
    // if an explicit competitor list is defined
    if (Util.notEmpty(explicitReplicaList)){
      // Splits on each single whitespace character, so two spaces in a row add an empty string to
      // the set.
      String[] initialCompetitorUrlTable = explicitReplicaList.split("\\s");
      for(int i = 0 ; i < initialCompetitorUrlTable.length ; i++) {
        initialCompetitorUrlSet.add(initialCompetitorUrlTable[i]);
      }
    }
    // use persisted previous competitors
    else {
      initialCompetitorUrlSet = getPreviouslyConnectedReplica();
    }
    // Remove all already add replica
    for(ReplicaInfo replicaInfo : replica.getReplicaMap().values()) {
      initialCompetitorUrlSet.remove(replicaInfo.getUrl());
    }
    return initialCompetitorUrlSet;
  }
  
  /**
   * This method has to be called when a replica is added to the replicas list
   * Used to fill set of previous replica
   * 
   * @param replicaInfo
   * @param date
   */
  public static synchronized void addReplica(ReplicaInfo replicaInfo, Date date) {
    if (instance == null) {
      logger.info("addReplica is called before init is ended");
      return;
    }
    instance.addReplicaUrl(replicaInfo, date);
  }

  public synchronized void addReplicaUrl(ReplicaInfo replicaInfo, Date date) {
    // The map is null when no file was set or the file could not be read. It is rebuilt here, so
    // the next persist overwrites the file with this single entry.
    if (previouslyConnectedReplica == null) {
      previouslyConnectedReplica = new Properties();
    }
    // Encode URL to avoid problem with some char as ':'
    previouslyConnectedReplica.put(Util.encodeUrl(replicaInfo.getUrl()), Long.toString(date.getTime()));
    // The whole map is rewritten on every addition.
    persistPreviouslyConnectedReplicaInFile();
  }
  
  private synchronized Set<String> getPreviouslyConnectedReplica() {
    Set<String> previousReplicaSet = new TreeSet<>();
    if (Util.notEmpty(previouslyConnectedReplica)) {
      for (Iterator  iterator = previouslyConnectedReplica.keySet().iterator(); iterator.hasNext();) {
        String urlEncoded = (String) iterator.next();
        previousReplicaSet.add(Util.decodeUrl(urlEncoded));
      }
    }
    return previousReplicaSet;
  }

  private void loadPreviouslyConnectedReplicaFromFile() {
    // With no file, the map stays null, and later trimming and persisting do nothing.
    if (previouslyConnectedReplicaFile == null) {
      return;
    }
    previouslyConnectedReplica = new Properties();
    if (previouslyConnectedReplicaFile.exists()) {
      FileInputStream fis = null;
      try {
        fis = new FileInputStream(previouslyConnectedReplicaFile);
        previouslyConnectedReplica.load(fis);
      } catch (IOException e) {
        logger.info("Exception to get replica url list from file", e);
        // A read failure leaves the map null, not half loaded, so a broken file is not trimmed and
        // written back.
        previouslyConnectedReplica = null;
      } finally {
        IOUtil.closeQuietly(fis);
      }
    }
  }

  private synchronized void persistPreviouslyConnectedReplicaInFile() {
    if (previouslyConnectedReplicaFile == null) {
      return;
    }
    // The file is created even when there is nothing to write. An empty file then loads as an
    // empty map.
    if (!previouslyConnectedReplicaFile.exists()) {
      try {
        previouslyConnectedReplicaFile.createNewFile();
      } catch (IOException e) {
        logger.warn("Enable to create file to persist replica list", e);
        return;
      }
    }
    if (previouslyConnectedReplica == null){
      logger.info("Collection of previously replica in memory is null : don't persist");
      return;
    }
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(previouslyConnectedReplicaFile);
      previouslyConnectedReplica.store(fos, "");
    } catch (FileNotFoundException e) {
      logger.warn(e);
    } catch (IOException e) {
      logger.info("Problem to persist list of replica url", e);
    } finally {
      IOUtil.closeQuietly(fos);
    }
  }
  
  /**
   * Clean previouslyConnectedReplica Properties in Memory to avoid too many
   * entries
   * Persist cleaned Properties in File
   */
  private synchronized void managePreviouslyConnectedReplica() {
    if (previouslyConnectedReplica == null){
      return;
    }
    // create a comparator to sort by timestamp, the most recent first
    Comparator comparator = new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        Map.Entry entry1 = (Map.Entry) o1;
        Map.Entry entry2 = (Map.Entry) o2;
        long ts1 = Long.parseLong((String) entry1.getValue());
        long ts2 = Long.parseLong((String) entry2.getValue());
        if (ts1 > ts2) {
          return -1;
        }
        else if ( ts1 < ts2){
          return 1;
        }
        return ((String) entry1.getKey()).compareTo((String) entry2.getKey());
      }
    };

    // create a sorted set and fill it with entry list
    SortedSet<Map.Entry> newSortedEntrySet = new TreeSet<>(comparator);
    // Only entries whose timestamp is above this limit are kept.
    long limitTimestamp = System.currentTimeMillis() - PREVIOUS_REPLICA_TIMESTAMP;
    for (Map.Entry entry : previouslyConnectedReplica.entrySet()) {
      long ts = Util.toLong((String)entry.getValue(), 0L);
      // If timestamp is lesser than limit timestamp, replica is too old, remove its entry  
      if (ts > limitTimestamp) {
        newSortedEntrySet.add(entry);
      }
    }
    Properties newPreviouslyConnectedReplica = new Properties();
    // put sorted valid replica is properties
    long count = 0;
    // At most PREVIOUS_REPLICA_MAX_ENTRIES entries are copied, the most recent ones. The count
    // keeps growing past the limit, but nothing more is copied.
    for (Map.Entry entry : newSortedEntrySet) {
      if (count < PREVIOUS_REPLICA_MAX_ENTRIES) {
        newPreviouslyConnectedReplica.put(entry.getKey(), entry.getValue());
      }
      count++;
    }
    previouslyConnectedReplica = newPreviouslyConnectedReplica;
    // persist new properties
    persistPreviouslyConnectedReplicaInFile();
  }
}
