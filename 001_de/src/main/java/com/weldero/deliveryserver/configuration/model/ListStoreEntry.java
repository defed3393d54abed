package com.weldero.deliveryserver.configuration.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A store entry that holds a list.
 *
 * @param <T> element type
 */
public class ListStoreEntry<T> extends DefaultStoreEntry implements Iterable<T> {

    private final List<T> data;

    public ListStoreEntry(List<T> data) {
        // Null becomes an immutable empty list. A given list is not copied, so the caller's later
        // changes show through.
        this.data = data == null ? Collections.<T>emptyList() : data;
    }

    public T get(int index) {
        return data.get(index);
    }

    public int size() {
        return data.size();
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    /**
     * @return the list, not to be changed
     */
    public List<T> getList() {
        // The wrapper blocks changes through this view only; the underlying list can still change.
        return Collections.unmodifiableList(data);
    }

    @Override
    public Iterator<T> iterator() {
        // remove on this iterator throws UnsupportedOperationException.
        return getList().iterator();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
