/*
 * Declares the shared names and limits used by the online report weblets: request parameter names,
 * session attribute keys for cache paging and the report request, cache name keys, labels for
 * locked and closed detail states, and a default method name. Each member is an implicitly static
 * final interface constant.
 */
package de.elvotec.idea.sis;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for the online report weblets.
 */
@RevisionInfo(revision = "$Revision: 67368 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface OnlineReportConstants
{
  // selected session names
  public static final String PARAM_SESSIONS = "txSessions";
  public static final String PARAM_CHECKED = "txChecked";

  public static final String PARAM_IOLET_ACTION = "param_iolet_action";

  /**
   * Session keys under the common xmaps.cacheinfo prefix hold the paging state for a cached
   * result: start index, cache name and form id.
   */
  public static final String SESSION_CACHEINFO_STARTINDEX = "xmaps.cacheinfo.startindex";
  public static final String SESSION_CACHEINFO_CACHENAME = "xmaps.cacheinfo.cachename";
  public static final String SESSION_CACHEINFO_FORMID = "xmaps.cacheinfo.formid";
  public static final String SESSION_DRP = "xmaps.infosys.drp";
  public static final String SESSION_REQUEST = "infosys.request";

  /**
   * Page size is an int, unlike the string keys around it.
   */
  public static final int SESSION_CACHEINFO_PAGESIZE = 100;
  public static final int SESSION_CACHEINFO_LASTROWPLACEHOLDER = 999999;

  public static final String CACHE_COMPONENT = "xmaps.cachename.component";
  public static final String CACHE_SEARCHRESULT = "xmaps.cachename.searchresult";
  public static final String CACHE_XSLPOOL = "xmaps.cachename.xslpool";
  public static final String CACHE_PARAMETERHANDLER = "xmaps.cachename.parameterhandler";

  public static final String LOCKED_DETAILS = "locked details";
  public static final String CLOSED_DETAILS = "closed details";

  public static final String PARAM_INDEX = "index";

  public static final String DEFAULT_METHOD_NAME = "system";
}
