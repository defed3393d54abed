/*
 * Serves a fixed list of results through a single cursor: position advances on each next(), and
 * close() ends iteration by making hasNext() false, so a later next() throws
 * NoSuchElementException.
 */
package de.elvotec.dbaccess.helper.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A {@link QueryResult} over a list of found objects.
 */
public class QueryResultImpl<T> implements QueryResult<T> {
	private final List<T> results;
	private final String statement;
	private int position;
	private boolean closed;

	public QueryResultImpl(List<T> results, String statement) {
		this.results = results == null ? new ArrayList<T>() : results;
		this.statement = statement;
	}

	public boolean hasNext() {
		return !closed && position < results.size();
	}

	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return results.get(position++);
	}

	public void remove() {
		throw new UnsupportedOperationException("query results are read only");
	}

	/**
	 * Returns this rather than a new iterator, so a for-each loop consumes the shared cursor and a
	 * second loop sees only what is left; getIterator() starts over on a copy.
	 */
	public Iterator<T> iterator() {
		return this;
	}

	public Iterator<T> getIterator() {
		return new ArrayList<T>(results).iterator();
	}

	public int size() {
		return results.size();
	}

	public boolean isEmpty() {
		return results.isEmpty();
	}

	public String getNativeQueryStatement() {
		return statement;
	}

	/**
	 * @return the number of results handed out by next() so far
	 */
	public int getProcessedItems() {
		return position;
	}

	public void close() {
		closed = true;
	}
}
