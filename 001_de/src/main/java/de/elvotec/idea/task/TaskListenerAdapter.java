/*
 * Receives cluster notifications and passes the key of each string action to every configured
 * cluster listener. For a notification of type NOTIFICATION, it walks the actions it contains. For
 * each string action it looks up the listener configuration in the data store held by the startup
 * discovery singleton, logs the dispatch and then calls each listener in turn. Other notification
 * types and non-string actions are skipped.
 */
package de.elvotec.idea.task;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;

import de.elvotec.api.common.util.ClusterListenerConfiguration;
import de.elvotec.api.common.util.CoaClusterListener;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;

/**
 * Forwards string actions of cluster notifications to the configured cluster listeners.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaskListenerAdapter implements MessageListener {
  @Override
  public NotificationResult handleNotification(Notification notificationEvent) {

    // Never reassigned, so every call returns the ignore result, whether or not any listener was
    // called.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

    if (notificationEvent.getType() == Notification.NotificationType.NOTIFICATION) {
      ActionNotification actionNotification = (ActionNotification) notificationEvent;
      for (Action action : actionNotification) {
        if (action.getActionType() == Action.ActionType.STRING) {
          StringAction stringAction = (StringAction) action;

          // The data store and listener configuration are looked up again for each string action,
          // not once per notification.
          DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
          ClusterListenerConfiguration listeners = dataStore.get(ClusterListenerConfiguration.class);
          PortalManagerInterface.logHandleNotification(stringAction, listeners.getList());
          for (CoaClusterListener listener : listeners) {
            // Only the action key reaches the listeners; they are called one after another in the
            // order the configuration iterates them.
            listener.handleNotification(stringAction.getActionKey());
          }
        }
      }
    }
    return result;
  }

  @Override
  public int getListenerPriority() {
    return 0;
  }

  @Override
  public String getReadableBestId() {
    return this.getClass().getName();
  }

  @Override
  public MessageListener.Priority getPriority() {
    return MessageListener.Priority.TASKLISTENERADAPTER;
  }
}
