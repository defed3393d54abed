/*
 * Listens for cluster notifications and drops stale entries from the object naming cache. The
 * service framework calls config first, which looks up the cluster communication service and the
 * naming service. start then registers this object as a message listener, and stop unregisters it.
 * For each action in a notification, content actions invalidate the content's cache keys and
 * remove related objects. Script string actions unbind the script and its relevant contents. Any
 * other string key is invalidated directly.
 */
package de.elvotec.idea.bb.cache.ons;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.task.TaskConstants;
import de.elvotec.util.discovery.DefaultSubService;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ObjectNamingTaskListener extends DefaultSubService implements MessageListener {

	/**
	 * Set in config and used by start and stop, so config must run before either of them.
	 */
	private ClusterCommunicationService	dsClusterCommunicationService;
	private ObjectNamingService			ons;

	@Override
	public NotificationResult handleNotification(Notification notification) {
		// Never reassigned, so every notification, handled or not, returns the ignore result.
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
		if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
			ActionNotification actionNotification = (ActionNotification) notification;
			for (Action action : actionNotification) {
				switch (action.getActionType()) {
				case CONTENT: {
					ContentAction contentAction = (ContentAction) action;
					// The same content is invalidated under both forms of its structured key, the
					// one built with the last argument false and the one built with it true.
					String key = ObjectNamingKeyUtils.getContentStructuredKey(contentAction.getProject(),
							contentAction.getContentId(), false);
					invalideKey(key, notification);
					key = ObjectNamingKeyUtils.getContentStructuredKey(contentAction.getProject(),
						contentAction.getContentId(), true);
					invalideKey(key, notification);
					// Content type 4 clears script-relevant contents, with a null group, instead
					// of removing the single content object.
					if (contentAction.getContentType() == 4) {
						ons.removeScriptRelevantContents(contentAction.getProject(), null, contentAction
								.getContentId());
					} else {
						ons.removeCdiceObject(contentAction.getProject(), contentAction.getContentId());
					}
				}
					break;
				case STRING: {
					StringAction stringAction = (StringAction) action;
					String[] params;
					String key = stringAction.getActionKey();
					// The key is parsed as project, group, script id and reason, taken from the
					// array's indices 0 to 3.
					if (stringAction.getActionKey().startsWith("[SCRIPT[")) {
						params = ClusterCommunicationUtils.extractPrjId_GrpId_ScriptIdFromKey(key);
						String paramsPrjID = params[0];
						String paramsReason = params[3];
						// Because && binds tighter than ||, this passes for a project id with any
						// reason except EXTDYNRULES_CHANGED, or for no project id with reason
						// CLEAR_ONS.
						if (paramsPrjID != null && !("EXTDYNRULES_CHANGED".equals(paramsReason)) ||
								paramsPrjID == null && "CLEAR_ONS".equals(paramsReason)) {
							// The script key is the text that starts SCRIPT_SUFFIX_LENGTH
							// characters after the first "]]".
							String scriptKey = key.substring(key.indexOf("]]") + TaskConstants.SCRIPT_SUFFIX_LENGTH);
							ons.unbind(scriptKey);
							ons.removeScriptRelevantContents(params[0], params[1], params[2]);
						}
					} else {
						// Non-script string keys are treated as plain cache keys.
						invalideKey(key, notification);
					}
				}
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);
		dsClusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
		ons = context.getService(ObjectNamingService.class);
	}

	@Override
	public void start() {
		super.start();
		dsClusterCommunicationService.registerMessageListener(this);
	}

	@Override
	public void stop() {
		// Unregisters before super.stop, so no notification is handled while the service shuts
		// down.
		dsClusterCommunicationService.unregisterMessageListener(this);
		super.stop();

	}

    /**
     * Invalidates key if the notif is newer than when entry was cached
     */
    private void invalideKey(String key, Notification notification) {
        // The task key is invalidated before the lookup, even when no entry is cached.
        ons.invalidateTaskKey(key);
        CacheEntry entry = ons.lookupEntry(key);
        // if we have a notif younger than the entry, unbind entry
        if (entry != null && notification.getCreationTime() >= entry.getEnterTime()) {
            // Equal times also unbind, because the test is >=, so a notification created in the
            // same millisecond as the entry still removes it.
            ons.unbind(key);
        }
    }

	@Override
	public Priority getPriority() {
		// Ranks this listener among the framework's services.
		return Priority.OBJECTNAMINGTASKLISTENER;
	}
}
