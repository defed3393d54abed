/*
 * Records that the login of the replicated session named by a replication key changed; the key is
 * fixed when the object is built and the new login is set afterwards.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

/**
 * The user of a replicated session changed.
 */
public class UserModification implements Modification {

    private static final long serialVersionUID = 1L;

    private final ClusterReplicationKey clusterReplicationKey;

    /**
     * Null until setLogin is called.
     */
    private String login;

    public UserModification(ClusterReplicationKey clusterReplicationKey) {
        this.clusterReplicationKey = clusterReplicationKey;
    }

    public ClusterReplicationKey getClusterReplicationKey() {
        return clusterReplicationKey;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String toString() {
        return "UserModification{key=" + clusterReplicationKey + ",login=" + login + '}';
    }
}
