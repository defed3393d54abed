/*
 * Records one change to a replicated parameter handler: the store (its replication key), the kind
 * of change (SET, REMOVE or REMOVEALL), the parameter key and its values. buildModifications in
 * ClusterReplicationUtils creates a SET entry for each parameter that is not excluded. The values
 * array is stored as given and not copied.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

import java.util.Arrays;

/**
 * A parameter of a replicated parameter handler was changed.
 */
public class ParameterModification implements Modification {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of change.
     */
    public enum ParameterType {
        /** The values of the key were set. */
        SET,
        /** The key was removed. */
        REMOVE,
        /** All parameters were removed. */
        REMOVEALL
    }

    private final ClusterReplicationKey clusterReplicationKey;

    private final ParameterType parameterType;

    private final String key;

    /**
     * Nothing here checks the values against the parameter type. Null is accepted and printed as
     * null by toString.
     */
    private final String[] values;

    public ParameterModification(ClusterReplicationKey clusterReplicationKey, ParameterType parameterType, String key, String[] values) {
        this.clusterReplicationKey = clusterReplicationKey;
        this.parameterType = parameterType;
        this.key = key;
        this.values = values;
    }

    public ClusterReplicationKey getClusterReplicationKey() {
        return clusterReplicationKey;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    public String getKey() {
        return key;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the elements, so a SET with values {"a","b"} logs values=[a, b].
        return "ParameterModification{key=" + clusterReplicationKey + ",type=" + parameterType + ",parameter=" + key
            + ",values=" + Arrays.toString(values) + '}';
    }
}
