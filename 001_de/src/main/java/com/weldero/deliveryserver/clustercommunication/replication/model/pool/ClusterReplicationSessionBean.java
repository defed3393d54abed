package com.weldero.deliveryserver.clustercommunication.replication.model.pool;

import java.io.Serializable;

/**
 * The session data that is not kept in a value pool: its login.
 */
public class ClusterReplicationSessionBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The class does not override equals or hashCode; SessionReplicationData hashes only this
     * login.
     */
    private String login;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public String toString() {
        return "ClusterReplicationSessionBean{login=" + login + '}';
    }
}
