package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.io.Serializable;
import java.util.List;

/**
 * <code>GenericItemSelectionData</code> is a class implementing the interface
 * <code>SingleItemSelectionData</code>.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class GenericItemSelectionData implements SingleItemSelectionData, Serializable {

	/**
	 * SerialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The selected item
	 */
	private String selectedItem;

	/**
	 * The dialog title
	 */
	private String dialogTitle;

	/**
	 * The list title
	 */
	private String listTitle;

	/**
	 * The column headers
	 */
	private String[] columnHeaders;

	/**
	 * The selectable items
	 */
	private String[][] selectableItems;

	/**
	 * The help ID
	 */
	private String helpId;

	/**
	 * True if the deselect all button is visible
	 */
	private boolean deselectAllButtonVisible;
	
	/**
	 * The list of display values.
	 */
	private List displayValuesOfSelectableItems;

	/**
	 * Creates an instance of GenericItemSelectionData.
	 * 
	 * @param dialogTitle
	 *            the dialog title to set
	 * @param listTitle
	 *            the list title
	 * @param columnHeaders
	 *            the column headers to set
	 * @param selectableItems
	 *            the selectable items
	 * @param helpId
	 *            the available help ID (may be null)
	 */
	public GenericItemSelectionData(final String dialogTitle, final String listTitle,
			final String[] columnHeaders, final String[][] selectableItems, final String helpId) {

		// The arrays are stored as given, not copied. Changes the caller makes to them later show
		// up in the dialog data.
		this.dialogTitle = dialogTitle;
		this.listTitle = listTitle;
		this.columnHeaders = columnHeaders;
		this.selectableItems = selectableItems;
		this.helpId = helpId;
		// The deselect-all button is visible unless setDeselectAllButtonVisible(false) is called.
		this.deselectAllButtonVisible = true;
	}

	/**
	 * Returns the dialogTitle.
	 * 
	 * @return Returns the dialogTitle.
	 */
	@Override
	public String getDialogTitle() {

		return this.dialogTitle;
	}

	/**
	 * Returns the listTitle.
	 * 
	 * @return Returns the listTitle.
	 */
	@Override
	public String getListTitle() {

		return this.listTitle;
	}

	/**
	 * Returns the columnHeaders.
	 * 
	 * @return Returns the columnHeaders.
	 */
	@Override
	public String[] getColumnHeaders() {
		
		return this.columnHeaders;
	}

	/**
	 * Returns the selectableItems.
	 * 
	 * @return Returns the selectableItems.
	 */
	@Override
	public String[][] getSelectableItems(final WebletSession session) {
		
		// The session is not used; the items fixed at construction are always returned.
		return this.selectableItems;
	}

	/**
	 * Sets the selectedItem.
	 * 
	 * @param selectedItem The selectedItem to set.
	 */
	@Override
	public void setSelectedItem(final String selectedItem) {

		// This value is only stored here and is not checked against selectableItems.
		this.selectedItem = selectedItem;
	}

	/**
	 * Returns the selectedItem.
	 * 
	 * @return Returns the selectedItem.
	 */
	@Override
	public String getSelectedItem() {

		return this.selectedItem;
	}

	/**
	 * Returns the helpId.
	 * 
	 * @return Returns the helpId.
	 */
	@Override
	public String getHelpId() {

		return this.helpId;
	}

	/**
	 * Sets the deselectAllButtonVisible.
	 * 
	 * @param deselectAllButtonVisible The deselectAllButtonVisible to set.
	 */
	@Override
	public void setDeselectAllButtonVisible(final boolean deselectAllButtonVisible) {

		this.deselectAllButtonVisible = deselectAllButtonVisible;
	}

	/**
	 * Returns the deselectAllButtonVisible.
	 * 
	 * @return Returns the deselectAllButtonVisible.
	 */
	@Override
	public boolean isDeselectAllButtonVisible() {

		return this.deselectAllButtonVisible;
	}
	
	/**
	 * Returns the list of display values.
	 * In this list there is for each position a corresponding value to a 
	 * selectable item.
	 *  
	 * @return the list of display values.
	 */
	@Override
	public List getDisplayValuesOfSelectableItems() {
		
		// This is null until the setter is called, because the constructor does not set it.
		// Callers expect one entry for each row of selectableItems.
		return this.displayValuesOfSelectableItems;
	}
	
	/**
	 * Sets the list of display values.
	 * 
	 * @param displayValuesOfSelectableItems the list of display values.
	 */
	@Override
	public void setDisplayValuesOfSelectableItems(final List displayValuesOfSelectableItems) {
		// The list is stored as given. Nothing here checks that its size matches the number of
		// selectable items.
		this.displayValuesOfSelectableItems = displayValuesOfSelectableItems;
	}
}
