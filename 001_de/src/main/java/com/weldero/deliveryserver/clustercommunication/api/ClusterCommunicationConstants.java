package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

/**
 * Constants of the cluster communication.
 */
public final class ClusterCommunicationConstants {

    /**
     * The result a listener returns for a notification it does not answer; it is not collected
     * into the results of a sent notification.
     */
    public static final NotificationResult IGNORE_NOTFICATIONRESULT = new NotificationResult(null);

    /** The standard channel group. */
    public static final String CHANNELGROUP_NOTIFICATION = "notification";

    /** The channel group that stays on this node. */
    public static final String CHANNELGROUP_LOCAL = "local";

    /**
     * Not instantiable. A listener must return IGNORE_NOTFICATIONRESULT itself, because deliver()
     * compares by reference and would collect a new NotificationResult(null).
     */
    private ClusterCommunicationConstants() {
    }
}
