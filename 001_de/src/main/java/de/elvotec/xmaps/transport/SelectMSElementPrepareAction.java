package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;
import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorTransportItemHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to call the transport item param button
 * weblet element selector to choose a configured element
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectMSElementPrepareAction extends AbstractDialogHelperAction {
 // parameters
 /**
  * old attribute value
  */
 private String oldValue;
 /**
  * weblet session
  */
 private WebletSession session;

 /**
  * Fills the call data object for a weblet call
  *
  * @param session
  *                       weblet session
  * @param oldValue
  *                       old attribute value
  * @return call parameters
  */
 public WebletCallData execute(final WebletSession session, final String oldValue) {
  // The fields are set first because the no-argument execute() reads its inputs only from them.
  this.session = session;
  this.oldValue = oldValue;
  return (WebletCallData)execute();
 }

 /**
  * Fills the call data object for a weblet call
  *
  * @return call parameters
  */
 @Override
 public Object execute() {
  // Unlike the rule and event actions, nothing here is caught, so an exception reaches the caller.
  WebletCallData result = null;

  // read the attribute holding the elements
  final Attribute elementsRootAttr = ConnectorTransportItemHelper.getAttributeFromRegistry(session, "reddot.idea.configuration.cms.elements");

  // get a list of names
  final List<String> elementNames = new ArrayList<String>();
  final Iterator<Attribute> iter = BAO.Attribute().getChildIterator(elementsRootAttr);
  while (iter.hasNext()) {
   final Attribute elementAttr = iter.next();
   elementNames.add(elementAttr.getName());
  }

  // just build a String array of these element names
  final String[][] selectableItems = new String[elementNames.size()][];
  // Each row holds one column, the element name, matching the single header.
  int i = 0;
  for (final Iterator<String> iter1 = elementNames.iterator(); iter1.hasNext(); i++) {
   selectableItems[i] = new String[] {iter1.next()};
  }
  // TODO: use resources
  final String[] columnHeaders = new String[] {"lblName"};

  // put in session
  final GenericItemSelectionData selectionData = new GenericItemSelectionData("wctMSElementSelect",
   "winMSElementMenu",
   columnHeaders,
   selectableItems,
   "IPH0003F");
  // The old value is preselected in the list.
  selectionData.setSelectedItem(oldValue);

  // write selectable elements to session
  session.putValue("indexingtask.selectable_values", selectionData);
  result = new WebletCallData("iselect", "select item from list", true);
  return result;
 }
}
