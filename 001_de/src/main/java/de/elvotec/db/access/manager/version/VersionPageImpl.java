package de.elvotec.db.access.manager.version;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.version.Version;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A page of the versions of a resource, ordered by version number.
 */
public class VersionPageImpl implements VersionPage {
	private final DBIdent dbIdent;
	private final VersionFilter filter;
	private final int entriesPerPage;
	private final boolean ascending;
	private final boolean backwards;
	private final Object offset;
	/**
	 * Empty until setVersions, so a new page iterates nothing and has no next page.
	 */
	private List<Version> versions = new ArrayList<Version>();
	private int first;
	private int total;

	/**
	 * @param ascending true for ascending version numbers
	 * @param backwards true if the page was reached moving backwards
	 * @param offset the position to start from (the versions of the previous page), may be null
	 */
	public VersionPageImpl(DBIdent dbIdent, VersionFilter filter, int entriesPerPage, boolean ascending, boolean backwards, Object offset) {
		this.dbIdent = dbIdent;
		this.filter = filter;
		this.entriesPerPage = entriesPerPage;
		this.ascending = ascending;
		this.backwards = backwards;
		this.offset = offset;
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	public VersionFilter getFilter() {
		return filter;
	}

	public int getEntriesPerPage() {
		return entriesPerPage;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isBackwards() {
		return backwards;
	}

	public Object getOffset() {
		return offset;
	}

	public int getFirst() {
		return first;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * first is the index of this page's first version in the whole list; total is the size of the
	 * whole list.
	 */
	public void setVersions(List<Version> versions, int first, int total) {
		this.versions = versions;
		this.first = first;
		this.total = total;
	}

	public List<Version> getVersions() {
		return versions;
	}

	public Iterator<Version> iterator() {
		return versions.iterator();
	}

	public boolean hasNext() {
		// More versions follow when this page ends before the total. Example: first 10, 5
		// versions, total 20 gives true.
		return first + versions.size() < total;
	}

	public boolean hasPrevious() {
		// True unless the page starts at the very first version.
		return first > 0;
	}
}
