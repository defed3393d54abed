package com.weldero.deliveryserver.clustercommunication.api;

/**
 * Called before a received notification is handed to the message listeners, so that the
 * requirement the notification names (e.g. a registry version) can be awaited.
 */
public interface RequirementListener {

    /**
     * Waits until this node fulfils the requirements of the notification.
     *
     * @param notification the received notification
     */
    void waitForRequirement(Notification notification);
}
