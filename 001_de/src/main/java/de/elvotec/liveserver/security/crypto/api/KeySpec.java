package de.elvotec.liveserver.security.crypto.api;

import java.io.Serializable;
import java.util.Properties;

/**
 * A data key encrypted with a key derived from a {@link Passphrase}: the encrypted key bytes, the
 * parameters (ASN.1 encoded) of the cipher it was encrypted with, and properties that name the
 * algorithms ({@link #ALGORITHM}, {@link #TRANSFORMATION}, {@link #KEY_TRANSFORMATION}).
 */
public class KeySpec implements Serializable {
    /**
     * The key bytes and properties are serialized with the spec.
     */
    private static final long serialVersionUID = 1L;

    /** property: algorithm of the data key, e.g. AES */
    public static final String ALGORITHM = "algorithm";
    /** property: transformation data is encrypted with, e.g. AES/CBC/PKCS5Padding */
    public static final String TRANSFORMATION = "transformation";
    /** property: transformation the data key is encrypted with */
    public static final String KEY_TRANSFORMATION = "key.transformation";

    private final byte[] key;
    private final byte[] asnParameters;
    private final Context context;

    public KeySpec(byte[] key, byte[] asnParameters, Properties properties) {
        // Copied, so the caller's array can change without changing the key. A null key throws a
        // NullPointerException.
        this.key = key.clone();
        // Null means no stored parameters.
        this.asnParameters = asnParameters == null ? null : asnParameters.clone();
        this.context = new Context(properties);
    }

    /**
     * @return the encrypted data key
     */
    public byte[] getKey() {
        // A copy, so callers can't change the stored key.
        return key.clone();
    }

    /**
     * @return the encoded parameters of the cipher the key was encrypted with, or null
     */
    public byte[] getAsnParameters() {
        return asnParameters == null ? null : asnParameters.clone();
    }

    public Context getContext() {
        return context;
    }

    /**
     * The properties of a key.
     */
    public static class Context implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Besides the named properties, the cipher manager also stores "key.length" here.
         */
        private final Properties properties = new Properties();

        /**
         * Only KeySpec creates a context. The properties are copied, and getProperties() returns a
         * copy, so they can't be changed from outside.
         */
        Context(Properties properties) {
            if (properties != null) {
                this.properties.putAll(properties);
            }
        }

        public Properties getProperties() {
            Properties result = new Properties();
            result.putAll(properties);
            return result;
        }

        public String getProperty(String key, String defaultValue) {
            return properties.getProperty(key, defaultValue);
        }
    }
}
