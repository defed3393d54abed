/*
 * Records that a named value of a replicated store was set, with a null value standing for its
 * removal. buildModifications in ClusterReplicationUtils creates one for each map entry whose name
 * is listed as serializable and is not excluded.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

import java.io.Serializable;

/**
 * A session value was set, or removed (null value).
 */
public class SerializableModification implements Modification {

    private static final long serialVersionUID = 1L;

    private final ClusterReplicationKey clusterReplicationKey;

    private final String name;

    private final Serializable value;

    public SerializableModification(ClusterReplicationKey clusterReplicationKey, String name, Serializable value) {
        this.clusterReplicationKey = clusterReplicationKey;
        this.name = name;
        this.value = value;
    }

    public ClusterReplicationKey getClusterReplicationKey() {
        return clusterReplicationKey;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the value, or null if it was removed
     */
    public Serializable getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The value is left out of the text, so logging never calls the value's own toString.
        return "SerializableModification{key=" + clusterReplicationKey + ",name=" + name + '}';
    }
}
