/*
 * Holds the inputs of a PBKDF2 key derivation (passphrase characters, salt bytes and iteration
 * count), and its getters return copies of the arrays so callers can't change the stored ones.
 */
package de.elvotec.liveserver.security.crypto.api;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A passphrase with the salt and iteration count a key is derived from it with (PBKDF2).
 */
public class Passphrase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final char[] passphrase;
    private final byte[] salt;
    private final int iterationCount;

    public Passphrase(String passphrase, String salt, int iterationCount) {
        // A null passphrase becomes an empty char array and a null salt an empty byte array, so
        // the getters never return null; the salt is the UTF-8 encoding of the string.
        this.passphrase = passphrase == null ? new char[0] : passphrase.toCharArray();
        this.salt = salt == null ? new byte[0] : salt.getBytes(StandardCharsets.UTF_8);
        this.iterationCount = iterationCount;
    }

    public char[] getPassphrase() {
        return passphrase.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
