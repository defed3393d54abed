package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Saves the selected item from the weblet call into the attribut. <p/> The weblet call is used to call the transport
 * item param button weblet selector to choose an event
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectEventProcessResultAction extends SelectFormattingRuleProcessResultAction {
 /**
  * Reads the selected event from the result of a weblet call
  *
  * @param session
  *                       weblet session
  * @param request
  *                       request from result web services
  * @param oldAttrValue
  *                       old attribute value
  * @return selected item
  */
 @Override
 public String execute(final WebletSession session, final DSWebletRequest request, final String oldAttrValue) {
  // The event result uses the same status and result parameters as the formatting rule selection,
  // because both use the "iselect" weblet.
  return super.execute(session, request, oldAttrValue);
 }
}
