package de.elvotec.util.page;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Base implementation of a page.
 * 
 */
@RevisionInfo(revision="$Revision: 1.4 $", name="$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractPage implements Page {

	private static final long serialVersionUID = 1L;

	public AbstractPage() {
		super();
	}

	protected boolean hasNext;
	protected boolean hasPrevious;
	/**
	 * entriesPerPage is only assigned, never range-checked.
	 */
	protected int entriesPerPage; // maximum numbers of entries (rows) per page

	protected PageFilter filter;
	protected PageSortDefinition sortDefinition;

	/**
	 * Sets the navigation state and page size, and resets filter and sort definition to the defaults.
	 * 
	 * @param hasNext
	 * @param hasPrevious
	 * @param entriesPerPage
	 */

	protected void init(boolean hasNext, boolean hasPrevious, int entriesPerPage) {

		this.hasNext = hasNext;
		this.hasPrevious = hasPrevious;
		this.entriesPerPage = entriesPerPage;

		this.filter = new DefaultPageFilter();
		this.sortDefinition = new DefaultPageSortDefinition();
	}

	/* (non-Javadoc)
	 * @see de.elvotec.util.page.Page#hasNext()
	 */
	public boolean hasNext() {
		return hasNext;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.util.page.Page#hasPrevious()
	 */
	public boolean hasPrevious() {
		return hasPrevious;
	}

	/* (non-Javadoc)
	 * @see de.elvotec.util.page.Page#getEntriesPerPage()
	 */
	public int getEntriesPerPage() {
		return entriesPerPage;
	}

	public PageFilter getFilter() {
		return filter;
	}

	/**
	 * No null check is made, so getFilter can later return null.
	 */
	public void setFilter(PageFilter filter) {
		this.filter = filter;
	}

	public PageSortDefinition getSortDefinition() {
		return sortDefinition;
	}

	public void setSortDefinition(PageSortDefinition sortDefinition) {
		this.sortDefinition = sortDefinition;
	}
}
