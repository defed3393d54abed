/*
 * Holds the string keys used by content reactivation: two session attribute names and the request
 * parameter names. ReactivateUtils keeps the per-session ReactivateContext under
 * SESSION_VERSION_CONTEXT. ReactivateContext.updateParameters reads creator, comment, cntid and
 * type.
 */
package de.elvotec.xmaps.contentreactivation;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Session keys and request parameter names used by the content reactivation.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReactivateConstants {

  public static final String SESSION_REQUEST = "session.xreac.request";

  public static final String SESSION_VERSION_CONTEXT = "session.xreac.version.context";

  public static final String PARAM_CREATOR = "creator";

  /**
   * Read as an int with 1 as the default.
   */
  public static final String PARAM_SEARCHTYPE = "type";

  public static final String PARAM_CONTENTID = "cntid";

  public static final String PARAM_COMMENT = "comment";

  public static final String PARAM_SHIFT = "shift";

  public static final String PARAM_SELECTED = "selected";

  public static final String PARAM_VERSION = "version";

  public static final String PARAM_SELECT_ALL = "select_all";

  public static final String PARAM_STATUS = "status";

}
