package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.RegisteredJavaMethodsHelper;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Fills the call data object for a weblet call. <p/> The weblet call is used to choose from all java methods registered
 * for a weblet class
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectMethodNamePrepareAction extends AbstractDialogHelperAction {

 // parameters
 /**
  * session
  */
 private Session session;
 /**
  * old attribute value
  */
 private String oldValue;
 /**
  * holds the jws class name for which we query methods from the registry
  */
 private String className;

 /**
  * Creates the action
  *
  * @param session
  *                       session
  * @param oldValue
  *                       old attribute value
  * @param className
  *                       holds the jws class name for which we query methods from the registry
  */
 public SelectMethodNamePrepareAction(final Session session, final String oldValue, final String className) {
  // The inputs are fixed when the object is built, so each selection needs a new instance.
  this.session = session;
  this.oldValue = oldValue;
  this.className = className;
 }

 /**
  * Fills the call data object for a weblet call
  *
  * @return call parameters
  */
 @Override
 public Object execute() {

  final RegisteredJavaMethodsHelper helper = RegisteredJavaMethodsHelper.getInstance();
  final Attribute rootAttr = helper.forceMethodNames(session);
  final Map allMethods = helper.getRegisteredMethods(rootAttr);
  // The cast assumes the map values are SortedSet, which keeps the method names sorted in the
  // list; any other type throws ClassCastException.
  Set methodNames = (SortedSet)allMethods.get(className);
  // no methods are registered for this class
  if (methodNames == null)
   methodNames = Collections.EMPTY_SET;

  // just build a String array of these method names
  final String[][] selectableItems = new String[methodNames.size()][];
  // Each row holds one method name; an unknown class gives an empty list rather than null.
  int i = 0;
  for (final Iterator iter = methodNames.iterator(); iter.hasNext(); i++) {
   selectableItems[i] = new String[] {(String)iter.next()};
  }
  // TODO: use resources
  final String[] columnHeaders = new String[] {"lblName"};

  // put in session
  final GenericItemSelectionData selectionData = new GenericItemSelectionData("wctSelectRegisteredMethod",
   "winListRegisteredMethods",
   columnHeaders,
   selectableItems,
   "TPW0009L");
  // The old value is preselected in the list.
  selectionData.setSelectedItem(oldValue);

  // write selectable method names to session
  session.putValue("indexingtask.selectable_values", selectionData);
  final WebletCallData result = new WebletCallData("iselect", "select item from list", true);
  return result;
 }
}
