// Stand-in for the cluster library's replicated map: on a single node the map delivers to itself,
// so it is a plain, synchronized local map.
package org.apache.catalina.tribes.tipis;

import org.apache.catalina.tribes.Channel;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that would be replicated to the other cluster members. This single node has no other
 * members, so the entries stay in this node's own map.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class LazyReplicatedMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final String mapContextName;

    /**
     * @param owner the owner told about map events (unused on a single node)
     * @param channel the channel to the other members (unused on a single node)
     * @param timeout the timeout for replication messages (unused on a single node)
     * @param mapContextName the name of the map in the cluster
     * @param cls the class loaders for the values (unused on a single node)
     */
    public LazyReplicatedMap(Object owner, Channel channel, long timeout, String mapContextName, ClassLoader[] cls) {
        super();
        this.mapContextName = mapContextName;
    }

    public String getMapContextName() {
        return mapContextName;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized Set<K> keySet() {
        return new java.util.HashSet<K>(super.keySet());
    }

    @Override
    public synchronized Collection<V> values() {
        return new java.util.ArrayList<V>(super.values());
    }

    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        return new java.util.HashSet<Map.Entry<K, V>>(super.entrySet());
    }
}
