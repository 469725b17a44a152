/*
 * Downloads announced files, using XML marker files on disk as a lasting queue. addDownloadFile
 * writes one marker per FileEntry into the work directory and wakes the background thread started
 * by the constructor. run drains the work directory, waits, then rescans the retry directory. Each
 * marker is parsed back into a FileEntry, and processEntry deletes it on success or when an
 * identical file exists, rewrites it into retry for passing problems, or moves it to error
 * otherwise. addDownloadFile, run and close share the fetcher's monitor, and run gives it up only
 * while inside wait.
 */
package com.daldator.jstore.jsync;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class FileFetcher implements Runnable, JSyncConstants {

  public static final String REVISION = "$Revision: 21412 $";

  private static final Logger logger = Logger.getLogger(FileFetcher.class);

  JSyncReplica jsyncReplica;

  File tgtDir;

  File workDir;

  File retryDir;

  File errorDir;

  long downloadInterval;

  boolean fetcherRunning = true;

  Thread fetcherThread;

  /**
   * Work, retry and error directories live under baseDir; the daemon thread starts at once and
   * does not keep the JVM alive.
   */
  public FileFetcher(JSyncReplica jsyncReplica, File tgtDir, File baseDir, long downloadInterval) {
    this.jsyncReplica = jsyncReplica;
    this.tgtDir = tgtDir;
    this.workDir = new File(baseDir, "work");
    this.retryDir = new File(baseDir, "retry");
    this.errorDir = new File(baseDir, "error");
    this.downloadInterval = downloadInterval;

    tgtDir.mkdirs();
    workDir.mkdirs();
    retryDir.mkdirs();
    errorDir.mkdirs();

    logger.debug("tgtDir: " + tgtDir);
    logger.debug("workDir: " + workDir);
    logger.debug("retryDir: " + retryDir);
    logger.debug("errorDir: " + errorDir);

    // create download thread
    fetcherThread = new Thread(this, "JStore FileFetcher");
    fetcherThread.setDaemon(true);
    fetcherThread.start();

  }

  /**
   * Stamps the hosting replica urid on each caller entry before writing its marker. This blocks
   * until run is waiting, and notifyAll then wakes run early instead of after the full interval.
   */
  public synchronized void addDownloadFile(Set<FileEntry> fileSet, String replicaUrid) {
    for (FileEntry fileEntry : fileSet) {
      fileEntry.setUrid(replicaUrid);
      writeFileMarker(fileEntry, workDir);
    }
    notifyAll();
  }

  private void writeFileMarker(FileEntry fileEntry, File referenceDirectory) {
    PrintStream ps = null;
    try {
      // Marker names are the current millis, "_", then the file name, for example
      // "123_report.pdf".
      String fileMarkerName = System.currentTimeMillis() + "_" + fileEntry.getFilename().replace('/', '_');
      File fileMarker = new File(referenceDirectory, fileMarkerName);
      // The entry is pointed at the new marker before writing, so later delete or move calls act
      // on this file.
      fileEntry.setFileMarker(fileMarker);
      ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(fileMarker)));
      ps.println(fileEntry.toXml());
      ps.close();
    } catch (IOException e) {
      logger.warn("An exception occured will saving file marker for " + fileEntry.getPath(), e);
      try {
        if (ps != null) {
          ps.close();
        }
      } catch (Exception ee) {
      }
    }
  }

  private void processEntry(FileEntry fileEntry) {
    // While file sync is off, markers wait in the retry directory.
    if (!jsyncReplica.getSyncFiles()) {
      addRetryFileMarker(fileEntry);
      return;
    }

    String replicaUrid = fileEntry.getUrid();
    if (!jsyncReplica.isKnownReplica(replicaUrid)) {
      logger.debug("skip " + fileEntry + " since it is hosted by an unknown replica ("
          + replicaUrid + "). Will retry later.");
      addRetryFileMarker(fileEntry);
      return;
    }

    // The path is resolved under tgtDir, so a path such as "../x" is caught by the check below.
    File destFile = new File(tgtDir, fileEntry.getPath());

    if (!isInsideTargetDir(destFile)) {
      logger.error("Invalid file path (outside of target directory): " + fileEntry.getPath());
      addErrorFileMarker(fileEntry);
      return;
    }

    // compare size and lastModified date with the existing file
    boolean sameSize = (destFile.length() == fileEntry.getSize());
    // Times within 999 ms count as equal, for example 1500 and 2200 differ by 700. length() is 0
    // for a missing file, hence the exists() test.
    boolean sameLastModified = (Math.abs(destFile.lastModified() - fileEntry.getLastModified()) < 1000);

    if (destFile.exists() && sameSize && sameLastModified) {
      // file already exist, continue
      logger.info("skip \"" + fileEntry.getUrl() + "\" (same file already exists)");
      deleteFileMarker(fileEntry);
      return;
    }

    // proceed with download
    int statusCode;
    try {
      URL url = new URL(fileEntry.getUrl());
      logger.info("downloading... \"" + url + "\" to \"" + destFile + "\"");
      // IOUtil.downloadFile receives the expected modification time and the ticket and returns a
      // status code.
      statusCode = IOUtil.downloadFile(url, destFile, fileEntry.getLastModified(),
          fileEntry.getTicket());
    } catch (MalformedURLException e) {
      logger.warn("MalformedURLException", e);
      addErrorFileMarker(fileEntry);
      return;
    }

    if (statusCode == IOUtil.DOWNLOAD_ERROR) {
      // connection problem, will download again
      logger.warn("Cannot download " + fileEntry.getUrl() + ". Will retry later.");
      addRetryFileMarker(fileEntry);
      return;
    } else if (statusCode != HttpURLConnection.HTTP_OK) {
      // Something bad happen: log, delete the file and move the file marker to the error dir
      logger.error("Download failed (statusCode: " + statusCode + "): "
          + fileEntry.getUrl());
      // A non-200 reply removes whatever was written and files the marker as an error instead of
      // retrying.
      destFile.delete();
      addErrorFileMarker(fileEntry);
      return;
    }

    // Final check for the downloaded file, only on size
    boolean finalCheckOk = (destFile.exists() && (destFile.length() == fileEntry.getSize()));

    if (!finalCheckOk) {
      logger.error("Downloaded file is corrupted (" + fileEntry.getPath()
          + "). Remove it. Will retry later.");
      destFile.delete();
      addRetryFileMarker(fileEntry);
      return;
    }

    // everything is ok, remove the mark
    logger.info("Successfull download: " + fileEntry.getPath());
    deleteFileMarker(fileEntry);
  }

  /**
   * Canonical paths resolve ".." and links. The appended separator stops "/data/tgt2" from passing
   * as inside "/data/tgt". An IOException counts as outside.
   */
  private boolean isInsideTargetDir(File file) {
    try {
      String base = tgtDir.getCanonicalPath();
      String target = file.getCanonicalPath();
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return target.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Any exception while parsing or processing moves the marker into errorDir under the same name.
   */
  private void processFileMarker(File fileMarker) {
    try {
      SAXBuilder builder = new SAXBuilder(SAXParser.class.getName());
      Document doc = builder.build(fileMarker);
      Element root = doc.getRootElement();
      FileEntry fileEntry = new FileEntry(root);
      logger.info("process " + fileEntry.toXml());
      processEntry(fileEntry);
    } catch (Exception e) {
      logger.warn("An exception occured will processing file marker " + fileMarker, e);
      // A marker that cannot be processed goes to the error dir, so the scan does not repeat it.
      IOUtil.moveFile(fileMarker, new File(errorDir, fileMarker.getName()));
    }
  }

  private void deleteFileMarker(FileEntry fileEntry) {
    fileEntry.getFileMarker().delete();
  }

  /**
   * The retry marker is rewritten with a fresh timestamp name, even when the old one already sat
   * in retryDir.
   */
  private void addRetryFileMarker(FileEntry fileEntry) {
    fileEntry.getFileMarker().delete();
    writeFileMarker(fileEntry, retryDir);
  }

  /**
   * Error markers keep their name so they can be matched to the log lines.
   */
  private void addErrorFileMarker(FileEntry fileEntry) {
    File fileMarker = fileEntry.getFileMarker();
    File errorFileMarker = new File(errorDir, fileMarker.getName());
    IOUtil.moveFile(fileMarker, errorFileMarker);
  }

  /**
   * This thread runs in background and processes files which are in the work
   * and retry directories
   */
  public synchronized void run() {
    while (true) {

      // deal with files in the work dir before retry dirs
      if (!STATUS_LONE.equals(jsyncReplica.getStatus())) {
        logger.debug("Scan work dir...");
        File[] fileArray = workDir.listFiles();
        while (Util.notEmpty(fileArray)) {
          File fileMarker = fileArray[0];
          processFileMarker(fileMarker);
          fileArray = workDir.listFiles();
        }
      }
      // wait for new addDownloadFiles request
      try {
        logger.debug("Sleep for " + this.downloadInterval + " ms");
        // wait releases the monitor so addDownloadFile and close can enter. It returns after
        // downloadInterval ms or a notify, and interrupts are ignored.
        wait(downloadInterval);
      } catch (InterruptedException e) {
      }

      // Use to stop properly the thread
      if (!fetcherRunning) {
        logger.info("*** STOPPING *** Thread \"" + fetcherThread.getName()
            + "\" terminated");
        return;
      }

      // deal with files in the retry dir
      if (!STATUS_LONE.equals(jsyncReplica.getStatus())) {
        logger.debug("Scan retry dir...");
        // A snapshot of the directory: markers rewritten into retry during this pass get new names
        // and are picked up on the next round.
        File[] fileArray = retryDir.listFiles();
        for (int i = 0; i < fileArray.length; i++) {
          File fileMarker = fileArray[i];
          processFileMarker(fileMarker);
        }
      }
    }
  }

  /**
   * Does not wait for the thread to exit; it only sets the flag and wakes run.
   */
  public synchronized void close() {
    if (fetcherThread != null) {
      logger.debug("Requesting filefetcher thread to terminate... ");
      fetcherRunning = false;
      notifyAll();
    }
  }
}
