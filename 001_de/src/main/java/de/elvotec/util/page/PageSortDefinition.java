package de.elvotec.util.page;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Defines how the items of a page are sorted.
 * 
 */
@RevisionInfo(revision="$Revision: 1.3 $", name="$Name: 11.0.0.329_201201102318 $")
public interface PageSortDefinition {

	/**
	 * Returns the property, to sort the items by.
	 * @return the property
	 */
	public String getProperty();
	/**
	 * A value indicating, how the items should be sorted.
	 * 
	 * @return True, if the items are to be sorted ascending, false
	 *         otherwise.
	 */
	public boolean isAscending();
	
	/**
	 * If this returns true, the sort operation should not distinguish between characters with a different case.
	 * @return true, if the case is to be ignored when sorting.
	 */
	public boolean isIgnoreCase();
}
