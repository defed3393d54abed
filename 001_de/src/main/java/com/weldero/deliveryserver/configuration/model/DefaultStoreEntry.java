package com.weldero.deliveryserver.configuration.model;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.DBStoreEntry;

/**
 * Base of the store entries: the entry ignores notifications and is dropped when the registry
 * changes.
 */
public class DefaultStoreEntry implements DBStoreEntry {

    /**
     * Called once after the entry was created, before it is stored.
     */
    public void init() {
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // By default the entry does not answer notifications; subclasses override this.
        return ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    }

    @Override
    public boolean removeFromStore(Notification notification) {
        // Any registry action drops the entry, whatever part of the registry changed.
        return containsRegistryAction(notification);
    }

    /**
     * @param notification a notification
     * @return true if it is an action notification with a registry action
     */
    public static boolean containsRegistryAction(Notification notification) {
        return containsActionType(notification, Action.ActionType.REGISTRY);
    }

    /**
     * @param notification a notification
     * @param actionKey the key of a string action
     * @return true if it is an action notification with a string action of that key
     */
    public static boolean containsStringAction(Notification notification, String actionKey) {
        boolean result = false;
        // The type is checked first: notifications of any other type never match, even if they
        // carry actions.
        if (notification.getType() == Notification.NotificationType.NOTIFICATION && notification instanceof ActionNotification) {
            for (Action action : (ActionNotification) notification) {
                // A null key never matches. The cast relies on every action of type STRING being a
                // StringAction.
                if (action.getActionType() == Action.ActionType.STRING && actionKey != null
                    && actionKey.equals(((StringAction) action).getActionKey())) {
                    result = true;
                    // The first match is enough.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param notification a notification
     * @param actionType an action type
     * @return true if it is an action notification with an action of that type
     */
    public static boolean containsActionType(Notification notification, Action.ActionType actionType) {
        boolean result = false;
        if (notification.getType() == Notification.NotificationType.NOTIFICATION && notification instanceof ActionNotification) {
            for (Action action : (ActionNotification) notification) {
                // Enum identity comparison; a null actionType matches an action whose type is
                // null.
                if (action.getActionType() == actionType) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
