package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.List;

/**
 * The interface defines the capacity for connecting to the selection list dialog
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface SingleItemSelectionData {

	/**
	 * Returns the title for the selection dialog
	 * 
	 * @return title for the selection dialog
	 */
	public String getDialogTitle();

	/**
	 * Returns the title for the selection list
	 * 
	 * @return title for the selection list
	 */
	public String getListTitle();

	/**
	 * Returns the headers for the columns of the selection list
	 * 
	 * @return the headers
	 */
	public String[] getColumnHeaders();

	/**
	 * Returns the selectable items of the selection list
	 * 
	 * @param session
	 *            current weblet session
	 * 
	 * @return the selectable items of the selection list
	 */
	public String[][] getSelectableItems(WebletSession session);

	/**
	 * Marks the item of the selection list as selected
	 * 
	 * @param guidStr
	 *            id of the selected item
	 */
	public void setSelectedItem(String guidStr);

	/**
	 * Returns the selected item of the selection list
	 * 
	 * @return the selected item's id
	 */
	public String getSelectedItem();

	/**
	 * Returns the help id
	 * 
	 * @return the help id
	 */
	public String getHelpId();

	/**
	 * Marks the deselect-all button for displaying
	 * 
	 * @param doIt
	 *            true if the button should be displayed
	 */
	public void setDeselectAllButtonVisible(boolean doIt);

	/**
	 * Returns the information if the deselect-all button should be displayed
	 * 
	 * @return true if the button should be displayed
	 */
	public boolean isDeselectAllButtonVisible();

	/**
	 * The list of display values has a raw type; its order and the meaning of each element are set
	 * by the implementing class.
	 */
	public List getDisplayValuesOfSelectableItems();

	public void setDisplayValuesOfSelectableItems(List values);
}
