/*
 * Ties the cipher manager from CipherManagerFactory into the service lifecycle. init publishes the
 * static instance. config fetches the manager and, when it is a CipherManagerImpl, configures it
 * from the service configuration or from a default one. start and stop attach and detach the
 * CipherManagerTaskDispatcher instance as an event listener. config must run before start, because
 * start and stop skip their work while cipherManager is still null.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.security.crypto.CipherManager;
import de.elvotec.liveserver.security.crypto.CipherManagerEvent;
import de.elvotec.liveserver.security.crypto.CipherManagerEventListener;
import de.elvotec.liveserver.security.crypto.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.KeyStoreException;
import de.elvotec.liveserver.security.crypto.impl.CipherManagerImpl;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

@RevisionInfo(revision = "$Revision: 1.13 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CipherManagerService extends DefaultService implements CipherManagerEventListener {

	private final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
	/**
	 * Set by init and cleared by destroy, so getInstance returns null before init and after
	 * destroy.
	 */
	private static CipherManagerService instance;

	private CipherManager cipherManager;

	public void cipherManagerStateChanged(CipherManagerEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("Recieved CipherManagerEvent " + event.getEventMethod());
		}
	}
	
	public static CipherManagerService getInstance() {
		return instance;
	}

	public void config(ServiceConfigContext context) {
		super.config(context);

		try {
			// If the factory throws, cipherManager stays null, the return skips configuration, and
			// start and stop then do nothing.
			cipherManager = CipherManagerFactory.getCipherManager();
		} catch (InstantiationException e) {
			logger.error("CipherManagerService.config", e);
			return;
		}

		// Only a CipherManagerImpl receives a configuration; any other implementation is used as
		// the factory returns it.
		if (cipherManager instanceof CipherManagerImpl) {
			CipherManagerImpl managerImpl = ((CipherManagerImpl) cipherManager);
			CipherManagerConfiguration config = null;
			if(context!=null) {
				ServiceConfiguration serviceCconfig = context.getConfiguration();
				if(serviceCconfig!=null) {
					config = CipherManagerConfiguration.newInstance(serviceCconfig);
				}
			}
			// A null context, or a context without a configuration, falls back to the default
			// configuration.
			if(config==null) {
				config = CipherManagerConfiguration.newInstance();
			}
			try {
				managerImpl.configure(config);
			} catch (NoSuchAlgorithmException e) {
				logger.error("CipherManagerService.config: Error during configuration of service CipherManager.", e);
				// destroy only clears the static instance; the cipherManager field keeps its
				// value, so a later start still registers the dispatcher.
				destroy();
			} catch (NoSuchProviderException e) {
				logger.error("CipherManagerService.config: Error during configuration of service CipherManager.", e);
				destroy();
			} catch (KeyStoreException e) {
				logger.error("CipherManagerService.config: Error during configuration of service CipherManager.", e);
				destroy();
			}
		}
	}

	public void destroy() {
		super.destroy();

		instance = null;
	}

	public void init(ServiceInitContext context) {
		super.init(context);

		instance = this;
	}

	public void start() {
		super.start();

		// cipherManager stays null when config could not obtain it
		if (cipherManager != null) {
			// The dispatcher comes from its static instance, which its own init sets.
			CipherManagerTaskDispatcher dispatcher = CipherManagerTaskDispatcher
					.getInstance();
			cipherManager.addCipherManagerEventListener(dispatcher);
		}
	}

	public void stop() {
		super.stop();

		// Removes the same dispatcher instance that start added, guarded by the same null check.
		if (cipherManager != null) {
			CipherManagerTaskDispatcher dispatcher = CipherManagerTaskDispatcher
					.getInstance();
			cipherManager.removeCipherManagerEventListener(dispatcher);
		}
	}

}
