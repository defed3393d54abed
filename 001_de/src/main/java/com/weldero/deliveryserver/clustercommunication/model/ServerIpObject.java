/*
 * Describes one cluster server: address, host name, port, alias, whether it is the central server,
 * a changeable set of roles and a last update time. The identity fields are fixed at construction,
 * while roles can be added and removed later. The four role methods synchronize on the object, so
 * concurrent changes and reads see a consistent set.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * Address, alias and roles of a server of the cluster.
 */
public class ServerIpObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The roles a server can take in the cluster.
     */
    public enum ServerRole {
        /** The server that holds the locks. */
        LOCK,
        /** The server that transfers the messages. */
        MESSAGE
    }

    private final String hostAddress;

    private final String hostName;

    private final String port;

    private final String serverAlias;

    private final Set<ServerRole> serverRoles;

    private final boolean centralServer;

    private long lastUpdateTime;

    public ServerIpObject(String hostAddress, String hostName, String port, String serverAlias, Set<ServerRole> serverRoles, boolean centralServer) {
        this.hostAddress = hostAddress;
        this.hostName = hostName;
        this.port = port;
        this.serverAlias = serverAlias;
        // The roles are copied into a new EnumSet instead of keeping the caller's set, so the
        // caller cannot change them afterwards. A null argument yields a server with no roles.
        this.serverRoles = EnumSet.noneOf(ServerRole.class);
        if (serverRoles != null) {
            this.serverRoles.addAll(serverRoles);
        }
        this.centralServer = centralServer;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getPort() {
        return port;
    }

    public String getServerAlias() {
        return serverAlias;
    }

    public boolean isCentralServer() {
        return centralServer;
    }

    public synchronized void setServerRole(ServerRole serverRole) {
        // Adding a role the server already holds leaves the set unchanged, since EnumSet holds
        // each constant at most once.
        serverRoles.add(serverRole);
    }

    public synchronized void removeServerRole(ServerRole serverRole) {
        serverRoles.remove(serverRole);
    }

    public synchronized boolean isServerRole(ServerRole serverRole) {
        return serverRoles.contains(serverRole);
    }

    public synchronized Set<ServerRole> getServerRoles() {
        // Returns a fresh EnumSet on every call. Callers may change it without touching the roles
        // held here, and an empty set yields an empty copy.
        return EnumSet.copyOf(serverRoles.isEmpty() ? EnumSet.noneOf(ServerRole.class) : serverRoles);
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public String toString() {
        return "ServerIpObject{hostAddress=" + hostAddress + ",hostName=" + hostName + ",port=" + port
            + ",serverAlias=" + serverAlias + ",serverRoles=" + serverRoles + ",centralServer=" + centralServer + '}';
    }
}
