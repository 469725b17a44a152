/*
 * Status codes and replica status names shared by the JSync classes. JSyncLogger turns a code into
 * a label through the resource key "sc." plus the code, for example "sc.1200", and falls back to
 * "Unknown status" when no key exists.
 */
package com.daldator.jstore.jsync;

import com.daldator.util.DaldatorConstants;

public interface JSyncConstants extends DaldatorConstants {

  public static final String REVISION = "$Revision: 21123 $";

  public static final int SC_UNKNOWN = 1100;

  public static final int SC_NO_ACK = 1101;

  public static final int SC_OK = 1200;

  public static final int SC_NO_SEND = 1201;

  public static final int SC_BAD_MESSAGE = 1400;

  public static final int SC_JOIN_REJECTED = 1401;

  public static final int SC_LEADER_CANNOT_JOIN = 1402;

  public static final int SC_UNKNOWN_URID = 1403;

  public static final int SC_BAD_ADDRESS = 1404;

  public static final int SC_BAD_LEADER = 1405;

  public static final int SC_URID_ALREADY_ADDED = 1406;

  public static final int SC_INTERNAL_SERVER_ERROR = 1500;

  /**
   * While the replica status equals this value, FileFetcher's run loop skips both directory scans,
   * so queued markers wait.
   */
  public static final String STATUS_LONE = "lone";

  public static final String STATUS_MEMBER = "member";

  public static final String STATUS_SUBLEADER = "subleader";

  public static final String STATUS_LEADER = "leader";

}
