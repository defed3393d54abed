/*
 * Value key naming one replicated store by a major and a minor string, either of which may be
 * null. equals and hashCode compare both parts through the Objects helpers. Keys built from the
 * same strings therefore match in hash maps, including copies deserialized on another node.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a replicated store: the major key (e.g. the session id) and the minor key (e.g. the
 * source of the values).
 */
public class ClusterReplicationKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String majorKey;

    private final String minorKey;

    public ClusterReplicationKey(String majorKey, String minorKey) {
        this.majorKey = majorKey;
        this.minorKey = minorKey;
    }

    public String getMajorKey() {
        return majorKey;
    }

    public String getMinorKey() {
        return minorKey;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof ClusterReplicationKey) {
            ClusterReplicationKey key = (ClusterReplicationKey) other;
            // Both parts must match. Keys ("s1", null) and ("s1", "a") differ, while two keys
            // (null, null) are equal.
            result = Objects.equals(majorKey, key.majorKey) && Objects.equals(minorKey, key.minorKey);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(majorKey, minorKey);
    }

    @Override
    public String toString() {
        // Example: major "abc" and minor "X:y" print as abc/X:y. A slash inside either part means
        // the text alone cannot be split back reliably.
        return majorKey + "/" + minorKey;
    }
}
