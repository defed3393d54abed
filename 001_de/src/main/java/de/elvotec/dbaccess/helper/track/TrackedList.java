/*
 * Wraps a list so that each write through the view goes to the callback, with the list's member id
 * as id and the index as key, while reads go straight to the wrapped list. AbstractList routes its
 * own add, clear and iterator removals through these overrides, so they are reported too. A null
 * callback turns reporting off.
 */
package de.elvotec.dbaccess.helper.track;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * A live view of a list that reports every add and remove to a {@link TrackingCallback}, with the
 * member id of the list and the index as key.
 */
public class TrackedList<E> extends AbstractList<E> implements RandomAccess {
	private final List<E> wrapped;
	private final TrackingCallback callback;
	private final int id;

	public TrackedList(List<E> wrapped, TrackingCallback callback, int id) {
		this.wrapped = wrapped;
		this.callback = callback;
		this.id = id;
	}

	public List<E> getWrapped() {
		return wrapped;
	}

	public int getId() {
		return id;
	}

	@Override
	public E get(int index) {
		return wrapped.get(index);
	}

	@Override
	public int size() {
		return wrapped.size();
	}

	@Override
	public E set(int index, E element) {
		// A vetoed set changes nothing and returns the element already at index.
		if (callback != null && !callback.beforeAdd(id, Integer.valueOf(index), element)) {
			return wrapped.get(index);
		}
		E old = wrapped.set(index, element);
		if (callback != null) {
			// A replacement is reported as a remove of the old element, then an add of the new
			// one, both at the same index.
			callback.afterRemove(id, Integer.valueOf(index), old);
			callback.afterAdd(id, Integer.valueOf(index), element);
		}
		return old;
	}

	@Override
	public void add(int index, E element) {
		if (callback != null && !callback.beforeAdd(id, Integer.valueOf(index), element)) {
			return;
		}
		wrapped.add(index, element);
		// Counting the structural change lets this view's iterators fail fast.
		modCount++;
		if (callback != null) {
			callback.afterAdd(id, Integer.valueOf(index), element);
		}
	}

	@Override
	public E remove(int index) {
		E old = wrapped.remove(index);
		modCount++;
		if (callback != null) {
			callback.afterRemove(id, Integer.valueOf(index), old);
		}
		return old;
	}
}
