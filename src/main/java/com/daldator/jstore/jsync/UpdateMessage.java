package com.daldator.jstore.jsync;

import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Concrete message for the JSync update direction.
 * 
 * <p>
 * Contains a table of timestamp, a list of operations
 * and optionnaly a set of files (through the {@link FileEntry} set).
 * </p>
 * 
 * <h2>XML representation</h2>
 * <pre>
 *   &lt;update&gt;
 *     &lt;pt&gt; [...] &lt;/pt&gt;
 *     &lt;ops&gt; [...]&lt;/ops&gt;
 *     [&lt;files&gt; [...]&lt;/files&gt;]
 *   &lt;/update&gt;
 * </pre>
 */
public class UpdateMessage extends Message {
  public static final String REVISION = "$Revision: 27753 $";
  
  /**
   * The progress table of the message
   */
  StampTable progressTable;
  
  /** 
   * The operations list, as a list of StorableLogEntry
   */
  List<StorableLogEntry> opList = new ArrayList<StorableLogEntry>();

  /**
   * Set of file entries
   */
  Set<FileEntry> fileSet = new TreeSet<FileEntry>();
  
  /**
   * Constructor with default value from message header
   * 
   * @param from URID to set from
   * @param progressTable Table of timestamps for all operations
   * @param opList list of operations
   * @param fileSet filset or null
   */
  public UpdateMessage(String from, StampTable progressTable, List<StorableLogEntry> opList, Set<FileEntry> fileSet) {
    super(from);
    
    // fileSet is not checked and may be null.
    if(opList == null || progressTable == null) {
      throw new IllegalArgumentException("opList and progressTable arguments must not be null");
    }

    this.progressTable = progressTable;
    this.opList = opList;
    // This replaces the default empty TreeSet, so it may be null; toXml writes the files block
    // only when Util.notEmpty(fileSet) holds.
    this.fileSet = fileSet;
  }
  
  /**
   * Constructor from the corresponding XML element
   * 
   * @param element JDOM element to parse
   */
  @SuppressWarnings("unchecked")
  public UpdateMessage(Element element) {
    super(element);

    // A missing pt element gives an empty table rather than null, so parsed messages always have a
    // progress table.
    progressTable = new StampTable();
    Element ptElm = element.getChild("pt");
    if (ptElm != null) {  
      for (Element stampElm : (List<Element>)ptElm.getChildren()) {
        String peerUrid = stampElm.getAttributeValue("urid");
        // Stamps without a urid are skipped. A urid with a missing or non-numeric time makes
        // Long.parseLong throw NumberFormatException, which aborts the whole parse.
        if (Util.notEmpty(peerUrid)) {
          long time = Long.parseLong(stampElm.getAttributeValue("time"));
          Stamp stamp = new Stamp(peerUrid, time);
          progressTable.putStamp(stamp);
        }
      }
    }

    Element opsElm = element.getChild("ops");
    if (opsElm != null) {
      for (Element op : (List<Element>)opsElm.getChildren()) {
        // The element name becomes the entry's tag, and all of its attributes become the entry's
        // attribute map.
        String tagName = op.getName();
        
        HashMap opAttr = XmlUtil.getAttributesAsMap(op);

        opList.add(new StorableLogEntry(tagName, opAttr));
      }
    }
    
    Element bodyElm = element.getChild("files");
    if (bodyElm != null) {
      for (Element fileElm: (List<Element>)bodyElm.getChildren()) {
        // TreeSet keeps files sorted and drops entries that FileEntry compares as equal.
        fileSet.add(new FileEntry(fileElm));
      }
    }
  }
  
  /**
   * @return a StampTable containing all timestamps
   */
  public StampTable getProgressTable() {
    return progressTable;
  }
  
  public List<StorableLogEntry> getOpList() {
    return opList;
  }
  
  public Set<FileEntry> getFileSet() {
    return fileSet;
  }
  
  @Override
  public String toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append(getXmlHeader() + "\n");    
    sb.append("  <update urid='" + urid + "'>" + "\n");
    // pt
    sb.append("    <pt>" + "\n");
    // The pt and ops blocks are always written, even when empty; only files is optional, matching
    // what the parsing constructor accepts.
    for (Stamp stamp : progressTable.getMap().values()) {
      sb.append("      " + stampToXml(stamp) + "\n");
    }
    sb.append("    </pt>" + "\n");
    // ops
    sb.append("    <ops>" + "\n");
    for (StorableLogEntry slo : opList) {
      sb.append("      " + slo.toXML() + "\n");
    }
    sb.append("    </ops>" + "\n");    
    // files
    if (Util.notEmpty(fileSet)) {
      sb.append("    <files>" + "\n");
      for (FileEntry fo: fileSet) {
        sb.append("      " + fo.toXml());    
      }
      sb.append("    </files>" + "\n");
    }
    sb.append("  </update>" + "\n");
    sb.append(getXmlFooter() + "\n");
    return sb.toString();
  }
}
