/*
 * Writes a KeySpec to a Java properties file and reads it back: the key and the ASN.1 parameters
 * are stored as hex, and each context property is stored under the "prop." prefix and stripped of
 * it on import. Both methods use the same entry names, so a file written by exportKeySpecToFile
 * imports as a KeySpec with the same key bytes, parameters and properties.
 */
package de.elvotec.liveserver.security.crypto.impl;

import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.KeyStoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Keeps {@link KeySpec key specs} in files: a properties file with the hex encoded key ("key"), its
 * cipher parameters ("asn") and the key properties (prefixed "prop.").
 */
public class FileSystemKeyStore {
    private static final String KEY = "key";
    private static final String ASN = "asn";
    private static final String PROPERTY_PREFIX = "prop.";

    public KeySpec importKeySpecFromFile(File file) throws KeyStoreException {
        // A null file, a missing path or a directory is rejected before anything is opened.
        if (file == null || !file.isFile()) {
            throw new KeyStoreException("no key file " + file);
        }
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
        } catch (IOException e) {
            throw new KeyStoreException("can't read key file " + file + ": " + e.getMessage(), e);
        }
        String key = stored.getProperty(KEY);
        if (key == null) {
            throw new KeyStoreException("no key in key file " + file);
        }
        Properties properties = new Properties();
        // Entries without the prefix, apart from key and asn, are ignored; for example
        // "prop.algorithm=AES" becomes property "algorithm" with value "AES".
        for (String name : stored.stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX)) {
                properties.setProperty(name.substring(PROPERTY_PREFIX.length()), stored.getProperty(name));
            }
        }
        try {
            String asn = stored.getProperty(ASN);
            // An absent asn entry gives a KeySpec without parameters; malformed hex in either
            // entry is reported as a damaged key file.
            return new KeySpec(Hex.decodeHex(key.toCharArray()), asn == null ? null : Hex.decodeHex(asn.toCharArray()), properties);
        } catch (DecoderException e) {
            throw new KeyStoreException("damaged key file " + file + ": " + e.getMessage(), e);
        }
    }

    public void exportKeySpecToFile(KeySpec keySpec, File file) throws KeyStoreException {
        Properties stored = new Properties();
        stored.setProperty(KEY, Hex.encodeHexString(keySpec.getKey()));
        if (keySpec.getAsnParameters() != null) {
            stored.setProperty(ASN, Hex.encodeHexString(keySpec.getAsnParameters()));
        }
        Properties properties = keySpec.getContext().getProperties();
        for (String name : properties.stringPropertyNames()) {
            stored.setProperty(PROPERTY_PREFIX + name, properties.getProperty(name));
        }
        // The absolute form gives even a bare file name a parent directory; missing directories
        // are created before the file is written.
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new KeyStoreException("can't create directory " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Properties.store escapes the values and writes the comment and a timestamp line
            // ahead of the entries.
            stored.store(out, "key spec");
        } catch (IOException e) {
            throw new KeyStoreException("can't write key file " + file + ": " + e.getMessage(), e);
        }
    }
}
