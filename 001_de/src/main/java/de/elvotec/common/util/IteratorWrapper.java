package de.elvotec.common.util;

import java.util.Iterator;

/**
 * Wraps an iterator so it can also be used in a for-each loop (once) and offers no removal.
 *
 * @param <T> the element type
 */
public class IteratorWrapper<T> implements Iterator<T>, Iterable<T> {

	private final Iterator<T> iterator;

	public IteratorWrapper(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		// A null iterator behaves as an empty one.
		return iterator != null && iterator.hasNext();
	}

	@Override
	public T next() {
		if (iterator == null) {
			throw new java.util.NoSuchElementException();
		}
		return iterator.next();
	}

	@Override
	public Iterator<T> iterator() {
		// Returns itself, so a second for-each loop goes on where the first stopped instead of
		// starting over.
		return this;
	}
}
