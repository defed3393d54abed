/*
 * Filters another iterator's keys lazily: hasNext pulls keys until one starts with the prefix and
 * buffers it in next, next hands it out, and remove deletes through the underlying iterator.
 */
package de.elvotec.liveserver.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the keys that start with a prefix. Removal is handed to the underlying iterator.
 */
public class KeyPrefixIterator implements Iterator<String> {

	private final Iterator<String> keys;
	private final String prefix;
	private String next;
	/**
	 * True only between next and the following advance of keys, since after that keys.remove would
	 * delete a different key than the one returned.
	 */
	private boolean removable;

	public KeyPrefixIterator(Iterator<String> keys, String prefix) {
		this.keys = keys;
		this.prefix = prefix == null ? "" : prefix;
	}

	@Override
	public boolean hasNext() {
		while (next == null && keys.hasNext()) {
			String key = keys.next();
			removable = false;
			if (key != null && key.startsWith(prefix)) {
				next = key;
			}
		}
		return next != null;
	}

	@Override
	public String next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		String result = next;
		next = null;
		removable = true;
		return result;
	}

	@Override
	public void remove() {
		if (!removable) {
			throw new IllegalStateException();
		}
		removable = false;
		keys.remove();
	}
}
