/*
 * Holds the header shared by cluster notifications: type, channel group, creation time, sending
 * server, and the asynchronous and handle-locally flags. Subclasses such as RPCMessage pass type
 * and channel group to the constructor and add their own payload. The remaining fields are filled
 * through setters afterwards. A newly built notification therefore has no source server, is not
 * asynchronous, is handled locally and requires no registry version (-1).
 */
package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

/**
 * Base of the notifications: type, channel group, sender and delivery flags.
 */
public class DefaultNotification implements Notification {

    private static final long serialVersionUID = 1L;

    private NotificationType notificationType;

    private String channelGroup;

    /**
     * Stamped once when the object is built, in milliseconds since the epoch. Being final, no
     * setter can move it, and a deserialized copy keeps the sender's time rather than the
     * receiver's.
     */
    private final long creationTime = System.currentTimeMillis();

    private ServerBean sourceServer;

    private boolean asynchron;

    /**
     * Defaults to true. The session search in ClusterReplicationUtils sets it to false so that
     * listeners on the sending node skip the request.
     */
    private boolean handleLocal = true;

    /** The registry version the receiver must have read before handling; -1 for none. */
    private long requiredRegistryVersion = -1L;

    public DefaultNotification(NotificationType notificationType, String channelGroup) {
        this.notificationType = notificationType;
        this.channelGroup = channelGroup;
    }

    @Override
    public NotificationType getType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    @Override
    public String getChannelGroup() {
        return channelGroup;
    }

    public void setChannelGroup(String channelGroup) {
        this.channelGroup = channelGroup;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public ServerBean getSourceServer() {
        return sourceServer;
    }

    public void setSourceServer(ServerBean sourceServer) {
        this.sourceServer = sourceServer;
    }

    @Override
    public boolean isAsynchron() {
        return asynchron;
    }

    public void setAsynchron(boolean asynchron) {
        this.asynchron = asynchron;
    }

    @Override
    public boolean isHandleLocal() {
        return handleLocal;
    }

    /**
     * @param handleLocal false if the listeners of the sending node must not handle it
     */
    public void setHandleLocal(boolean handleLocal) {
        this.handleLocal = handleLocal;
    }

    public long getRequiredRegistryVersion() {
        return requiredRegistryVersion;
    }

    public void setRequiredRegistryVersion(long requiredRegistryVersion) {
        this.requiredRegistryVersion = requiredRegistryVersion;
    }

    @Override
    public String toString() {
        // Subclasses such as RPCMessage append this text after their own fields inside their
        // braces.
        return "type=" + notificationType + ",channelGroup=" + channelGroup + ",creationTime=" + creationTime
            + ",sourceServer=" + sourceServer + ",asynchron=" + asynchron + ",handleLocal=" + handleLocal;
    }
}
