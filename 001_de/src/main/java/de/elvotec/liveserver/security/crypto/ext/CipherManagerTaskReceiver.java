/*
 * Receives cluster notifications and applies cipher manager events that other nodes sent.
 * handleNotification hands each RPC message to DSClusterCommunicationUtils.invoke with this
 * receiver as target. Each handler converts its argument list into a CipherManagerEvent and logs
 * it. Only systemKeyChanged, systemKeyGenerated and systemKeyRemoved also reload the system keys.
 * The lifecycle order matters: init sets the static instance, config looks up the cluster
 * communication service, start registers this object as a message listener, and stop unregisters
 * it.
 */
package de.elvotec.liveserver.security.crypto.ext;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.security.crypto.CipherException;
import de.elvotec.liveserver.security.crypto.CipherManager;
import de.elvotec.liveserver.security.crypto.CipherManagerEvent;
import de.elvotec.liveserver.security.crypto.CipherManagerEventReceiver;
import de.elvotec.liveserver.security.crypto.CipherManagerFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CipherManagerTaskReceiver extends DefaultService implements CipherManagerEventReceiver, MessageListener {

	private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);

	private static CipherManagerTaskReceiver instance;

	/**
	 * Looked up in config; start uses it without a null check, so config must have found it first.
	 */
	private DSClusterCommunicationService dsClusterCommunicationService;


	public void databaseKeyChanged(List eventList) {
		// toEvent returns null for a null or empty list; the event is only dereferenced here when
		// debug logging is enabled.
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
	}

	public void systemKeyChanged(List eventList) {
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
		// A changed system key is reloaded from the local cipher manager so this node matches the
		// sender.
		reloadSystemKey(event);
	}

	public void systemKeyGenerated(List eventList) {
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
		reloadSystemKey(event);
	}

	public void systemKeyUnlocked(List eventList) {
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
	}

	public void systemKeyRemoved(List eventList) {
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
		reloadSystemKey(event);
	}

	public void systemKeyUpdated(List eventList) {
		CipherManagerEvent event = toEvent(eventList);
		if (logger.isDebugEnabled()) {
			logger.debug("Reveived CipherManagerEvent [method=" + event.getEventMethod() + "] from cluster.");
		}
	}

	/**
	 * Fetches the manager from the factory on each call; the event argument is not used. Factory
	 * and cipher failures are logged as warnings and not thrown back to the cluster caller.
	 */
	private void reloadSystemKey(CipherManagerEvent event) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Reloading system keys.");
			}
			CipherManager manager = CipherManagerFactory.getCipherManager();
			manager.reloadSystemKeys();
		} catch (InstantiationException e) {
			if(logger.isWarnEnabled()) {
				logger.warn("Can not reload system keys. Reason: " + e.getMessage(), e);
			}
		} catch (CipherException e) {
			if(logger.isWarnEnabled()) {
				logger.warn("Can not reload system keys. Reason: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Element 0 is the event method and the optional element 1 is an integer string. For example,
	 * ["systemKeyChanged", "3"] gives method "systemKeyChanged" with Integer 3. Both
	 * ["systemKeyChanged"] and ["systemKeyChanged", "abc"] give a null event object. A null or
	 * empty list returns null.
	 */
	private CipherManagerEvent toEvent(List eventList) {
		CipherManagerEvent event = null;
		if(eventList!=null && eventList.size()>=1) {
			String eventMethod = (String)eventList.get(0);
			String s = eventList.size() > 1 ? (String)eventList.get(1) : null;

			// The optional second element carries the event object as an integer string.
			Object eventObject = null;
			if (s != null) {
				try {
					eventObject = Integer.valueOf(s);
				} catch (NumberFormatException e) {
					if (logger.isDebugEnabled()) {
						logger.debug("CipherManagerTaskReceiver.toEvent:", e);
					}
					// An unparsable number is only logged at debug level and the event is still
					// built with a null object.
					eventObject = null;
				}
			}
			event = new CipherManagerEvent(this, eventObject, eventMethod);
		}		
		return event;
	}


	/**
	 * Get CipherManagerTaskReceiver instance.
	 * 
	 * @return ServiceInstance for using CipherManagerTaskReceiver
	 */
	public static CipherManagerTaskReceiver getInstance() {
		// Only warns; callers still receive null.
		if (instance == null) {
			if(logger.isWarnEnabled()) {
				logger.warn("Instance is null. CipherManagerTaskReceiver was not properly initialised.");
			}
		}
		return instance;
	}

	public void config(ServiceConfigContext context) {
		super.config(context);
		// Requires a non-null context; the service is fetched by its singleton key.
		dsClusterCommunicationService = (DSClusterCommunicationService) context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
	}

	public void destroy() {
		super.destroy();
		instance = null;

		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskReceiver destroyed.");
		}
	}

	public void init(ServiceInitContext context) {
		super.init(context);
		instance = this;
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskReceiver initialised.");
		}
	}

	public void start() {
		super.start();
		dsClusterCommunicationService.registerMessageListener(this);
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskReceiver started.");
		}
	}

	public void stop() {
		// The null check lets stop run even if config never set the service.
		if (dsClusterCommunicationService != null) {
			dsClusterCommunicationService.unregisterMessageListener(this);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskReceiver stopped.");
		}
		super.stop();
	}

	public NotificationResult handleNotification(Notification notification) {
		// Notifications that are not RPC get the ignore result and are not processed.
		NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
		if(notification.getType()==Notification.NotificationType.RPC) {
			RPCMessage rCPMessage = (RPCMessage) notification;
			// The RPC message and this receiver go to DSClusterCommunicationUtils.invoke, whose
			// result is returned unchanged.
			result = DSClusterCommunicationUtils.invoke(rCPMessage, this, logger);
		}
		return result;
	}

	public MessageListener.Priority getPriority() {
		// Fixed priority constant reserved for this receiver among message listeners.
		return MessageListener.Priority.CIPHERMANAGERTASKRECEIVER;
	}

}
