/*
 * Builds a sorted, single-column pick list of scheduler job names for the list-selection dialog
 * and returns call data for the "iselect" weblet. The two-argument execute stores the session and
 * the previous value in fields and then runs execute(), which reads both. So the no-argument form
 * only works after the overload has set them. SelectAsynchJobResultAction removes the list from
 * the session again when the dialog returns.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.asynch.SchedulerSupportUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

@RevisionInfo(
				revision="$Revision: 61735 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectAsynchJobPrepareAction extends AbstractDialogHelperAction {
	private WebletSession session;

	private String oldValue;

	public WebletCallData execute(WebletSession session, String oldValue) {
		this.session = session;
		this.oldValue = oldValue;
		return execute();
	}

	@Override
	public WebletCallData execute() {
		// The TreeSet sorts the names alphabetically and drops duplicates, so the array below has
		// one row per distinct job name.
		SortedSet<String> jobNames = new TreeSet<String>();
		jobNames.addAll(SchedulerSupportUtils.getJobNames());

		String[][] selectableItems = new String[jobNames.size()][];
		int i = 0;
		// i advances in the loop's update clause, so row i gets the i-th sorted name. Each row is
		// a one-element array matching the single "lblName" column.
		for (Iterator<String> iter = jobNames.iterator(); iter.hasNext(); i++) {
			selectableItems[i] = new String[] { iter.next() };
		}

		// set the value in the session as attribute
		String[] columnHeaders = { "lblName" };
		GenericItemSelectionData selectionData = new GenericItemSelectionData("wctSelectAsynchJobFromList",
						"winAsynchJobMenu", columnHeaders, selectableItems, "PT0002L");

		// preset selection, if previously selected item is available
		selectionData.setSelectedItem(this.oldValue);

		// single selection with back button  in toolbar (no clear button)
		selectionData.setDeselectAllButtonVisible(false);

		// A later prepare action that uses the same session key replaces this list.
		this.session.putValue("indexingtask.selectable_values", selectionData);
		WebletCallData result = new WebletCallData("iselect", "select item from list", true);

		return result;
	}
}
