package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Servers joined or left the cluster, or a joining server asks for the data to replicate.
 */
public class ClusterNotification extends DefaultNotification {

    private static final long serialVersionUID = 1L;

    /**
     * What happened in the cluster.
     */
    public enum ClusterNotificationType {
        JOIN,
        LEAVE,
        INITREPLICATE
    }

    private final ClusterNotificationType clusterNotificationType;

    private final Map<String, ServerIpObject> serverAliasInfos;

    public ClusterNotification(String channelGroup, ClusterNotificationType clusterNotificationType, Map<String, ServerIpObject> serverAliasInfos) {
        super(Notification.NotificationType.CLUSTER, channelGroup);
        this.clusterNotificationType = clusterNotificationType;
        // Copies the map, so the caller's later changes do not reach the notification. Null
        // becomes an empty map, so getServerAliases() is never null.
        this.serverAliasInfos = serverAliasInfos == null ? new HashMap<String, ServerIpObject>() : new HashMap<String, ServerIpObject>(serverAliasInfos);
    }

    public ClusterNotificationType getClusterNotificationType() {
        return clusterNotificationType;
    }

    /**
     * @return the servers concerned, by alias
     */
    public Map<String, ServerIpObject> getServerAliasInfos() {
        return serverAliasInfos;
    }

    /**
     * @return the aliases of the servers concerned
     */
    public Set<String> getServerAliases() {
        // A key-set view: removing an alias from it removes that server from the notification.
        return serverAliasInfos.keySet();
    }

    @Override
    public String toString() {
        // Prints only the aliases, not the ServerIpObject details.
        return "ClusterNotification{clusterNotificationType=" + clusterNotificationType + ",serverAliasInfos="
            + serverAliasInfos.keySet() + "," + super.toString() + '}';
    }
}
