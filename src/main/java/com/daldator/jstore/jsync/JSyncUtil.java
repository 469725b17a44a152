/*
 * Carries JSync messages over HTTP and finds uploaded files to replicate. sendMessage posts a
 * message's XML as a form field named msg and turns the reply into an AckMessage through readAck,
 * readMessage and Message.parse. writeMessage and writeAck write the same msg=<URL-encoded XML>
 * form that readMessage strips and decodes, so both ends of a connection must use it.
 * extractFilesFromLogEntries scans log entry attribute values with a pattern that buildFilePattern
 * compiles once into a shared static field, and returns the existing files found under the
 * replicated directory. checkIP filters servlet requests by remote address, using one shared
 * matcher under a lock.
 */
package com.daldator.jstore.jsync;

import com.daldator.io.IOUtil;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.StorableLogEntry;
import com.daldator.util.HttpClientUtils;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletRequest;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.jdom.JDOMException;

public class JSyncUtil implements JSyncConstants {

  public static final String REVISION = "$Revision: 77069 $";

  public static final Logger logger = Logger.getLogger(JSyncUtil.class);

  //
  // Message send methods
  //
  
  private static final boolean USE_APACHE_HTTPCLIENT = Boolean.valueOf(System.getProperty("com.daldator.jstore.jsync.JSyncUtil.USE_APACHE_HTTPCLIENT", "true")).booleanValue();

  /**
   * Create an xml message from the message object.<br/> Open an url connection
   * and read the acknowledgement of the receiver.
   * 
   * @param baseUrl
   *          the base url without JSyncServlet and all query string parameters
   * @param msg
   *          the message to send
   * @return the acknowledgement of the receiver or null if sending failed
   */
  public static AckMessage sendMessage(String baseUrl, Message msg) {
    // The servlet name is appended directly, so baseUrl must already end with a slash.
    String url = baseUrl + "JSyncServlet";
    if (USE_APACHE_HTTPCLIENT) {
      try {
        logger.debug("Using Apache HttpClient");
        // 3 * 60 * 1000 = 180000 ms.
        int timeoutMs = 3*60*1000; // 3 minutes
        String proxyId = "JSync";
        
        // The XML goes in as a form parameter named msg, encoded as UTF-8.
        String content = HttpClientUtils.postAndGetContent(url, timeoutMs, proxyId, new NameValuePair[]{new NameValuePair("msg", msg.toXml())}, "UTF-8");
        
        // A null content gives a placeholder ack with status 408; a reply that cannot be parsed,
        // or that is not an ack, gives null.
        return readAck(content);
      } catch (Exception e) {
        logger.warn(e.getClass().getName()+" occured while sending a "+Util.getClassShortName(msg.getClass())+" to "+url, e); 
        return null;
      }
    } else {
      // Writes the body with writeMessage, which URL-encodes the XML itself, and then reads the
      // reply from the same connection.
      try {
        logger.debug("Using JVM HttpURLConnection");
        HttpURLConnection connection = IOUtil.openConnection(new URL(url), true, true, "POST");
        OutputStream os = connection.getOutputStream();
        // writeMessage closes its PrintStream, which also closes os, so the request body is
        // complete before the reply is read.
        writeMessage(os, msg);
        InputStream is = IOUtil.getInputStream(connection);
        return readAck(is);
      } catch (Exception e) {
        logger.warn(e.getClass().getName()+" occured while sending a "+Util.getClassShortName(msg.getClass())+" to "+url, e); 
        return null;
      }
    }   
  }

  /**
   * Read an Ack from an InputStream.
   * Return a message filled with invalid
   * informations if stream is null, or null if the ack cannot be read
   * @param is
   * @return
   */
  public static AckMessage readAck(InputStream is) {
    try {
      // A missing stream gives an ack with the placeholder URID "unknownURID", HTTP_CLIENT_TIMEOUT
      // (408) as status and an empty stamp table, so callers see a timeout rather than null.
      if (is == null)
        return new AckMessage("unknownURID", HttpURLConnection.HTTP_CLIENT_TIMEOUT, new StampTable());
      // Any failure, including a reply that parses to a non-ack message (ClassCastException), is
      // caught, and null is returned.
      return (AckMessage) readMessage(is);
    } catch (Exception e) {
      return null;
    }
  }
  
  public static AckMessage readAck(String s) {
    try {
      if (s == null)
        return new AckMessage("unknownURID", HttpURLConnection.HTTP_CLIENT_TIMEOUT, new StampTable());
      return (AckMessage) readMessage(s);
    } catch (Exception e) {
      return null;
    }
  }

  //
  // Message write and read Methods
  //

