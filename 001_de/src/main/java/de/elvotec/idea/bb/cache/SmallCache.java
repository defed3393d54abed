package de.elvotec.idea.bb.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache of entries by key, e.g. the scope cache of a session or a thread; the entries
 * are not limited in number and do not expire by themselves.
 */
public class SmallCache implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	/**
	 * Insertion order is kept. Putting an existing key replaces the entry but leaves it in its old
	 * position.
	 */
	private final Map<String, SmallCacheEntry> entries = new LinkedHashMap<String, SmallCacheEntry>();

	public SmallCache(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the entry of the key, null if there is none
	 */
	public synchronized SmallCacheEntry get(String key) {
		return entries.get(key);
	}

	/**
	 * Stores the entry under its key.
	 *
	 * @return the entry stored before under the key
	 */
	public synchronized SmallCacheEntry put(SmallCacheEntry entry) {
		// The key is taken from the entry itself, so a null entry throws NullPointerException.
		return entries.put(entry.getKey(), entry);
	}

	/**
	 * @return the entry that was stored under the key
	 */
	public synchronized SmallCacheEntry remove(String key) {
		return entries.remove(key);
	}

	public synchronized int size() {
		return entries.size();
	}

	/**
	 * Removes all entries.
	 */
	public synchronized void clear() {
		entries.clear();
	}

	@Override
	public String toString() {
		// size() takes the lock, so toString waits while another thread holds the cache.
		return "SmallCache " + name + " (" + size() + ")";
	}
}
