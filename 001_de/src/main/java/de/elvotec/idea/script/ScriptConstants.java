package de.elvotec.idea.script;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for CM script weblet.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ScriptConstants
{
  /**
   * Error code, if no script is given.
   */
  public static final String ERRORCODE_NOSCRIPT = "SCI0001/2INS";

  /**
   * If an error occured response parameter "pythonError" will refer to an exception object.
   */
  public static final String RESPONSE_PARAM_ERROR = "pythonError";

  /**
   * Request parameter name under which the weblet request is passed on. It sits alongside the
   * error code and the "pythonError" response parameter.
   */
  public static final String PARAM_WEBLET_REQUEST = "paramWebletRequest";
}
