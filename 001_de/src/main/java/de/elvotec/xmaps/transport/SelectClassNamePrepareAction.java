/*
 * Offers the class names of registered Java methods in a sorted, single-column selection dialog.
 * The constructor takes the session and the previously chosen value. execute() gets the root
 * attribute from RegisteredJavaMethodsHelper and uses the keys of the registered-methods map as
 * class names. It stores the GenericItemSelectionData under "indexingtask.selectable_values" and
 * returns call data for the "iselect" weblet.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.RegisteredJavaMethodsHelper;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectClassNamePrepareAction extends AbstractDialogHelperAction {
	private Session session;

	private String oldValue;

	public SelectClassNamePrepareAction(Session session, String oldValue) {
		this.session = session;
		this.oldValue = oldValue;
	}

	@Override
	public Object execute() {
		// get the class names of the registered java methods
		RegisteredJavaMethodsHelper helper = RegisteredJavaMethodsHelper.getInstance();

		// The attribute returned here goes straight into getRegisteredMethods, whose map keys
		// become the list entries.
		Attribute rootAttr = helper.forceMethodNames(session);
		Set classNames = helper.getRegisteredMethods(rootAttr).keySet();
		// The raw key set is copied into a TreeSet, so rows come out in alphabetical order. The
		// keys must be Strings, because the loop below casts each one.
		SortedSet<String> sortedClassNames = new TreeSet<String>(classNames);

		String[][] selectableItems = new String[sortedClassNames.size()][];

		int i = 0;
		// i advances with the iterator, filling one single-cell row per class name in sorted
		// order.
		for (Iterator iter = sortedClassNames.iterator(); iter.hasNext(); i++) {
			selectableItems[i] = new String[] { (String) iter.next() };
		}

		// set the value in the session as attribute
		String[] columnHeaders = { "lblName" };
		GenericItemSelectionData selectionData = new GenericItemSelectionData("witSelectRegisteredClass",
						"wctListOfRegisteredClasses", columnHeaders, selectableItems, "TPW0010L");

		// preset selection, if previously selected item is available
		selectionData.setSelectedItem(this.oldValue);

		// This is the same session key the other prepare actions use, so a result action that
		// removes it clears whichever list is pending.
		session.putValue("indexingtask.selectable_values", selectionData);
		WebletCallData result = new WebletCallData("iselect", "select item from list", true);

		return result;
	}
}
