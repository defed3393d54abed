/*
 * Defines two public string constants whose values equal their own names.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "")
public class Broker {

  public static final String REQUEST_FROM_WEBSERVER = "REQUEST_FROM_WEBSERVER";

  public static final String REQUEST_SESSIONGUIDSTRING = "REQUEST_SESSIONGUIDSTRING";

}
