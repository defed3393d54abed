package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.transport.itemimpl.FilteredContentTransportItemHelper;

/**
 * Saves the selected item from the weblet call into the attribut.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectFilteredContentWebletCallProcessResultAction extends AbstractDialogHelperAction {
 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * old attribute value
  */
 private String oldAttrValue;

 /**
  * content query
  */
 private ContentQueryImpl query;
 /**
  * the transport item
  */
 private Attribute transportItemAttr;
 /**
  * Helper for everything that relates to filtered content tranport items
  */
 private FilteredContentTransportItemHelper filteredContentTransportItemHelper = new FilteredContentTransportItemHelper();

 /**
  * Stores the content query into the transport item and returns the filter description
  *
  * @param session
  *                                   weblet session
  * @param req
  *                                   request from result web services
  * @param oldAttrValue
  *                                   old attribute value
  * @param transportItemAttr
  *                                   The transport item
  * @return result
  */
 public String execute(final WebletSession session,
  final DSWebletRequest req,
  final String oldAttrValue,
  final Attribute transportItemAttr) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldAttrValue = oldAttrValue;
  this.transportItemAttr = transportItemAttr;

  // content query
  query = (ContentQueryImpl)session.getValue("xmaps.selcont.query");

  // The query is read from the session here, so calling the no-argument execute() alone uses the
  // query that was last set.
  return execute();
 }

 /**
  * Stores the content query into the transport item and returns the filter description
  *
  * @return filter description, or the old attribute value if it is empty
  */
 @Override
 public String execute() {
  // result value
  String result = "";

  // The query is written into the transport item before the description is read, because the
  // description is built from the item's attributes.
  filteredContentTransportItemHelper.setContentQueryAttributes(query, transportItemAttr);

  result = filteredContentTransportItemHelper.getFilterDisplayDetails(session, transportItemAttr);

  // An empty description gives back the old value, which may be null.
  if (result == null || result.length() == 0) {
   result = oldAttrValue;
  }
  return result;
 }
}
