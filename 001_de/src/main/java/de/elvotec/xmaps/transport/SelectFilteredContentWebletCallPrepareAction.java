package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.gui.WebletCallData;
import de.elvotec.xmaps.transport.itemimpl.FilteredContentTransportItemHelper;

import java.util.Map;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to to call the filtered content weblet
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectFilteredContentWebletCallPrepareAction extends AbstractDialogHelperAction {
 /**
  * constant to the parameter name which is expected from the web service for the parameter value
  */
 public static final String PARAM_SELECTED_CONTENT = "paramSelectedContent";

 /**
  * Helper for everything that relates to filtered content tranport items
  */
 private FilteredContentTransportItemHelper filteredContentTransportItemHelper = new FilteredContentTransportItemHelper();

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
  * return url request parameters
  */
 private Map requestParamsOfReturnUrl;
 /**
  * transport item attribute
  */
 private Attribute transportItemAttr;


 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                                  weblet session
  * @param projectId
  *                                  project ID
  * @param requestParamsOfReturnUrl
  *                                  return url
  * @param transportItemAttr
  *                                  the transport item
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session,
  final String projectId,
  final Map requestParamsOfReturnUrl,
  final Attribute transportItemAttr) {

  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.projectId = projectId;
  this.requestParamsOfReturnUrl = requestParamsOfReturnUrl;
  this.transportItemAttr = transportItemAttr;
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
  ContentQueryImpl query = null;

  // The query is rebuilt from the stored filter of the transport item; only when that returns null
  // is a new query built for the project.
  query = filteredContentTransportItemHelper.buildQuery(transportItemAttr);
  if (query == null) {
   query = new ContentQueryImpl(projectId);
  }
  query.setShowProjectCondition(true);
  // This type list is put into the session only; the query type is set separately below.
  final String contentType = ContentConstants.CONTENT_TYPES[0] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[1] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[7] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[4] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM
                             + ContentConstants.CONTENT_TYPES[2] + AttributeConstants.MULTIVALUE_SEPARATOR_TRIM;
  // if no type is set, use the first content type
  if (query.getType() == null) {
   // Only a query without a type gets the first content type; an existing type is kept.
   query.setType(ContentConstants.CONTENT_TYPES[0]);
  }

  // Unlike the plain content selection, this form code does not start with "3", but the content
  // types are put into the session anyway.
  final String selectFormCode = "111100111";
  query.setDialogForm(selectFormCode);
  // for select forms we want to specify a specific type (dependend on the transport item)
  session.putValue("xmaps.selcont.content.types", contentType);

  // weblet call return url
  // so we have to specify own parameters for the call in order to know how to interpret the result
  String returnUrl = WebletSessionUtils.buildUrl(session,
   "xtrpackage",
   "return from transport item param button action",
   requestParamsOfReturnUrl);
  // setDisplayResult(false) goes with this query, which is saved as a filter rather than used to
  // pick one item.
  query.setReturnUrl(returnUrl);
  query.setDisplayResult(false);

  // save query infos into session so that other weblets know the values (return url, result parameter name
  session.putValue("xmaps.selcont.query", query);

  // build data object for a weblet call
  result = new WebletCallData("xselcont", "search", false);

  // The session values stay in place until another action removes them;
  // SelectFilteredContentWebletCallProcessResultAction does not remove them.
  return result;
 }
}
