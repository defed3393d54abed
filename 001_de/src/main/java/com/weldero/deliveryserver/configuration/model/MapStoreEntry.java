/*
 * Wraps a map as a store entry. Every Map method is passed straight to the wrapped map, while
 * notification handling comes from DefaultStoreEntry, so the entry can be handed out wherever a
 * Map is expected.
 */
package com.weldero.deliveryserver.configuration.model;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A store entry that holds a map.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MapStoreEntry<K, V> extends DefaultStoreEntry implements Map<K, V> {

    private final Map<K, V> data;

    public MapStoreEntry(Map<K, V> data) {
        // The map is kept as given, neither copied nor checked for null; with a null map every Map
        // call throws NullPointerException.
        this.data = data;
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return data.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return data.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return data.get(key);
    }

    @Override
    public V put(K key, V value) {
        // Writes, removals and clear act on the wrapped map itself, so anyone else holding that
        // map sees them.
        return data.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return data.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        data.putAll(map);
    }

    @Override
    public void clear() {
        data.clear();
    }

    @Override
    public Set<K> keySet() {
        return data.keySet();
    }

    @Override
    public Collection<V> values() {
        return data.values();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return data.entrySet();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
