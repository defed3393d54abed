package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.AlgorithmSpec;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.KeyStoreException;
import de.elvotec.liveserver.security.crypto.impl.DatabaseKeyStore;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.KeyGenerator;

/**
 * Helpers around the cipher manager: the key store of a new installation, the algorithms by name and
 * key specs read from their stored parts.
 */
public final class CipherManagerUtils {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SECURITY);

    /** name of the AES algorithm (128 bit keys, CBC mode) */
    public static final String ALGORITHM_AES = "reddot.security.algorithm.aes";

    private CipherManagerUtils() {
    }

    /**
     * Creates the key store with a new random AES system key, unless it exists.
     */
    public static void initKeyStore() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 128 bits gives a 16-byte system key.
            generator.init(128);
            // create() returns false when a key store already exists, so an existing system key is
            // never replaced.
            if (new DatabaseKeyStore().create(generator.generateKey().getEncoded())) {
                logger.info("key store created");
            }
        } catch (NoSuchAlgorithmException e) {
            // Errors are only logged; the server runs on without a key store, and system
            // encryption then reports itself disabled.
            logger.error("can't create the system key", e);
        } catch (KeyStoreException e) {
            logger.error("can't create the key store", e);
        }
    }

    /**
     * @param name the name of the algorithm, e.g. {@link #ALGORITHM_AES}
     * @throws IllegalArgumentException for an unknown name
     */
    public static AlgorithmSpec getAlgorithmSpec(String name) {
        if (ALGORITHM_AES.equals(name)) {
            // This is the only name known here; every other name throws.
            return new AlgorithmSpec("AES", 128, "AES/CBC/PKCS5Padding");
        }
        throw new IllegalArgumentException("unknown algorithm " + name);
    }

    /**
     * @return the key spec of the stored parts, or null if there is no key
     */
    public static KeySpec convertKey(byte[] key, byte[] asnParameters, Properties properties) {
        // A null or empty key means no key is stored, so no KeySpec is built for it.
        if (key == null || key.length == 0) {
            return null;
        }
        // Empty stored parameters are passed as null, the value KeySpec uses for "none".
        return new KeySpec(key, asnParameters == null || asnParameters.length == 0 ? null : asnParameters, properties);
    }
}
