/*
 * Forwards local cipher manager events to the cluster. Each event becomes an RPC notification
 * named after the event method and is sent as a standard notification. start registers this object
 * with the factory's cipher manager and stop removes it. init and destroy set and clear the static
 * instance, which CipherManagerService also fetches and registers with its own manager.
 */
package de.elvotec.liveserver.security.crypto.ext;

import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.security.crypto.CipherManager;
import de.elvotec.liveserver.security.crypto.CipherManagerEvent;
import de.elvotec.liveserver.security.crypto.CipherManagerEventListener;
import de.elvotec.liveserver.security.crypto.CipherManagerFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CipherManagerTaskDispatcher extends DefaultService implements CipherManagerEventListener {

	private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);

	/**
	 * Set in init and cleared in destroy; CipherManagerService reads it through getInstance.
	 */
	private static CipherManagerTaskDispatcher instance;

	public void cipherManagerStateChanged(CipherManagerEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("Dispatching multicast task: " + event.toString());
		}

		// The RPC carries a single String argument, the event method name again, so the event's
		// own object is not sent.
		DSClusterCommunicationUtils.dispatchStandardNotification(DSClusterCommunicationUtils.createRPCNotification(event.getEventMethod(),
			new Class[] { String.class },
			new String[] { event.getEventMethod() }
		));

	}

	/**
	 * Get CipherManagerTaskDispatcher instance.
	 * 
	 * @return ServiceInstance for using CipherManagerTaskDispatcher
	 */
	public static CipherManagerTaskDispatcher getInstance() {
		// Only warns; callers still receive null and must handle it.
		if (instance == null) {
			if(logger.isWarnEnabled()) {
				logger.warn("Instance is null. CipherManagerTaskDispatcher was not properly initialised.");
			}
		}
		return instance;
	}

	public void config(ServiceConfigContext context) {
		super.config(context);
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskDispatcher configured.");
		}
	}

	public void destroy() {
		// The instance is cleared before super.destroy, so getInstance returns null from this
		// point on.
		instance = null;
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskDispatcher destroyed.");
		}
		super.destroy();
	}

	public void init(ServiceInitContext context) {
		super.init(context);
		instance = this;
		if (logger.isDebugEnabled()) {
			logger.debug("CipherManagerTaskDispatcher initialised.");
		}
	}

	public void start() {
		super.start();
		try {
			CipherManager manager = CipherManagerFactory.getCipherManager();
			// Uses the factory on each start rather than a stored field; a factory failure is only
			// logged and leaves the dispatcher unregistered.
			manager.addCipherManagerEventListener(this);
			if (logger.isDebugEnabled()) {
				logger.debug("CipherManagerTaskDispatcher started.");
			}
		} catch (InstantiationException e) {
			logger.error("Startup failed: CipherManager service is not available.", e);
		}
	}

	public void stop() {
		try {
			CipherManager manager = CipherManagerFactory.getCipherManager();
			manager.removeCipherManagerEventListener(this);
			if (logger.isDebugEnabled()) {
				logger.debug("CipherManagerTaskDispatcher stopped.");
			}
		} catch (InstantiationException e) {
			logger.error("Shutdown failed: CipherManager service is not available.", e);
		}
		// super.stop runs after the listener is removed, the reverse of start.
		super.stop();
	}

}
