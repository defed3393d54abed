package com.weldero.deliveryserver.configuration.api;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

/**
 * An entry of the {@link DBDataStore}: data read once from the database or registry and kept
 * until a notification removes it.
 */
public interface DBStoreEntry {

    /**
     * Lets the entry update itself from a notification.
     *
     * @param notification the notification
     * @return the answer, usually the ignore result
     */
    NotificationResult handleNotification(Notification notification);

    /**
     * @param notification the notification
     * @return true if the entry is out of date and must be fetched again
     */
    boolean removeFromStore(Notification notification);
}
