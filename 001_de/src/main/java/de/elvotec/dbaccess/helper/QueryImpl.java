/*
 * Holds the settings of a query as plain mutable state for other code to evaluate: class id,
 * filter, ordering, projections, paging and fetch limit are only stored here. The index id is
 * fixed at construction and cannot be changed afterwards.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.IndexConstants;
import de.elvotec.dbaccess.helper.query.Ordering;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain {@link Query}.
 */
public class QueryImpl implements Query {
	private static final long serialVersionUID = 1L;

	private int daoClassId;
	private final int indexId;
	private Filter filter;
	private final Ordering ordering = new Ordering();
	private int maxResults;
	private int firstResult;
	private final List<FieldRef> projections = new ArrayList<FieldRef>();
	private boolean distinct;
	/**
	 * Starts at -1, meaning no limit; TransactionImpl.execute applies the value only when it is
	 * positive.
	 */
	private int fetchSizeLimit = -1;

	public QueryImpl(int daoClassId) {
		// Without an explicit index hint the query carries IndexConstants.NO_INDEX.
		this(daoClassId, IndexConstants.NO_INDEX);
	}

	/**
	 * @param indexId the index to use, a hint only
	 */
	public QueryImpl(int daoClassId, int indexId) {
		this.daoClassId = daoClassId;
		this.indexId = indexId;
	}

	public int getDAOClassId() {
		return daoClassId;
	}

	public void setDAOClassId(int daoClassId) {
		this.daoClassId = daoClassId;
	}

	public int getIndexId() {
		return indexId;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Ordering getOrdering() {
		return ordering;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	public int getFirstResult() {
		return firstResult;
	}

	public void setProjection(int memberId, boolean distinct) {
		setProjection(new Field(memberId), distinct);
	}

	public void setProjection(FieldRef ref, boolean distinct) {
		// Clearing first makes the given reference the only projection, so a later addProjection
		// turns results into two-column rows.
		projections.clear();
		projections.add(ref);
		// The distinct flag is set only here; addProjection leaves it as it was.
		this.distinct = distinct;
	}

	public void addProjection(int memberId) {
		addProjection(new Field(memberId));
	}

	public void addProjection(FieldRef ref) {
		projections.add(ref);
	}

	/**
	 * Returns the live list, so changes made through it change the query.
	 */
	public List<FieldRef> getProjections() {
		return projections;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setFetchSizeLimit(int fetchSizeLimit) {
		this.fetchSizeLimit = fetchSizeLimit;
	}

	public int getFetchSizeLimit() {
		return fetchSizeLimit;
	}

	@Override
	public String toString() {
		// Projections appear in the text only when there are some.
		return "query class=" + daoClassId + " filter=" + filter + " ordering=" + ordering
				+ (projections.isEmpty() ? "" : " projections=" + projections) + " first=" + firstResult + " max=" + maxResults;
	}
}
