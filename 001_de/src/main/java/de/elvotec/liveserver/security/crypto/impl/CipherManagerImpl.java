/*
 * Encrypts and decrypts strings, byte arrays and streams with one of two AES keys: the system key,
 * loaded on first use from the database key store and cached, or a data key unlocked from a
 * KeySpec with a passphrase. Each encryption draws a fresh 16-byte IV and writes it ahead of the
 * cipher text, and decryption takes it back from the first 16 bytes, so both directions must agree
 * on that layout. The string methods wrap the byte results in UTF-8 and hex. generateEncryptedKey
 * writes KeySpecs in exactly the form that unlock reads back.
 */
package de.elvotec.liveserver.security.crypto.impl;

import de.elvotec.liveserver.security.crypto.api.AlgorithmSpec;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.KeyStoreException;
import de.elvotec.liveserver.security.crypto.api.Passphrase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * The cipher manager on the JDK's providers. Data is encrypted with AES in CBC mode; the random IV
 * of each encryption stands before the cipher text. The data key of a {@link KeySpec} is encrypted
 * with a key derived from the passphrase by PBKDF2 (HmacSHA256). The system key is a plain AES key
 * kept by the {@link DatabaseKeyStore}.
 */
public class CipherManagerImpl implements CipherManager {
    private static final String DEFAULT_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KDF = "PBKDF2WithHmacSHA256";
    private static final int IV_LENGTH = 16;

    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile so that a key loaded by one thread is seen by the others; null means either not
     * loaded yet or no key in the store.
     */
    private volatile SecretKey systemKey;

    /**
     * Loads the system key from the key store.
     */
    public void loadSystemKey() throws KeyStoreException {
        byte[] key = new DatabaseKeyStore().loadSystemKey();
        // A store without a key leaves the field null, and getSystemKey then turns that into a
        // CipherException.
        systemKey = key == null ? null : new SecretKeySpec(key, "AES");
    }

    private SecretKey getSystemKey() throws CipherException {
        // The volatile field is read once into a local so the check and the return see the same
        // value; concurrent first calls may each load the key, and the last write stays.
        SecretKey result = systemKey;
        if (result == null) {
            try {
                loadSystemKey();
            } catch (KeyStoreException e) {
                throw new CipherException("system key not available: " + e.getMessage(), e);
            }
            result = systemKey;
            if (result == null) {
                throw new CipherException("no system key in the key store");
            }
        }
        return result;
    }

    public String encrypt(String value) throws CipherException {
        if (value == null) {
            return null;
        }
        // The result is the hex of the IV followed by the cipher text; for example a 5-byte string
        // pads to one 16-byte block, giving 16 + 16 = 32 bytes, which is 64 hex characters.
        return Hex.encodeHexString(encrypt(value.getBytes(StandardCharsets.UTF_8), getSystemKey(), DEFAULT_TRANSFORMATION));
    }

    public String decrypt(String value) throws CipherException {
        if (value == null) {
            return null;
        }
        // fromHex rejects odd-length or non-hex input, and decrypt rejects anything shorter than
        // an IV, both as CipherException.
        return new String(decrypt(fromHex(value), getSystemKey(), DEFAULT_TRANSFORMATION), StandardCharsets.UTF_8);
    }

    public String encrypt(String value, KeySpec keySpec, Passphrase passphrase) throws CipherException {
        if (value == null) {
            return null;
        }
        return Hex.encodeHexString(encrypt(value.getBytes(StandardCharsets.UTF_8), keySpec, passphrase));
    }

    public String decrypt(String value, KeySpec keySpec, Passphrase passphrase) throws CipherException {
        if (value == null) {
            return null;
        }
        return new String(decrypt(fromHex(value), keySpec, passphrase), StandardCharsets.UTF_8);
    }

    /**
     * The data key is unlocked again on every call; the data transformation comes from the
     * KeySpec's transformation property, falling back to AES/CBC/PKCS5Padding.
     */
    public byte[] encrypt(byte[] value, KeySpec keySpec, Passphrase passphrase) throws CipherException {
        return encrypt(value, unlock(keySpec, passphrase), transformation(keySpec));
    }

    public byte[] decrypt(byte[] value, KeySpec keySpec, Passphrase passphrase) throws CipherException {
        return decrypt(value, unlock(keySpec, passphrase), transformation(keySpec));
    }

