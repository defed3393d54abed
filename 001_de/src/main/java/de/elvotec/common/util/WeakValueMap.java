package de.elvotec.common.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds its values weakly: an entry disappears once its value is no longer
 * referenced elsewhere. Not thread-safe.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class WeakValueMap<K, V> extends AbstractMap<K, V> {

	private static final class ValueReference<K, V> extends WeakReference<V> {
		/**
		 * The key is kept so that a reference from the queue can find and remove its entry.
		 */
		private final K key;

		ValueReference(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	private final Map<K, ValueReference<K, V>> map = new HashMap<>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<>();

	@SuppressWarnings("unchecked")
	private void expunge() {
		ValueReference<K, V> ref;
		while ((ref = (ValueReference<K, V>) queue.poll()) != null) {
			// Removes the entry only if it still holds this reference, so a newer put for the key
			// survives.
			if (map.get(ref.key) == ref) {
				map.remove(ref.key);
			}
		}
	}

	@Override
	public V get(Object key) {
		expunge();
		ValueReference<K, V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	@Override
	public V put(K key, V value) {
		expunge();
		ValueReference<K, V> old = map.put(key, new ValueReference<>(key, value, queue));
		return old == null ? null : old.get();
	}

	@Override
	public V remove(Object key) {
		expunge();
		ValueReference<K, V> old = map.remove(key);
		return old == null ? null : old.get();
	}

	@Override
	public boolean containsKey(Object key) {
		// A key whose value was collected counts as absent. A null value cannot be told apart from
		// a missing key.
		return get(key) != null;
	}

	@Override
	public void clear() {
		map.clear();
		// Expunging after clear empties the queue of references whose entries are already gone.
		expunge();
	}

	@Override
	public int size() {
		expunge();
		return map.size();
	}

	/**
	 * @return a snapshot of the entries whose values are still alive
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		expunge();
		Set<Map.Entry<K, V>> result = new LinkedHashSet<>();
		for (Map.Entry<K, ValueReference<K, V>> entry : map.entrySet()) {
			V value = entry.getValue().get();
			if (value != null) {
				result.add(new SimpleEntry<>(entry.getKey(), value));
			}
		}
		return result;
	}
}
