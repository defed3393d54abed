/*
 * Fills a two-column selection dialog, with name and description, from a list of connector entries
 * supplied by the caller. The constructor captures the session, the entries, the previously chosen
 * value and both dialog titles. execute() turns each entry into a row in list order, stores the
 * GenericItemSelectionData under "indexingtask.selectable_values" and returns call data for the
 * "iselect" weblet. The nested ConnectorEntry orders entries by name and never returns a null name
 * or description.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Iterator;
import java.util.List;

@RevisionInfo(
				revision="$Revision: 65071 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public class SelectConnectorPrepareAction extends AbstractDialogHelperAction {
	private WebletSession session;

	private List<ConnectorEntry> connectorEntries;

	private String oldValue;
	private String selectionWindowTitle;
	private String selectionListTitle;

	public SelectConnectorPrepareAction(WebletSession session, List<ConnectorEntry> connectorEntries,
																			String oldValue, String selectionWindowTitle, String selectionListTitle) {
		this.session = session;
		this.connectorEntries = connectorEntries;
		this.oldValue = oldValue;
		this.selectionWindowTitle = selectionWindowTitle;
		this.selectionListTitle = selectionListTitle;
	}

	@Override
	public Object execute() {

		// Rows keep the list's own order, since nothing is sorted here. Sorting is up to the
		// caller, for example through ConnectorEntry's compareTo.
		String[][] selectableItems = new String[connectorEntries.size()][];
		int i = 0;
		for (Iterator<ConnectorEntry> iter = connectorEntries.iterator(); iter.hasNext(); i++) {
			ConnectorEntry entry = iter.next();
			// The getters turn a null name or description into "", so no cell of the table is
			// null.
			selectableItems[i] = new String[] { entry.getName(), entry.getDescription() };
		}
		// set the value in the session as attribute
		String[] columnHeaders = { "lblName", "lblDescription" };
		// The window and list titles come from the caller rather than being fixed keys, so one
		// action serves several connector dialogs.
		GenericItemSelectionData selectionData = new GenericItemSelectionData(selectionWindowTitle,
						selectionListTitle, columnHeaders, selectableItems, "RCW0002H");

		// preset selection, if previously selected item is available
		selectionData.setSelectedItem(this.oldValue);
		this.session.putValue("indexingtask.selectable_values", selectionData);

		WebletCallData result = new WebletCallData("iselect", "select item from list", true);

		return result;
	}

	@RevisionInfo(
					revision="$Revision: 65071 $",
					name="$Name: 16.0.0.687_201612052302 $"
					)
	public static class ConnectorEntry implements Comparable {

		private String name;
		private String description;

		public ConnectorEntry(String name, String description) {
			this.name = name;
			this.description = description;
		}

		@Override
		public int compareTo(Object o) {

			// The receiver's name field is used directly, so it must not be null. The other
			// entry's name goes through getName(), so a null there compares as "". For example, an
			// entry named "b" compared with an unnamed one returns a positive value, which puts
			// the unnamed entry first.
			int result = name.compareTo(((ConnectorEntry) o).getName());
			return result;
		}

		public String getName() {
			return name != null ? name : "";
		}

		public String getDescription() {
			return description != null ? description : "";
		}

	}

}
