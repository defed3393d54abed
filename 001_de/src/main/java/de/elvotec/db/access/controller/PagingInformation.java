package de.elvotec.db.access.controller;

import java.io.Serializable;

/**
 * Which page of a list to read: page number, page size, sort member and direction, and an
 * optional scroll move computed against the total count.
 */
public class PagingInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A move from the current page.
	 */
	public enum Scroll {
		FIRST, PREVIOUS, NEXT, LAST;

		/**
		 * @return the page after the move (0 based, within the pages of the total)
		 */
		public int getNewCurrentPage(int currentPage, int total, int pageSize) {
			// The page count is rounded up: 25 entries at 10 per page give 3 pages. No entries, or
			// no page size, still count as one page.
			int pages = pageSize <= 0 ? 1 : Math.max(1, (total + pageSize - 1) / pageSize);
			int result;
			switch (this) {
				case FIRST:
					result = 0;
					break;
				case PREVIOUS:
					result = currentPage - 1;
					break;
				case NEXT:
					result = currentPage + 1;
					break;
				default:
					result = pages - 1;
					break;
			}
			// Clamped to 0..pages-1: NEXT on the last page stays there, and PREVIOUS on page 0
			// stays at 0.
			return Math.max(0, Math.min(pages - 1, result));
		}
	}

	private int currentPage;
	private int pageSize;
	private int sortType = -1;
	private boolean ascending = true;
	private Scroll scroll;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * @return the page size, 0 for all entries in one page
	 */
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the member to sort by, -1 for the default order
	 */
	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public Scroll getScroll() {
		return scroll;
	}

	public void setScroll(Scroll scroll) {
		this.scroll = scroll;
	}
}
