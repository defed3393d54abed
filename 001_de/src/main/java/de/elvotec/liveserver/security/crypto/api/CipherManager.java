package de.elvotec.liveserver.security.crypto.api;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts and decrypts: with the system key of the server, or with a {@link KeySpec} unlocked by a
 * {@link Passphrase}. Encrypted texts are hex encoded.
 */
public interface CipherManager {

    /**
     * Encrypts with the system key.
     */
    String encrypt(String value) throws CipherException;

    /**
     * Decrypts a value encrypted with the system key.
     */
    String decrypt(String value) throws CipherException;

    /**
     * Encrypts with the data key in keySpec, which the passphrase unlocks; the result is hex
     * encoded.
     */
    String encrypt(String value, KeySpec keySpec, Passphrase passphrase) throws CipherException;

    /**
     * Takes a hex value. A wrong passphrase or a damaged key fails with a CipherException.
     */
    String decrypt(String value, KeySpec keySpec, Passphrase passphrase) throws CipherException;

    /**
     * The byte form, with no hex encoding.
     */
    byte[] encrypt(byte[] value, KeySpec keySpec, Passphrase passphrase) throws CipherException;

    /**
     * The byte form: takes the raw bytes that the byte encrypt gives.
     */
    byte[] decrypt(byte[] value, KeySpec keySpec, Passphrase passphrase) throws CipherException;

    /**
     * Encrypts the stream into out; out is not closed.
     */
    void encrypt(InputStream in, OutputStream out, KeySpec keySpec, Passphrase passphrase) throws CipherException;

    /**
     * Generates a new data key of the algorithm, encrypted with a key derived from the passphrase.
     */
    KeySpec generateEncryptedKey(AlgorithmSpec algorithm, Passphrase passphrase) throws CipherException;

    /**
     * @return true if the server has a key store, so that values are encrypted with the system key
     */
    boolean isSystemEncryptionEnabled() throws CipherException;

    /**
     * @return true if the system key has been read from the key store and is ready for use
     */
    boolean areSystemKeysUnlocked();
}
