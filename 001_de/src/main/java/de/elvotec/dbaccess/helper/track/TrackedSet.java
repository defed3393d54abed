/*
 * Wraps a set so that adds and removes through the view reach the callback, with the set's member
 * id as id and the element itself as both key and value. AbstractSet's removeAll and clear also
 * pass through the overridden remove or the iterator, so they are reported.
 */
package de.elvotec.dbaccess.helper.track;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A live view of a set that reports every add and remove to a {@link TrackingCallback}, with the
 * member id of the set and the element as key.
 */
public class TrackedSet<E> extends AbstractSet<E> {
	private final Set<E> wrapped;
	private final TrackingCallback callback;
	private final int id;

	public TrackedSet(Set<E> wrapped, TrackingCallback callback, int id) {
		this.wrapped = wrapped;
		this.callback = callback;
		this.id = id;
	}

	public Set<E> getWrapped() {
		return wrapped;
	}

	public int getId() {
		return id;
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public boolean contains(Object o) {
		return wrapped.contains(o);
	}

	@Override
	public boolean add(E e) {
		// The veto is asked only for an element not yet present; a duplicate falls through,
		// wrapped.add returns false, and nothing is reported.
		if (callback != null && !wrapped.contains(e) && !callback.beforeAdd(id, e, e)) {
			return false;
		}
		boolean result = wrapped.add(e);
		if (result && callback != null) {
			callback.afterAdd(id, e, e);
		}
		return result;
	}

	@Override
	public boolean remove(Object o) {
		boolean result = wrapped.remove(o);
		if (result && callback != null) {
			callback.afterRemove(id, o, o);
		}
		return result;
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<E> iter = wrapped.iterator();
		return new Iterator<E>() {
			// Keeps the last element from next so that remove can report it.
			private E current;

			public boolean hasNext() {
				return iter.hasNext();
			}

			public E next() {
				current = iter.next();
				return current;
			}

			public void remove() {
				iter.remove();
				if (callback != null) {
					callback.afterRemove(id, current, current);
				}
			}
		};
	}
}
