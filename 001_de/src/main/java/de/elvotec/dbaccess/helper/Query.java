package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.Ordering;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;

import java.io.Serializable;
import java.util.List;

/**
 * A query for the objects of one persistent class (given by class id), with a filter, an ordering,
 * a range and optional projections.
 */
public interface Query extends Serializable {

	int getDAOClassId();

	void setDAOClassId(int daoClassId);

	Filter getFilter();

	void setFilter(Filter filter);

	/**
	 * There is no setter; orders are added to the returned object.
	 */
	Ordering getOrdering();

	/**
	 * @param maxResults the largest number of results, 0 or less for no limit
	 */
	void setMaxResults(int maxResults);

	int getMaxResults();

	/**
	 * @param firstResult the index of the first result to return
	 */
	void setFirstResult(int firstResult);

	/**
	 * TransactionImpl treats a negative index as 0.
	 */
	int getFirstResult();

	/**
	 * Replaces the projections by the given member.
	 *
	 * @param distinct true to return each projected value once
	 */
	void setProjection(int memberId, boolean distinct);

	void setProjection(FieldRef ref, boolean distinct);

	/**
	 * Keeps the distinct flag. With more than one projection, each result is an Object[] in
	 * projection order.
	 */
	void addProjection(int memberId);

	void addProjection(FieldRef ref);

	List<FieldRef> getProjections();

	boolean isDistinct();

	/**
	 * @param fetchSizeLimit the largest number of objects fetched, -1 for no limit
	 */
	void setFetchSizeLimit(int fetchSizeLimit);

	/**
	 * In TransactionImpl this limit also caps the max results when it is the smaller of the two.
	 */
	int getFetchSizeLimit();
}
