/*
 * A mutable bean that names one replicated store on one server by store type, server alias, login
 * and major key, together with an int hash of that store's data. It has only getters, setters and
 * toString.
 */
package com.weldero.deliveryserver.clustercommunication.replication.model;

import java.io.Serializable;

/**
 * Describes a replicated store of a server, with the hash code of its data so that servers can
 * compare their copies.
 */
public class SessionReplicationInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of store.
     */
    public enum StoreType {
        WEBLETSESSIONPOOL,
        PARAMETERHANDLERCONTEXT
    }

    private StoreType storeType;

    private String serverAlias;

    private String login;

    private String majorKey;

    /**
     * A plain value set through setHashCode. It is unrelated to Object.hashCode, which this class
     * does not override, so two beans are equal only when they are the same object.
     */
    private int hashCode;

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    public String getServerAlias() {
        return serverAlias;
    }

    public void setServerAlias(String serverAlias) {
        this.serverAlias = serverAlias;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getMajorKey() {
        return majorKey;
    }

    public void setMajorKey(String majorKey) {
        this.majorKey = majorKey;
    }

    public int getHashCode() {
        return hashCode;
    }

    public void setHashCode(int hashCode) {
        this.hashCode = hashCode;
    }

    @Override
    public String toString() {
        return "SessionReplicationInfoBean{storeType=" + storeType + ",serverAlias=" + serverAlias + ",login=" + login
            + ",majorKey=" + majorKey + ",hashCode=" + hashCode + '}';
    }
}
