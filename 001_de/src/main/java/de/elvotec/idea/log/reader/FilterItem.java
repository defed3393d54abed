/*
 * Mutable settings of one filter row: whether it is active, the text to match and the column it
 * applies to.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FilterItem {

	private boolean active;
	
	private String filterText;
	
	private int column;

	public FilterItem(boolean active, int column, String filterText) {
		this.active = active;
		this.column = column;
		this.filterText = filterText;
	}

	/**
	 * Defaults to an active filter with empty text and column -1.
	 */
	public FilterItem() {
		this(true,-1,"");
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public String getFilterText() {
		return filterText;
	}

	public void setFilterText(String filterText) {
		this.filterText = filterText;
	}
}
