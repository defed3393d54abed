package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.query.Filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A page of a list operation. It keeps what is needed to read the neighbour pages: the database,
 * the filter, the ordering and the position.
 *
 * @param <O> the identity type
 */
public class PageImpl<O> implements Page<O> {
	private static final long serialVersionUID = 1L;

	private final DBIdent dbIdent;
	private final Filter filter;
	private final int orderMember;
	private final boolean ascending;
	/**
	 * 0 or less means the whole result on one page, as opList cuts it.
	 */
	private int pageSize;
	private int first;
	private int total;
	/**
	 * Empty until the first list operation; setEntries replaces the list rather than filling it.
	 */
	private List<O> entries = new ArrayList<O>();
	private boolean hasErrors;

	public PageImpl(DBIdent dbIdent, Filter filter, int pageSize, int orderMember, boolean ascending) {
		this.dbIdent = dbIdent;
		this.filter = filter;
		this.pageSize = pageSize;
		this.orderMember = orderMember;
		this.ascending = ascending;
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	public Filter getFilter() {
		return filter;
	}

	public int getOrderMember() {
		return orderMember;
	}

	public boolean isAscending() {
		return ascending;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * @return the index of the first entry of this page in the whole result
	 */
	public int getFirst() {
		return first;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * Sets the content of the page.
	 */
	public void setEntries(List<O> entries, int first, int total) {
		// The list is stored as given, not copied; opList always passes a fresh list.
		this.entries = entries;
		this.first = first;
		this.total = total;
	}

	public List<O> getEntries() {
		return entries;
	}

	public boolean moreDown() {
		// Example: first 40, 5 entries and total 45 give false; an empty page with first equal to
		// total is false too.
		return first + entries.size() < total;
	}

	public boolean moreUp() {
		return first > 0;
	}

	public int size() {
		return entries.size();
	}

	public Iterator<O> iterator() {
		return entries.iterator();
	}

	public boolean getHasErrors() {
		return hasErrors;
	}

	public void setHasErrors(boolean hasErrors) {
		this.hasErrors = hasErrors;
	}
}
