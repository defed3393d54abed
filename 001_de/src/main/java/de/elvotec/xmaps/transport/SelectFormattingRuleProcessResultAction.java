package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Saves the selected item from the weblet call into the attribut. <p/> The weblet call is used to call the transport
 * item param button weblet formatting rule selector to choose an indexing rule
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectFormattingRuleProcessResultAction extends AbstractDialogHelperAction {
 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * request from result web services
  */
 private DSWebletRequest request;
 /**
  * old attribute value
  */
 private String oldAttrValue;

 /**
  * Reads the selected item from the result of a weblet call
  *
  * @param session
  *                       weblet session
  * @param request
  *                       request from result web services
  * @param oldAttrValue
  *                       old attribute value
  * @return selected item
  */
 public String execute(final WebletSession session, final DSWebletRequest request, final String oldAttrValue) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.request = request;
  this.oldAttrValue = oldAttrValue;

  return (String)execute();
 }

 /**
  * Reads the selected item from the result of a weblet call
  *
  * @return selected item, an empty string if none was selected, otherwise the old attribute value
  */
 @Override
 public Object execute() {
  // result value
  String result = "";

  // The selectable values are removed whatever the outcome, so a cancelled dialog also clears
  // them.
  session.removeAttribute("indexingtask.selectable_values");

  // without a known selection status no value is taken from the result,
  // the old value stays

  final String selectionStatus = request.getParameter("txIndexTask-ItemSelectionStatus");
  // remove parameters from request
  request.removeParameter("txIndexTask-ItemSelectionStatus");
  // Only "itemSelected" takes the result parameter, which may be null; "noneSelected" clears the
  // value; any other or missing status keeps oldAttrValue.
  if ("itemSelected".equals(selectionStatus))

  {
   // remove parameters from request
   result = request.getParameter("txIndexTask-ItemSelectionResult");
   // The result parameter is removed so that later processing of the same request does not see it
   // again.
   request.removeParameter("txIndexTask-ItemSelectionResult");
  } else if ("noneSelected".equals(selectionStatus)) {
   result = "";
  } else {
   result = oldAttrValue;
  }
  return result;
 }
}
