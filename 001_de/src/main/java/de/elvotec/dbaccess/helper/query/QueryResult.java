package de.elvotec.dbaccess.helper.query;

import java.util.Iterator;

/**
 * The result of a query: an iterator (and iterable) over the found objects, or over the projected
 * values (an Object[] per object for several projections).
 */
public interface QueryResult<T> extends Iterator<T>, Iterable<T>, AutoCloseable {

	/**
	 * @return the number of results
	 */
	int size();

	/**
	 * Like size, this covers all results; use getIterator to walk them again from the first.
	 */
	boolean isEmpty();

	/**
	 * @return an iterator over all results, from the first one
	 */
	Iterator<T> getIterator();

	/**
	 * @return a readable description of the executed query
	 */
	String getNativeQueryStatement();

	/**
	 * Releases the result; further calls of next() fail.
	 */
	void close();
}
