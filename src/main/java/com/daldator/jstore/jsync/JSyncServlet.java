package com.daldator.jstore.jsync;

import com.daldator.jstore.Store;
import com.daldator.jstore.StoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The replica's entry point: peers post their JSync messages here (<base url>JSyncServlet, body
 * "msg=<url-encoded XML>") and read the ack in the response.
 * <p>
 * Init-parameters (default in brackets): storeFile [store.xml], urid [from the host name], url,
 * this replica's base url ending in '/' [http://localhost:8080/], leaderUrl [none], logDir, the
 * event log directory [jsync_logs], syncFiles [false], fileDir [upload], downloadDir [download],
 * downloadInterval in ms [60000], canBeJoined [true], canLeaderJoin [false], autoUpdate [true],
 * suggestJoin [false], replicaList, urls separated by spaces [none], previousReplicaFile
 * [previous_replicas.properties], allowedAddresses, a Perl5 pattern of the sender addresses
 * accepted besides loopback [all], replaceSuffixLimit, the first log line that a merge of divergent
 * entries may rewrite [100].
 * <p>
 * main runs it in an embedded Jetty: <code>JSyncServlet port [name=value ...]</code>.
 */
public class JSyncServlet extends HttpServlet implements JSyncConstants {

  private static final Logger logger = Logger.getLogger(JSyncServlet.class);

  Store store;

  JSyncReplica replica;

  JSyncPreviousReplicaManager previousReplicaManager;

  Pattern allowedAddresses;

  @Override
  public void init() throws ServletException {
    try {
      // The store is loaded before the limit is set and before the replica receives it.
      store = new Store(getParameter("storeFile", "store.xml"), false, getParameter("urid", StoreUtil.generateUrid()), true);
      store.load();
      String replaceSuffixLimit = getParameter("replaceSuffixLimit", null);
      if (replaceSuffixLimit != null) {
        // A non-numeric value throws NumberFormatException here rather than ServletException.
        store.setReplaceSuffixLimit(Integer.parseInt(replaceSuffixLimit));
      }
      // downloadInterval is in milliseconds and must parse as a long.
      replica = JSyncReplica.getInstance(store, getParameter("url", "http://localhost:8080/"),
          getFlag("syncFiles", false), getFlag("canBeJoined", true), getFlag("canLeaderJoin", false),
          getFlag("autoUpdate", true), new File(getParameter("logDir", "jsync_logs")),
          new File(getParameter("fileDir", "upload")), new File(getParameter("downloadDir", "download")),
          Long.parseLong(getParameter("downloadInterval", "60000")), getParameter("leaderUrl", null));
      previousReplicaManager = JSyncPreviousReplicaManager.getInstance(getFlag("suggestJoin", false),
          getParameter("replicaList", null), new File(getParameter("previousReplicaFile", "previous_replicas.properties")),
          replica);
      // Without a pattern, allowedAddresses stays null and every sender is accepted.
      String pattern = getParameter("allowedAddresses", null);
      if (pattern != null) {
        allowedAddresses = new Perl5Compiler().compile(pattern);
      }
      logger.info("Replica " + replica.getUrid() + " started at " + replica.getUrl() + " with store " + store.getLogFilename());
    } catch (IOException e) {
      // A ServletException from init keeps the container from putting the servlet into service.
      throw new ServletException("Cannot load the store", e);
    } catch (MalformedPatternException e) {
      throw new ServletException("Bad allowedAddresses pattern", e);
    }
  }

  String getParameter(String name, String defaultValue) {
    String value = getInitParameter(name);
    // An empty value is kept; only an absent parameter gets the default.
    return value == null ? defaultValue : value;
  }

  boolean getFlag(String name, boolean defaultValue) {
    // Any value other than "true", ignoring case, is false; for example, "yes" is false.
    return Boolean.parseBoolean(getParameter(name, String.valueOf(defaultValue)));
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Every outcome is answered with an ack carrying a status code and the progress table, not
    // with an HTTP error.
    OutputStream out = response.getOutputStream();
    if (!JSyncUtil.checkIP(request, allowedAddresses)) {
      logger.warn("Message refused from " + request.getRemoteAddr());
      JSyncUtil.writeAck(out, replica.getUrid(), SC_BAD_ADDRESS, store.getProgressTable());
      return;
    }
    Message msg = null;
    try {
      msg = JSyncUtil.readMessage(request.getInputStream());
    } catch (Exception e) {
      logger.warn("Unreadable message from " + request.getRemoteAddr(), e);
    }
    if (msg == null) {
      JSyncUtil.writeAck(out, replica.getUrid(), SC_BAD_MESSAGE, store.getProgressTable());
      return;
    }
    replica.processMessage(out, msg);
  }

  @Override
  public void destroy() {
    // Null checks cover an init that failed part way. The replica is closed before the store it
    // uses.
    if (replica != null) {
      replica.close();
    }
    if (store != null) {
      store.close();
    }
  }

  /**
   * Runs the replica in an embedded Jetty on the given port: the servlet at /JSyncServlet, and
   * the parent of the file directory as static content, so that peers can download
   * <base url><file dir name>/<path>. Once the server listens, the replica joins its leader and
   * suggests previous replicas to join, as configured. Stops on Ctrl-C or SIGTERM.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: JSyncServlet port [name=value ...]");
      System.exit(1);
    }
    ServletHolder holder = new ServletHolder(JSyncServlet.class);
    // Init order 0 makes Jetty create and initialise the servlet at start, so getServlet below
    // returns an instance with its replica set.
    holder.setInitOrder(0);
    for (int i = 1; i < args.length; i++) {
      // The argument is split at the first '=', so a value may itself contain '='.
      int index = args[i].indexOf('=');
      holder.setInitParameter(args[i].substring(0, index), args[i].substring(index + 1));
    }
    String fileDir = holder.getInitParameter("fileDir");
    // The static root is the parent of fileDir, so the directory's name becomes the first URL
    // segment. For example, fileDir "data/upload" serves files under /upload/ from "data".
    File staticDir = new File(fileDir == null ? "upload" : fileDir).getAbsoluteFile().getParentFile();

    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/");
    context.setResourceBase(staticDir.getPath());
    context.addServlet(holder, "/JSyncServlet");
    // Every path other than /JSyncServlet is served as a static file.
    context.addServlet(DefaultServlet.class, "/");

    Server server = new Server(Integer.parseInt(args[0]));
    server.setHandler(context);
    // A JVM shutdown hook stops the server on Ctrl-C or SIGTERM.
    server.setStopAtShutdown(true);
    server.start();

    JSyncServlet servlet = (JSyncServlet) holder.getServlet();
    // Joining happens only after start, when this replica can already receive messages.
    if (servlet.replica.getLeaderUrl() != null) {
      logger.info("Join leader " + servlet.replica.getLeaderUrl() + ": "
          + JSyncUtil.getStatusPhrase(servlet.replica.join()));
    }
    if (servlet.getFlag("suggestJoin", false)) {
      servlet.replica.globalSuggestJoin(servlet.previousReplicaManager);
    }
    // Blocks main until the server stops.
    server.join();
  }
}
