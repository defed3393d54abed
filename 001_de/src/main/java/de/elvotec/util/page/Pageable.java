package de.elvotec.util.page;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Navigation is stateless: each call receives the current page and returns a new page, taking
 * filter and sort settings from the page passed in.
 */
@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface Pageable {

	/**
	 * Returns the first page
	 * 
	 * @param filter
	 *            the filter to apply
	 * @param entriesPerPage
	 *            the maximum number of entries to display
	 * 
	 * @return the first page
	 */
	Page getFirstPage( PageFilter filter, int entriesPerPage );

	/**
	 * Fetches the first page using the filters definition of page.
	 * 
	 * @param page
	 *            the page, to use the filter and sort definition from.
	 * @return the first page.
	 */
	public Page getFirstPage( Page page );

	/**
	 * Returns the last page
	 * 
	 * @param page
	 *            the current page
	 * 
	 * @return the last page
	 */
	public Page getLastPage( Page page );

	/**
	 * Returns the next page
	 * 
	 * @param page
	 *            the current page
	 * 
	 * @return the next page
	 */
	public Page getNextPage( Page page );

	/**
	 * Returns the previous page
	 * 
	 * @param page
	 *            the current page
	 * 
	 * @return the previous page
	 */
	public Page getPreviousPage( Page page );
}