  public static void writeAck(OutputStream os, String urid, int ackStatus, StampTable mTable) {
    Message msg = new AckMessage(urid, ackStatus, mTable);
    writeMessage(os, msg);
  }

  public static void writeMessage(OutputStream os, Message msg) {
    if (logger.isTraceEnabled()) {
      logger.trace("msg: " + msg);
    }
    PrintStream out = null;
    try {
      out = new PrintStream(os, false, "UTF-8");
      out.print("msg" + "=" + ServletUtil.encodeURL(msg.toXml()));
    }
    catch (UnsupportedEncodingException e){
      logger.error(e, e);
    }
    finally {
      if (out != null){
        out.close();
      }
    }
  }

  public static Message readMessage(InputStream is) throws JDOMException, IOException { 
      ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
      IOUtil.copy(is, bos);
      return readMessage(bos.toString("UTF-8"));
  }

  public static Message readMessage(String s) throws JDOMException, IOException { 
    // Drops the first four characters ("msg=") without checking them; a shorter string throws, and
    // readAck turns that into null.
    String str = s.substring(("msg" + "=").length());
    if (logger.isTraceEnabled()) {
      logger.trace("msg: " + str);
    }
    // The rest is URL-decoded before parsing; for example "msg=%3Cjsync..." becomes "<jsync...",
    // which parse then reads.
    return Message.parse(ServletUtil.decodeURL(str));
  }

  /**
   * Shift non zero codes lower than 1000 into the JSync range by adding 1000
   */
  public static int cleanStatusCode(int code) {
    // Examples: 408 becomes 1408, 0 stays 0, 1200 stays 1200; a negative code such as -5 also gets
    // 1000 added and becomes 995.
    return (code != 0 && code < 1000) ? code + 1000 : code;
  }

  /**
   * The status phrase is equal to the status code followed by a " - " and the
   * friendly message corresponding to the code.
   */
  public static String getStatusPhrase(int code) {
    // Codes are shifted before lookup, so a raw 200 is looked up as 1200; an unmatched code still
    // gets " - Unknown status" after the shifted number.
    code = JSyncUtil.cleanStatusCode(code);
    switch (code) {
    case SC_OK:
      return code + " - OK";

    case SC_NO_SEND:
      return code + " - No Message Sent";

    case SC_JOIN_REJECTED:
      return code + " - Join Rejected";

    case SC_NO_ACK:
      return code + " - No Ack Message";

    case SC_BAD_MESSAGE:
      return code + " - Bad Message";

    case SC_BAD_ADDRESS:
      return code + " - Bad Address";

    case SC_UNKNOWN_URID:
      return code + " - Unknown URID";

    case SC_BAD_LEADER:
      return code + " - Bad Leader";

    case SC_URID_ALREADY_ADDED:
      return code + " - URID Already Added";

    case SC_INTERNAL_SERVER_ERROR:
      return code + " - Internal Server Error";

    default:
      return code + " - Unknown status";
    }
  }

  //
  // Files management
  //

  // Use static local to prevent the pattern to be compiled
  // each time we need it:
  static Pattern filePattern = null;

  static void buildFilePattern(String replicatedFile) {    
    // The pattern is compiled on the first call only; later calls return here whatever name they
    // pass. If compilation fails, filePattern stays null and the next call tries again.
    if (filePattern != null) {
      return;
    }
    Perl5Compiler matchPattern = new Perl5Compiler();
    try {
      String ignoreChar = " \\t\"';=\\[\\]\\&<>";             // non valid characters
      // With "upload" this gives one optional leading delimiter, then group 1 = "upload/" followed
      // by one or more characters that are not delimiters. In "='upload/wysiwyg2.gif' " group 1 is
      // "upload/wysiwyg2.gif".
      String pat = "[" + ignoreChar + "]?(" + replicatedFile + "/[^" + ignoreChar + "]+)";

      filePattern = matchPattern.compile(pat);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling file perl5 pattern", e);
    }
  }

