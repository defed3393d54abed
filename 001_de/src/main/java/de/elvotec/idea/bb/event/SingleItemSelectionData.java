package de.elvotec.idea.bb.event;

import de.elvotec.util.Requestor;

import java.io.Serializable;

/**
 * The selection list dialog of an event parameter whose value is chosen from a list (see
 * EventParameter(String, SingleItemSelectionData)): titles, columns and rows of the list and the
 * selected item.
 */
public interface SingleItemSelectionData extends Serializable {

	/**
	 * @return resource key of the title of the dialog
	 */
	String getDialogTitle();

	/**
	 * @return resource key of the title of the list
	 */
	String getListTitle();

	/**
	 * @return resource keys of the column headers
	 */
	String[] getColumnHeaders();

	/**
	 * @return the rows of the list, one value per column; the first is the item
	 */
	String[][] getSelectableItems(Requestor requestor);

	/**
	 * The selected item is the first value of a row from getSelectableItems.
	 */
	void setSelectedItem(String selectedItem);

	String getSelectedItem();

	/**
	 * @return the help id of the dialog
	 */
	String getHelpId();
}
