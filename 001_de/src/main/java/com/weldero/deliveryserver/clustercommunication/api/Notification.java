package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.ServerBean;

import java.io.Serializable;

/**
 * A message sent to the message listeners of the cluster nodes.
 */
public interface Notification extends Serializable {

    /**
     * The kinds of notification; a listener casts the notification by its type.
     */
    enum NotificationType {
        /** An {@link com.weldero.deliveryserver.clustercommunication.model.ActionNotification}. */
        NOTIFICATION,
        /** A remote method call, see RPCMessage. */
        RPC,
        /** Invalidate sessions of a user logged in more than once. */
        SESSIONMULITPLICITY,
        /** Configuration changed. */
        CONFIGURATION,
        /** A file is transferred. */
        FILETRANSFER,
        /** An iolet call for another node. */
        IOLETCALL,
        /** Hot deployment of xlets. */
        HOTDEPLOYMENT,
        /** Nodes joined or left the cluster. */
        CLUSTER,
        /** Session replication. */
        SESSIONREPLICATION
    }

    /**
     * @return the type of this notification
     */
    NotificationType getType();

    /**
     * @return the time (ms) the notification was created
     */
    long getCreationTime();

    /**
     * @return the server that sent this notification
     */
    ServerBean getSourceServer();

    /**
     * @return the channel group the notification is sent on
     */
    String getChannelGroup();

    /**
     * @return true if the sender does not wait for the listeners
     */
    boolean isAsynchron();

    /**
     * @return true if the listeners of the sending node handle the notification too
     */
    boolean isHandleLocal();
}
