package com.weldero.deliveryserver.clustercommunication.replication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

/**
 * Asks the other servers for their replicated sessions (infos) or for the data of one session.
 */
public class SessionReplicationMessage extends DefaultNotification {

    private static final long serialVersionUID = 1L;

    /**
     * What is asked for.
     */
    public enum SessionReplicationType {
        /** The infos of all replicated sessions. */
        REPLICATIONINFOS,
        /** The data of one session. */
        REPLICATIONDATA
    }

    private final SessionReplicationType sessionReplicationType;

    /**
     * Callers must pass a session id for REPLICATIONDATA; the constructor accepts any combination
     * of arguments.
     */
    private final String sessionId;

    private final ServerIpObject serverIpObject;

    /**
     * For a broadcast both this and serverIpObject are null.
     */
    private final String targetServer;

    /**
     * @param channelGroup the channel group
     * @param sessionReplicationType what is asked for
     * @param sessionId the session (REPLICATIONDATA), or null
     * @param serverIpObject the asking server for a targeted request, or null for a broadcast
     * @param targetServer the alias of the server that answers a targeted request, or null
     */
    public SessionReplicationMessage(String channelGroup, SessionReplicationType sessionReplicationType, String sessionId, ServerIpObject serverIpObject,
        String targetServer) {
        // Every message of this class carries SESSIONREPLICATION; the kind of request is told
        // apart only by sessionReplicationType.
        super(Notification.NotificationType.SESSIONREPLICATION, channelGroup);
        this.sessionReplicationType = sessionReplicationType;
        this.sessionId = sessionId;
        this.serverIpObject = serverIpObject;
        this.targetServer = targetServer;
    }

    public SessionReplicationType getSessionReplicationType() {
        return sessionReplicationType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ServerIpObject getServerIpObject() {
        return serverIpObject;
    }

    public String getTargetServer() {
        return targetServer;
    }

    @Override
    public String toString() {
        // The asking server (serverIpObject) is not printed.
        return "SessionReplicationMessage{type=" + sessionReplicationType + ",sessionId=" + sessionId + ",targetServer=" + targetServer
            + "," + super.toString() + '}';
    }
}
