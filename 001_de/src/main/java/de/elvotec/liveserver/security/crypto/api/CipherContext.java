package de.elvotec.liveserver.security.crypto.api;

import java.io.Serializable;

/**
 * The key and passphrase to encrypt or decrypt with (e.g. a transport package).
 */
public class CipherContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private KeySpec encryptionKey;
    private Passphrase passphrase;

    /**
     * Either value may be null until set; isInitialised() reports whether both are there.
     */
    public CipherContext(KeySpec encryptionKey, Passphrase passphrase) {
        this.encryptionKey = encryptionKey;
        this.passphrase = passphrase;
    }

    public KeySpec getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(KeySpec encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public Passphrase getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(Passphrase passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * @return true if key and passphrase are both set
     */
    public boolean isInitialised() {
        // Checks only that both are set, not that the passphrase unlocks the key.
        return encryptionKey != null && passphrase != null;
    }
}
