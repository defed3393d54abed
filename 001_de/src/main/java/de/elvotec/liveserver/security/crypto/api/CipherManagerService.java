package de.elvotec.liveserver.security.crypto.api;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.impl.CipherManagerImpl;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;

/**
 * The service (CIPHERMANAGERSERVICE) that hands out the cipher manager; it loads the system key
 * from the key store when it starts.
 */
public class CipherManagerService extends DefaultService {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SECURITY);

    public CipherManager getCipherManager() {
        return CipherManagerFactory.getCipherManager();
    }

    @Override
    public void start() {
        super.start();
        CipherManager manager = getCipherManager();
        // Only this implementation can load the system key up front.
        if (manager instanceof CipherManagerImpl) {
            try {
                ((CipherManagerImpl) manager).loadSystemKey();
            } catch (KeyStoreException e) {
                // A missing key doesn't stop the service. The key is loaded again on first use,
                // and system encryption fails with a CipherException until one exists.
                logger.warn("system key not available: " + e.getMessage(), e);
            }
        }
    }
}
