/*
 * Holds the request parameter names, a result marker and a session key shared by the list
 * component's commands and view.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentConstants {

  public static final String PARAM_COMMAND = "rdeListComponentCommand";
  /**
   * Carried in every selection link so the next request finds the same model.
   */
  public static final String PARAM_MODEL_KEY = "rdeSimpleTableCompModelKey";
  public static final String PARAM_SELECTED_VALUE = "rdeListComponentSelectedValue";

  public static final String ACTION_OK_EXECUTED = "actionOkExecuted";

  public static final String SESSION_LIST_COMPONENT_WEBLET_DATA = "rdeSession.listComponentWebletData";

}
