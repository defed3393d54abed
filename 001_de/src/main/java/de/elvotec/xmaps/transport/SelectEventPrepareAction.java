package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to call the transport item param button
 * weblet selector to choose an event
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectEventPrepareAction extends AbstractDialogHelperAction {
 /**
  * the transport packages logger
  */
 private static Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

 // parameters
 /**
  * weblet session
  */
 private WebletSession session;
 /**
  * old attribute value
  */
 private String oldValue;

 /**
  * project ID
  */
 private String projectId;


 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                       weblet session
  * @param oldValue
  *                       old attribute value
  * @param projectId
  *                       the projectId of the transport item
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session, final String oldValue, final String projectId) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldValue = oldValue;
  this.projectId = projectId;
  return (WebletCallData)execute();
 }

 /**
  * Fills the call data object for a weblet call
  *
  * @return call parameters
  */
 @Override
 public Object execute() {
  WebletCallData result = null;

  try {
   // An empty project id is passed on as null, so the lookup gets no project.
   String currentPrjId = null;
   // for modifying attributes in elements we need the project ID to correctly register the changes
   if (projectId != null && projectId.length() != 0)
    currentPrjId = projectId;


   // Any exception from reading the declarations or walking its children is caught below, and the
   // method then returns null.
   final Attribute eventsAttr = EventDeclarationHelper.readEventDeclarationsAttribute(session, currentPrjId);

   final List<String> eventNames = new ArrayList<String>();
   final Iterator<Attribute> iter = BAO.Attribute().getChildIterator(eventsAttr);
   while (iter.hasNext()) {
    final Attribute eventAttr = iter.next();
    eventNames.add(eventAttr.getName());
   }

   // just build a String array of these event names
   final String[][] selectableItems = new String[eventNames.size()][];
   // Each selectable row holds one column, the event name, matching the single "lblName" header.
   int i = 0;
   for (final Iterator<String> iter1 = eventNames.iterator(); iter1.hasNext(); i++) {
    selectableItems[i] = new String[] {iter1.next()};
   }
   final String[] columnHeaders = new String[] {"lblName"};

   final GenericItemSelectionData selectionData = new GenericItemSelectionData("wctEventSelect",
    "winEventMenu",
    columnHeaders,
    selectableItems,
    "RMW0007L");
   // setSelectedItem marks the old value as the preselection in the list.
   selectionData.setSelectedItem(oldValue);

   // write selectable events to session
   session.putValue("indexingtask.selectable_values", selectionData);
   result = new WebletCallData("iselect", "select item from list", true);
  } catch (final Exception e) {
   // The failure is logged at info level and the caller receives null instead of call data.
   transport_packagesLogger.info("Unexpected exception while preparing event definition selection", e);
  }

  return result;
 }
}