  static Set<FileEntry> extractFilesFromLogEntries(List<StorableLogEntry> list, File replicatedFile, String baseUrl) {
    TreeSet<FileEntry> set = new TreeSet<>();
    // Returns an empty set, not null, when there is no directory or no entry.
    if (replicatedFile == null || list.isEmpty()) {
      return set;
    }
    // The matched text starts with the directory's own name, so paths are resolved against its
    // parent: "upload/apple.gif" becomes <parent>/upload/apple.gif.
    File parentFile = replicatedFile.getParentFile();
    String replicatedFileName = replicatedFile.getName(); // upload
    String replicatedFileUrl = baseUrl + replicatedFileName + "/"; // baseUrl + "upload/"

    JSyncUtil.buildFilePattern(replicatedFileName);
    Perl5Matcher matcher = new Perl5Matcher();
    // Multiline mode lets references on any line of a multi-line attribute value match.
    matcher.setMultiline(true);
    Iterator<StorableLogEntry> it = list.iterator();
    // iterate over all converted StorableLogEntry
    while (it.hasNext()) {
      StorableLogEntry entry = it.next();
      Map<String, String> attribs = entry.getAttributes();
      if (Util.isEmpty(attribs)) {
        continue;
      }
      // look in all attribute values
      for (String attrib : attribs.values()) {
        PatternMatcherInput input = new PatternMatcherInput(attrib);

        // Each contains call moves the input past the previous match, so "une image
        // upload/wiki2.gif et une autre upload/wiki3.gif" yields wiki2.gif and then wiki3.gif.
        while (matcher.contains(input, filePattern)) {
          MatchResult result = matcher.getMatch();
          String file = result.group(1); // upload/wysiwyg1.gif
          file = ServletUtil.decodeURL(file);

          // The reference is URL-decoded first, so "upload/L%27apostrophe.jpg" resolves to a file
          // named L'apostrophe.jpg.
          File uploadFile = new File(parentFile, file);
          // Directory references, names of files that don't exist, such as "upload/docs/", and
          // paths that lead out of the replicated directory are skipped.
          if (!(uploadFile.exists() && uploadFile.isFile())
              || !uploadFile.getAbsoluteFile().toPath().normalize().startsWith(replicatedFile.getAbsoluteFile().toPath().normalize())) {
            continue;
          }
          String filePath = IOUtil.getRelativePath(replicatedFile, uploadFile);
          // The download URL is built from the relative path, with the characters ', < and >
          // escaped by Util.escapeChars.
          String filePathEncoded = Util.escapeChars(replicatedFileUrl + filePath, "'<>");
          String downloadTicket = IOUtil.getDownloadTicket(uploadFile);

          set.add(new FileEntry(filePathEncoded, filePath, uploadFile.lastModified(), uploadFile.length(), downloadTicket));
        }
      }
    }

    return set;
  }


  //
  // Miscellaneous
  //

  private static PatternMatcher perl5Matcher = new Perl5Matcher();

  public static boolean checkIP(ServletRequest req, Pattern ipPattern) {
    if (ipPattern == null) {
      return true;
    }
    String ip = req.getRemoteAddr();
    // Local requests over IPv4 or IPv6 loopback are always accepted, whatever the pattern.
    if ("127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip)) {
      return true;
    }
    // The matcher keeps the state of its last match, so requests use it one at a time.
    synchronized (perl5Matcher) {
      // matches requires the whole address to fit the pattern, not just a part of it.
      return perl5Matcher.matches(ip, ipPattern);
    }
  }

  /**
   * Builds sample log entries with plain, multi-reference, bracketed and quoted file references,
   * runs extractFilesFromLogEntries on them and logs the resulting set.
   */
  public static void main(String argv[]) {
    List<StorableLogEntry> list = new ArrayList<>(); 

    Map<String, String> entry1Map = new HashMap<>();
    entry1Map.put("f1", "upload/apple.gif");
    entry1Map.put("f2", "upload/docs/");
    entry1Map.put("f3", "upload/not_a_real_file.gif");
    entry1Map.put("f4", "I'm not a file !");
    list.add(new StorableLogEntry("test", entry1Map));

    Map<String, String> entry2Map = new HashMap<>();
    entry2Map.put("f1", "upload/wiki1.gif");
    entry2Map.put("f2", "une image upload/wiki2.gif et une autre upload/wiki3.gif");
    entry2Map.put("f3", "[[upload/wiki4.gif]]");
    list.add(new StorableLogEntry("test", entry2Map));

    Map<String, String> entry3Map = new HashMap<>();
    entry3Map.put("f1", "=upload/wysiwyg1.gif> ");
    entry3Map.put("f2", "='upload/wysiwyg2.gif' ");
    entry3Map.put("f3", "=\"upload/wysiwyg3.gif\" ");
    entry3Map.put("f4", "=&apos;upload/wysiwyg4.gif&apos; ");
    entry3Map.put("f4", "=&apos;upload/L%27apostrophe.jpg&apos; ");
    list.add(new StorableLogEntry("test", entry3Map));

    Set<FileEntry> set = JSyncUtil.extractFilesFromLogEntries(list, new File("/home/devuser/workspace/webapps/en/upload/"), "http://replica.example/r1/");
    if (logger.isInfoEnabled()) {
      logger.info("---------");
      logger.info("set:\n" +Util.join(set, "\n"));
    }
  }
}
