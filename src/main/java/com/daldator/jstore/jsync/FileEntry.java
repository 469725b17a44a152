/*
 * Describes one file to fetch: its url, relative path, modification time, size and ticket, plus
 * the marker file and replica urid used while it is queued. toXml writes a single file element and
 * the Element constructor reads the same attributes back, so an entry can be saved to a marker
 * file and reloaded.
 */
package com.daldator.jstore.jsync;

import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;

import org.jdom.Element;

public class FileEntry implements Comparable<FileEntry> {

  public static final String REVISION = "$Revision: 27753 $";

  private String url;

  // relative path info
  private String path;

  /**
   * Milliseconds, compared by FileFetcher against File.lastModified of the local copy.
   */
  private long lastModified;

  private long size;

  private String ticket;

  // On the downloader side a handler is needed to know if the file marker
  // needs to be deleted
  private File fileMarker;

  // urid of the replica which possess this file
  private String urid;

  /**
   * Cache filled on the first getFilename call.
   */
  private String filename;

  public FileEntry(String url, String filepath, long lastModified, long fileSize, String ticket) {
    this.url = url;
    this.path = filepath;
    this.lastModified = lastModified;
    this.size = fileSize;
    this.ticket = ticket;
  }

  /**
   * Absent attributes leave the string fields null; lastModified and size get 0 as the Util.toLong
   * fallback.
   */
  public FileEntry(Element fileElm) {
    this.url = fileElm.getAttributeValue("url");
    this.path = fileElm.getAttributeValue("path");
    this.lastModified = Util.toLong(fileElm.getAttributeValue("lastModified"), 0);
    this.size = Util.toLong(fileElm.getAttributeValue("size"), 0);
    this.ticket = fileElm.getAttributeValue("ticket");
    String fileMarkerString = fileElm.getAttributeValue("fileMarker");
    // The marker is set only when the attribute exists, so it stays null for an element without
    // one.
    if (fileMarkerString != null) {
      this.fileMarker = new File(fileMarkerString);
    }
    this.urid = fileElm.getAttributeValue("urid");
  }

  public String toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append("<file");
    // Values are normalized, so a url or path holding markup characters reads back unchanged.
    sb.append(" url='").append(XmlUtil.normalize(this.url)).append("'");
    sb.append(" path='").append(XmlUtil.normalize(path)).append("'");
    sb.append(" lastModified='").append(lastModified).append("'");
    sb.append(" size='").append(size).append("'");
    sb.append(" ticket='").append(XmlUtil.normalize(ticket)).append("'");
    // fileMarker and urid are written only when non-empty, so an entry from
    // FileFetcher.addDownloadFile keeps both through the marker round trip.
    if (Util.notEmpty(fileMarker)) {
      sb.append(" fileMarker='").append(XmlUtil.normalize(fileMarker.toString())).append("'");
    }
    if (Util.notEmpty(urid)) {
      sb.append(" urid='").append(XmlUtil.normalize(urid.toString())).append("'");
    }
    sb.append("/>\n");
    return sb.toString();
  }

  /**
   * Returns the last element of path, for example "docs/a/report.pdf" gives "report.pdf". It is
   * computed once and then served from filename.
   */
  public String getFilename() {
    if (this.path == null) {
      return null;
    }
    if (this.filename == null) {
      this.filename = (new File(path)).getName();
    }
    return this.filename;
  }

  /**
   * Default Comparable implementation: compare path lexicographically
   */
  public int compareTo(FileEntry fe) {
    // Uses String order, so "B.txt" sorts before "a.txt"; a null path on either side throws
    // NullPointerException.
    return path.compareTo(fe.path);
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public String getTicket() {
    return ticket;
  }

  public void setTicket(String ticket) {
    this.ticket = ticket;
  }

  @Override
  public String toString() {
    // Returns the path, which is what log lines such as FileFetcher's skip messages print.
    return path;
  }

  public File getFileMarker() {
    return fileMarker;
  }

  public void setFileMarker(File fileMarker) {
    this.fileMarker = fileMarker;
  }

  public String getUrid() {
    return urid;
  }

  public void setUrid(String urid) {
    this.urid = urid;
  }

}
