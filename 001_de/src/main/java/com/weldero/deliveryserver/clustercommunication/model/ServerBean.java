/*
 * Wraps a ServerIpObject and gives it identity through the server alias. equals, hashCode and
 * compareTo all read only the alias. Two beans with the same alias are therefore equal even if
 * host or port differ, which makes them consistent keys in hash and sorted collections.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import java.io.Serializable;

/**
 * Identifies a server of the cluster; its key is the server alias.
 */
public class ServerBean implements Serializable, Comparable<ServerBean> {

    private static final long serialVersionUID = 1L;

    private final ServerIpObject serverIpObject;

    public ServerBean(ServerIpObject serverIpObject) {
        this.serverIpObject = serverIpObject;
    }

    /**
     * @return the server alias
     */
    public String getKey() {
        // A null ServerIpObject makes this method, and every method that calls it, throw
        // NullPointerException.
        return serverIpObject.getServerAlias();
    }

    public ServerIpObject getServerIpObject() {
        return serverIpObject;
    }

    /**
     * Orders by key (server alias), a null key first.
     */
    @Override
    public int compareTo(ServerBean other) {
        // Example: keys null and "a" give -1, "a" and null give 1, and two nulls give 0. Otherwise
        // plain String order applies, so "n1" sorts before "n2".
        String key = getKey();
        String otherKey = other.getKey();
        int result;
        if (key == null) {
            result = otherKey == null ? 0 : -1;
        } else {
            result = otherKey == null ? 1 : key.compareTo(otherKey);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof ServerBean) {
            String key = getKey();
            String otherKey = ((ServerBean) other).getKey();
            // Uses the same null handling as compareTo, so equals is true exactly when compareTo
            // returns 0.
            result = key == null ? otherKey == null : key.equals(otherKey);
        }
        return result;
    }

    @Override
    public int hashCode() {
        String key = getKey();
        // A null alias hashes to 0, which matches equals treating two null aliases as equal.
        return key == null ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "ServerBean{key=" + getKey() + '}';
    }
}
