package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Saves the selected item from the weblet call into the attribut. <p/> The weblet call is used to call the transport
 * item param button weblet parameter select dialog with a selection list of content item to change the param value
 * xSelectedContent
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectContentWebletCallProcessResultAction extends AbstractDialogHelperAction {
 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * request from result web service
  */
 private DSWebletRequest req;
 /**
  * old attribute value
  */
 private String oldAttrValue;

 /**
  * Reads the selected content from the result of a weblet call
  *
  * @param session
  *                       weblet session
  * @param req
  *                       request from result web services
  * @param oldAttrValue
  *                       old attribute value
  * @return selected content, or the old attribute value if none was selected
  */
 public String execute(final WebletSession session, final DSWebletRequest req, final String oldAttrValue) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.req = req;
  this.oldAttrValue = oldAttrValue;

  return (String)execute();
 }

 /**
  * Reads the selected content from the result of a weblet call
  *
  * @return selected content, or the old attribute value if none was selected
  */
 @Override
 public Object execute() {
  // result value
  String result;

  // remove data from session
  session.removeValue("xmaps.selcont.query");
  // All three session keys set by the prepare actions are cleared before the result is read, so a
  // cancelled or empty selection leaves nothing behind for a later call.
  session.removeValue("xmaps.selcont.folios");
  session.removeValue("xmaps.selcont.content.types");

  // extract result parameter(s)

  // -------------------------------------------------------------------------
  // 	paramSelectedContent

  // name of parameter was defined by the query call
  // this is a single parameter destination, even when the result is a multi valued attribute
  result = req.getParameter(SelectContentWebletCallPrepareAction.PARAM_SELECTED_CONTENT);
  // if the parameter is removed from the request the old attribute value is still visible on the transport item detail form
  if (result == null || result.length() == 0)
   result = oldAttrValue;
  // A null or empty parameter gives back oldAttrValue, which may itself be null.
  return result;
 }
}
