/*
 * Holds the data a selection list dialog needs: the selectable values, the values currently
 * chosen, whether several may be chosen, and resource keys for both titles plus a help id. The
 * constructor fixes every field, and only the selected values can be replaced afterwards through
 * the setter.
 */
package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A class to hold the data for displaying a selection list and for passing the selected values.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListSelectionValues implements Serializable {

	private static final long serialVersionUID = -1047090674344155263L;

	/**
	 * Raw list, so the element type of the selectable values is not fixed here.
	 */
	private List selectableValues;
	private Set<String> selectedValues;
	private boolean multiSelection;
	private String listTitleResourceKey;
	private String dialogTitleKey;
	private String onlineHelpId;

	public ListSelectionValues(List selectableValues, Set<String> selectedValues, boolean multiSelection,
			String listTitleResourceKey, String dialogTitleKey, String onlineHelpId) {
		this.selectableValues = selectableValues;
		this.selectedValues = selectedValues;
		this.multiSelection = multiSelection;
		this.listTitleResourceKey = listTitleResourceKey;
		this.dialogTitleKey = dialogTitleKey;
		this.onlineHelpId = onlineHelpId;
	}

	public List getSelectableValues() {
		return this.selectableValues;
	}

	public boolean getMultiSelection() {
		return this.multiSelection;
	}

	/**
	 * Accepts null, which the two readers below treat as no selection.
	 */
	public void setSelectedValues(Set<String> selectedValues) {
		this.selectedValues = selectedValues;
	}

	public Set<String> getSelectedValues() {
		// Null yields an empty set, so callers can iterate the result without a null check.
		return (selectedValues == null) ? Collections.emptySet() : selectedValues;
	}

	public boolean hasSelectedValues() {
		// False for both null and an empty set.
		return (selectedValues != null) && !selectedValues.isEmpty();
	}

	public String getListTitleResourceKey() {
		return this.listTitleResourceKey;
	}

	public String getDialogTitleKey() {
		return this.dialogTitleKey;
	}

	public String getOnlineHelpId() {
		return this.onlineHelpId;
	}

}
