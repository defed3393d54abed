package de.elvotec.idea.staging;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Holds only string keys and limits; the names must match what the request, session and report
 * code reads, so changing a value breaks lookups of data already stored under the old name.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImexInfoConstants {

  /**
   * The 'Project id' parameter name
   */
  public static final String PARAM_PRJID = "txPrjid";

  /**
   * The 'ImEx type' parameter name
   */
  public static final String PARAM_IMEX = "txImex";

  /**
   * The 'Timestamp' parameter name
   */
  public static final String PARAM_TIMESTAMP = "txTimestamp";

  /**
   * The 'GUID' parameter name
   */
  public static final String PARAM_GUID = "txGuid";

  /**
   * The 'Size' parameter name
   */
  public static final String PARAM_SIZE = "txSize";

  /**
   * The 'button' parameter name
   */
  public static final String PARAM_BUTTON = "txButton";

  /**
   * The 'Back' button parameter name
   */
  public static final String PARAM_BACK = "txBack";

  /**
   * The 'last ImExInfo object' session parameter name
   */
  public static final String SESSION_IMEX = "de.elvotec.xmaps.db.ImexInfoWeblet.imex";

  /**
   * The session parameter name for all ImexInfos
   */
  public static final String SESSION_IMEXINFO = "xmaps.iiei.imexinfo";

  /**
   * The project id of the last ImExInfo object session parameter name
   */
  public static final String SESSION_PROJECT = "de.elvotec.xmaps.db.ImexInfoWeblet.project";

  /**
   * The session parameter name for the ImexInfo index
   */
  public static final String SESSION_INDEX = "xmaps.iiei.index";

  /**
   * The request parameter marking an ImEx request
   */
  public static final String PARM = "request:txImex=true";

  /**
   * The parameter for the anchor
   */
  public static final String ANCHOR = "report.anchor";

  //////////////////////////////////////////////////
  // parameter values
  //////////////////////////////////////////////////

  /**
   * The 'project id' value
   */
  public static final String VALUE_PRJID = "prjid";

  /**
   * The 'ImEx info' value
   */
  public static final String VALUE_IMEXINFO = "imexInfo";

  /**
   * The 'ImEx' value
   */
  public static final String VALUE_IMEX = "imex";

  /**
   * The 'Timestamp' value
   */
  public static final String VALUE_TIMESTAMP = "timestamp";

  /**
   * The 'GUID' value
   */
  public static final String VALUE_GUID = "guid";

  /**
   * The 'Inclusive' value
   */
  public static final String VALUE_INCLUSIVE = "imexInclusive";

  /**
   * The 'Size' value
   */
  public static final String VALUE_SIZE = "imexSize";

  /**
   * The 'import/export as vector' parameter name
   */
  public static final String PARAM_VECTOR = "imex.as.vector";

  /**
   * The 'exchange objects' parameter name
   * The format is: 1,2,3,-4
   */
  public static final String PARAM_OBJECTS = "imex.objects";

  /** ImEx-Info maximum record count */
  public static final int MAX_INDEX = 10;

}