    /**
     * Writes the same layout as the byte-array form: the IV first, then the cipher text. The input
     * stream is never closed here, and the output stream stays open for the caller.
     */
    public void encrypt(InputStream in, OutputStream out, KeySpec keySpec, Passphrase passphrase) throws CipherException {
        SecretKey key = unlock(keySpec, passphrase);
        try {
            byte[] iv = newIv();
            Cipher cipher = Cipher.getInstance(transformation(keySpec));
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            out.write(iv);
            CipherOutputStream cipherOut = new CipherOutputStream(new NonClosingOutputStream(out), cipher);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                cipherOut.write(buffer, 0, n);
            }
            // close() runs the final doFinal and writes the last padded block; without it the end
            // of the data would be lost. NonClosingOutputStream keeps this call from closing out.
            cipherOut.close();
        } catch (GeneralSecurityException e) {
            throw new CipherException("encryption failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CipherException("encryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * A random data key of the algorithm's length is encrypted with AES/CBC under a key derived
     * from the passphrase at that same length. The cipher's encoded parameters carry the IV, so
     * unlock can rebuild the cipher from the KeySpec alone.
     */
    public KeySpec generateEncryptedKey(AlgorithmSpec algorithm, Passphrase passphrase) throws CipherException {
        if (passphrase == null) {
            throw new CipherException("no passphrase");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm.getAlgorithm());
            generator.init(algorithm.getKeyLength(), random);
            SecretKey dataKey = generator.generateKey();
            byte[] iv = newIv();
            Cipher cipher = Cipher.getInstance(DEFAULT_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, algorithm.getKeyLength()), new IvParameterSpec(iv));
            byte[] encryptedKey = cipher.doFinal(dataKey.getEncoded());
            Properties properties = new Properties();
            properties.setProperty(KeySpec.ALGORITHM, algorithm.getAlgorithm());
            properties.setProperty(KeySpec.TRANSFORMATION, algorithm.getTransformation());
            properties.setProperty(KeySpec.KEY_TRANSFORMATION, DEFAULT_TRANSFORMATION);
            // unlock reads this back to derive a key of the same length; without it unlock assumes
            // 128 bits.
            properties.setProperty("key.length", Integer.toString(algorithm.getKeyLength()));
            // getParameters().getEncoded() can throw IOException, which is caught below.
            return new KeySpec(encryptedKey, cipher.getParameters().getEncoded(), properties);
        } catch (GeneralSecurityException e) {
            throw new CipherException("key generation failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CipherException("key generation failed: " + e.getMessage(), e);
        }
    }

    public boolean isSystemEncryptionEnabled() throws CipherException {
        try {
            // This means only that the key-store record exists, not that its key can be loaded.
            return new DatabaseKeyStore().exists();
        } catch (KeyStoreException e) {
            throw new CipherException("key store not available: " + e.getMessage(), e);
        }
    }

    /**
     * Loads the system key first if it is not loaded yet.
     */
    public boolean areSystemKeysUnlocked() {
        try {
            // getSystemKey either returns a key or throws, so this is true whenever the load
            // succeeds, and any failure, including an empty store, gives false.
            return getSystemKey() != null;
        } catch (CipherException e) {
            return false;
        }
    }

    private SecretKey unlock(KeySpec keySpec, Passphrase passphrase) throws CipherException {
        if (keySpec == null) {
            throw new CipherException("no key");
        }
        if (passphrase == null) {
            throw new CipherException("no passphrase for the key");
        }
        try {
            // Missing properties fall back to AES, 128 bits and DEFAULT_TRANSFORMATION, the same
            // values generateEncryptedKey writes by default.
            String algorithm = keySpec.getContext().getProperty(KeySpec.ALGORITHM, "AES");
            int keyLength = Integer.parseInt(keySpec.getContext().getProperty("key.length", "128"));
            Cipher cipher = Cipher.getInstance(keySpec.getContext().getProperty(KeySpec.KEY_TRANSFORMATION, DEFAULT_TRANSFORMATION));
            java.security.AlgorithmParameters parameters = java.security.AlgorithmParameters.getInstance("AES");
            // The ASN.1 bytes decode to the IV the data key was encrypted with.
            parameters.init(keySpec.getAsnParameters());
            // A wrong passphrase gives a different derived key, which usually shows up as a
            // padding failure in doFinal and is reported as wrong passphrase or damaged key.
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, keyLength), parameters);
            return new SecretKeySpec(cipher.doFinal(keySpec.getKey()), algorithm);
        } catch (GeneralSecurityException e) {
            throw new CipherException("wrong passphrase or damaged key: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CipherException("damaged key parameters: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new CipherException("damaged key: " + e.getMessage(), e);
        }
    }

    private static SecretKey deriveKey(Passphrase passphrase, int keyLength) throws GeneralSecurityException {
        // An empty salt is replaced by a single zero byte and an iteration count below 1 by 1,
        // because PBEKeySpec rejects an empty salt and a non-positive count.
        PBEKeySpec spec = new PBEKeySpec(passphrase.getPassphrase(), passphrase.getSalt().length == 0 ? new byte[1] : passphrase.getSalt(),
                Math.max(1, passphrase.getIterationCount()), keyLength);
        try {
            byte[] key = SecretKeyFactory.getInstance(KDF).generateSecret(spec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } finally {
            // Clears the password copy held by the spec, whether derivation succeeded or threw.
            spec.clearPassword();
        }
    }

    private static String transformation(KeySpec keySpec) {
        return keySpec.getContext().getProperty(KeySpec.TRANSFORMATION, DEFAULT_TRANSFORMATION);
    }

    private byte[] newIv() {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    private byte[] encrypt(byte[] value, SecretKey key, String transformation) throws CipherException {
        try {
            byte[] iv = newIv();
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // The initial capacity covers the IV, the value and up to one block of padding.
            ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 2 * IV_LENGTH);
            out.write(iv);
            out.write(cipher.doFinal(value));
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new CipherException("encryption failed: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new CipherException("encryption failed: " + e.getMessage(), e);
        }
    }

    private static byte[] decrypt(byte[] value, SecretKey key, String transformation) throws CipherException {
        // Input shorter than 16 bytes can't contain an IV.
        if (value == null || value.length < IV_LENGTH) {
            throw new CipherException("not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            // The IV comes from the first 16 bytes, and doFinal decrypts only the bytes after
            // them.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(value, 0, IV_LENGTH));
            return cipher.doFinal(value, IV_LENGTH, value.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new CipherException("decryption failed: " + e.getMessage(), e);
        }
    }

    private static byte[] fromHex(String value) throws CipherException {
        try {
            return Hex.decodeHex(value.toCharArray());
        } catch (DecoderException e) {
            throw new CipherException("not an encrypted value: " + e.getMessage(), e);
        }
    }

    /** keeps CipherOutputStream.close() from closing the target stream */
    private static final class NonClosingOutputStream extends java.io.FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Hands the block straight to the wrapped stream instead of writing byte by byte.
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Flushes pending bytes but leaves the wrapped stream open.
            flush();
        }
    }
}
