/*
 * Immutable value naming a symmetric algorithm, its key length in bits and the cipher
 * transformation, as passed to CipherManager.generateEncryptedKey.
 */
package de.elvotec.liveserver.security.crypto.api;

import java.io.Serializable;

/**
 * A symmetric algorithm: its name (e.g. "AES"), key length in bits and cipher transformation
 * (e.g. "AES/CBC/PKCS5Padding").
 */
public class AlgorithmSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String algorithm;
    private final int keyLength;
    private final String transformation;

    public AlgorithmSpec(String algorithm, int keyLength, String transformation) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
        this.transformation = transformation;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public String getTransformation() {
        return transformation;
    }

    @Override
    public String toString() {
        // The algorithm name is left out; "AES/CBC/PKCS5Padding" with 128 bits gives
        // "AES/CBC/PKCS5Padding(128)".
        return transformation + "(" + keyLength + ")";
    }
}
