package com.weldero.deliveryserver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values stored under a major and a minor key; the major key may be null. Thread-safe.
 *
 * @param <K1> the type of the major key
 * @param <K2> the type of the minor key
 * @param <V>  the value type
 */
public class TwoLevelStore<K1, K2, V> {

	private final String name;
	/**
	 * The outer map is synchronized and every sub-map is a ConcurrentHashMap, so single reads need
	 * no extra lock. HashMap also allows the null major key.
	 */
	private final Map<K1, Map<K2, V>> store = Collections.synchronizedMap(new HashMap<>());

	public TwoLevelStore() {
		this("");
	}

	/**
	 * @param name a name of the store (for diagnostics)
	 */
	public TwoLevelStore(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public V get(K1 majorKey, K2 minorKey) {
		Map<K2, V> sub = store.get(majorKey);
		// A null minor key returns null here, because ConcurrentHashMap rejects null keys.
		return sub == null || minorKey == null ? null : sub.get(minorKey);
	}

	public V get(TwoLevelKey<K1, K2> key) {
		return get(key.getMajorKey(), key.getMinorKey());
	}

	/**
	 * @return a copy of the values under the major key
	 */
	public Collection<V> get(K1 majorKey) {
		Map<K2, V> sub = store.get(majorKey);
		return sub == null ? new ArrayList<>() : new ArrayList<>(sub.values());
	}

	/**
	 * @return the live map of the major key (empty map if none)
	 */
	public Map<K2, V> subMap(K1 majorKey) {
		Map<K2, V> sub = store.get(majorKey);
		// With no entry, this returns a new unattached map, so anything put into it is not stored.
		return sub == null ? new ConcurrentHashMap<>() : sub;
	}

	/**
	 * @return the previous value
	 */
	public V put(K1 majorKey, K2 minorKey, V value) {
		// A null value means removal, since ConcurrentHashMap rejects null values. A null minor
		// key with a real value throws NullPointerException.
		if (value == null) {
			return remove(majorKey, minorKey);
		}
		// The lock keeps creating a sub-map and putting into it atomic with remove's pruning, so a
		// put never lands in a sub-map that has just been dropped.
		synchronized (store) {
			return store.computeIfAbsent(majorKey, k -> new ConcurrentHashMap<>()).put(minorKey, value);
		}
	}

	public V put(TwoLevelKey<K1, K2> key, V value) {
		return put(key.getMajorKey(), key.getMinorKey(), value);
	}

	/**
	 * @return the removed value
	 */
	public V remove(K1 majorKey, K2 minorKey) {
		synchronized (store) {
			Map<K2, V> sub = store.get(majorKey);
			V result = sub == null || minorKey == null ? null : sub.remove(minorKey);
			if (sub != null && sub.isEmpty()) {
				// The two-argument remove drops the entry only if it still maps to this same
				// sub-map.
				store.remove(majorKey, sub);
			}
			return result;
		}
	}

	public V remove(TwoLevelKey<K1, K2> key) {
		return remove(key.getMajorKey(), key.getMinorKey());
	}

	/**
	 * Removes all values of the major key.
	 *
	 * @return the removed map or null
	 */
	public Map<K2, V> remove(K1 majorKey) {
		return store.remove(majorKey);
	}

	/**
	 * @return the major keys
	 */
	public Set<K1> getKeys() {
		synchronized (store) {
			// Iterating a synchronizedMap view needs its lock, so the keys are copied under it.
			return new HashSet<>(store.keySet());
		}
	}

	/**
	 * @return the minor keys of the major key
	 */
	public Set<K2> getKeys(K1 majorKey) {
		Map<K2, V> sub = store.get(majorKey);
		return sub == null ? new HashSet<>() : new HashSet<>(sub.keySet());
	}

	public int size(K1 majorKey) {
		Map<K2, V> sub = store.get(majorKey);
		return sub == null ? 0 : sub.size();
	}

	/**
	 * @return the number of all values
	 */
	public int size() {
		int result = 0;
		synchronized (store) {
			for (Map<K2, V> sub : store.values()) {
				result += sub.size();
			}
		}
		return result;
	}

	public void clear() {
		store.clear();
	}

	/**
	 * @return the live map of all values
	 */
	public Map<K1, Map<K2, V>> getStore() {
		return store;
	}
}
