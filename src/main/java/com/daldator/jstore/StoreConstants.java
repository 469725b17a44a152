/*
 * Constants shared across the store, which StorableLogEntry implements directly. They cover
 * operation names, pseudo ids under the JSTORE namespace, the flag and separator characters used
 * in attribute text for arrays, maps and collections, and numeric state codes.
 */
package com.daldator.jstore;

/**
 * This interface stores several static data or constants. Operation required identifier and flag.
 * 
 * @version $Revision: 14756 $
 */
public interface StoreConstants {

  public static final String REVISION = "$Revision: 14756 $";

  //Base JSTORE
  public static final String NAMESPACE = "JSTORE";

  /**
   * Each inner pseudo id below is this prefix plus a name, for example "JSTORE:LOGS".
   */
  public static final String INNER_PREFIX = NAMESPACE + ":";

  /**
   * StorableLogEntry falls back to this operation when its attributes carry no op.
   */
  public static final String CREATE_OP = "create";

  public static final String UPDATE_OP = "update";

  public static final String DELETE_OP = "delete";

  // Inner pseudo ids

  public static final String INNER_LOGS = INNER_PREFIX + "LOGS";

  public static final String INNER_SYNC = INNER_PREFIX + "SYNC";

  public static final String INNER_MILESTONE = INNER_PREFIX + "MILESTONE";

  // Flag

  public static final char ARRAY_FLAG = '@';

  public static final char MAP_FLAG = '%';

  public static final char COLLECTION_FLAG = '*';

  public static final char MAP_CLASS_SEPARATOR = '/';

  public static final char ITEM_SEPARATOR = '|';

  public static final char MAP_ASSIGN = '=';

  public static final char ITEM_ESCAPE_CHAR = '\\';

  /**
   * Groups the map class separator, the assign character and the item separator into one string.
   */
  public static final String MAP_CHARS_TO_ESCAPE = "/=|";

  // Strings

  public static final String SH_SUFFIX = "_HANDLER";

  //Statuses

  public static final int IDLE_STATE = 0;

  public static final int LOADING_STATE = 1;

  public static final int STORING_STATE = 2;

  public static final int CLEANING_STATE = 3;

}
