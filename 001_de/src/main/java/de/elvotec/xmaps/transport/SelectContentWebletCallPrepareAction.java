package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to call the transport item param button
 * weblet parameter select dialog with a selection list of content item to change the param value xSelectedContent
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectContentWebletCallPrepareAction extends AbstractDialogHelperAction {
 /**
  * constant to the parameter name which is expected from the web service for the parameter value
  */
 public static final String PARAM_SELECTED_CONTENT = "paramSelectedContent";

 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * project id
  */
 private String projectId;
 /**
  * return url request parameter
  */
 private Map requestParamsOfReturnUrl;

 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                                                 weblet session
  * @param projectId
  *                                                 project id
  * @param requestParamsOfReturnUrl
  *                                                 request params to call web service and the SelectContentWebletCallProcessResultAction
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session, final String projectId, final Map requestParamsOfReturnUrl) {
  // The fields are set first because the no-argument execute() reads its inputs only from them; an
  // instance is not safe to share between concurrent calls.
  this.session = session;
  this.projectId = projectId;
  this.requestParamsOfReturnUrl = requestParamsOfReturnUrl;

  // The cast holds because execute() either returns a new WebletCallData or null, and null casts
  // without error.
  return (WebletCallData)execute();
 }

 /**
  * Fills the call data object for a weblet call.
  *
  * @return call parameters
  */
 @Override
 public Object execute() {
  WebletCallData result = null;

  // fall back to the default project if no project is given
  if (projectId == null || projectId.length() == 0) {
   projectId = ProjectPropertyUtils.getDefaultProject();
  }

  // parameters for query
  final ContentQueryImpl query = new ContentQueryImpl(projectId);
  query.setShowProjectCondition(true);
  // The type list is five entries of CONTENT_TYPES in the order 0, 1, 7, 4, 2, each followed by
  // the separator, so the string also ends with a separator.
  final String contentType = ContentConstants.CONTENT_TYPES[0] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[1] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[7] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[4] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[2] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM;
  query.setType(contentType);
  // Status, table size, final-status visibility and the result parameter name are read by the
  // search weblet through the query stored in the session below.
  query.setStatus(0);
  query.setSmallTable(true);
  query.setFinalStatusVisible(true);
  // The process-result action reads the selection back under this same name, so both sides must
  // keep PARAM_SELECTED_CONTENT in step.
  query.setResultParamName(PARAM_SELECTED_CONTENT);

  // The form code is a constant, so the startsWith("3") test below always holds and the content
  // types are always put into the session.
  final String selectFormCode = "311100111";
  query.setDialogForm(selectFormCode);
  // for select forms we want to specify a specific type (dependend on the transport item)
  if (selectFormCode.startsWith("3"))
   session.putValue("xmaps.selcont.content.types", contentType);

  // weblet call return url
  // so we have to specify own parameters for the call in order to know how to interpret the result
  String returnUrl = WebletSessionUtils.buildUrl(session,
   "xtrpackage",
   "return from transport item param button action",
   requestParamsOfReturnUrl);
  // The return URL must be set before the query is put into the session, because the search weblet
  // reads it from the stored query.
  query.setReturnUrl(returnUrl);

  // save query infos into session so that other weblets know the values (return url, result parameter name
  session.putValue("xmaps.selcont.query", query);

  // build data object for a weblet call
  result = new WebletCallData("xselcont", "search", false);

  // The query and content types stay in the session until
  // SelectContentWebletCallProcessResultAction removes them.
  return result;
 }
}
