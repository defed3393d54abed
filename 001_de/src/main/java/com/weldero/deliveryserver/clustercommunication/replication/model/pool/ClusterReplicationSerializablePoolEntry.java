package com.weldero.deliveryserver.clustercommunication.replication.model.pool;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The serializable values of one source of a replicated session.
 */
public class ClusterReplicationSerializablePoolEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Serializable> map;

    public ClusterReplicationSerializablePoolEntry(Map<String, Serializable> map) {
        // The map is copied, so later changes to the caller's map do not reach the entry. Changes
        // made through getMap do reach it.
        this.map = map == null ? new HashMap<String, Serializable>() : new HashMap<String, Serializable>(map);
    }

    /**
     * @return the values by name; a null value means the value was removed
     */
    public Map<String, Serializable> getMap() {
        return map;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClusterReplicationSerializablePoolEntry && map.equals(((ClusterReplicationSerializablePoolEntry) other).map);
    }

    @Override
    public int hashCode() {
        // Based on content, matching equals: equal names and values give equal hashes.
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "ClusterReplicationSerializablePoolEntry" + map.keySet();
    }
}
