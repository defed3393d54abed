/*
 * Writes zip entries encrypted with the CipherContext's key and passphrase while encryptionEnabled
 * is true, which is the default. When it is false, each write falls back to the plain
 * ZipOutputHandler method. init() opens the superclass stream and fetches the CipherManager, and
 * both are needed before any write. Each encrypted write checks the context, opens a ZipEntry,
 * streams ciphertext straight into zipOut and closes the entry. CipherException is rewrapped as an
 * IOException that names the entry path.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

/**
 * Encrypting ZipOutputHandler
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipEncryptionOutputHandler extends ZipOutputHandler {

	private static final long serialVersionUID = 1L;

	private CipherContext context;

	private CipherManager manager;

	private boolean encryptionEnabled;

	public ZipEncryptionOutputHandler(File zipFile, CipherContext context) {
		super(zipFile);

		// Rejected here because every encrypted write dereferences the context.
		if (context == null) {
			throw new IllegalArgumentException("TransportPackageEncryptionContext is null.");
		}

		this.context = context;
		encryptionEnabled = true;
	}

	public void init() throws IOException {
		super.init();
		// The manager is fetched only after super.init() has opened zipOut.
		manager = CipherManagerFactory.getCipherManager();
	}

	public void write(String path, String s, String charSet) throws IOException {
		if (!encryptionEnabled) {
			super.write(path, s, charSet);
		} else {
			// Checked before putNextEntry, so a context without a key or passphrase fails without
			// leaving a half-written entry.
			if (!context.isInitialised()) {
				IOException ioe = new IOException("Can not encrypt zip entry " + path
						+ ". Context is not fully initialized.");
				throw ioe;
			}

			try {

				ZipEntry zipEntry = new ZipEntry(path);
				zipOut.putNextEntry(zipEntry);

				// encrypt
				manager.encrypt(IOUtils.toInputStream(s, charSet), zipOut, context.getEncryptionKey(),
						context.getPassphrase());

				zipOut.flush();
				zipOut.closeEntry();
			} catch (CipherException e) {
				throw new IOException("Can not encrypt zip entry " + path + ". Reason: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * In the encrypted branch processInfo is never consulted, so a stop request cannot interrupt
	 * an encrypted copy as it can in the superclass.
	 */
	public void write(String path, InputStream in, ProcessInfo processInfo) throws IOException {
		if (!encryptionEnabled) {
			super.write(path, in, processInfo);
		} else {
			if (!context.isInitialised()) {
				IOException ioe = new IOException("Can not encrypt zip entry " + path
						+ ". Context is not fully initialized.");
				throw ioe;
			}

			try {
				// write entry into the zip file
				ZipEntry zipEntry = new ZipEntry(path);
				zipOut.putNextEntry(zipEntry);

				// A null stream still produces an entry, with nothing encrypted into it.
				if (in != null) {
					// encrypt
					manager.encrypt(in, zipOut, context.getEncryptionKey(), context.getPassphrase());
				}

				zipOut.flush();
				zipOut.closeEntry();
			} catch (CipherException e) {
				throw new IOException("Can not encrypt zip entry " + path + ". Reason: " + e.getMessage(), e);
			}

		}
	}

	public void write(String path, Properties properties) throws IOException {
		if (!encryptionEnabled) {
			super.write(path, properties);
		} else {
			if (!context.isInitialised()) {
				IOException ioe = new IOException("Can not encrypt zip entry " + path
						+ ". Context is not fully initialized.");
				throw ioe;
			}

			try {

				// write entry into the zip file
				ZipEntry zipEntry = new ZipEntry(path);
				zipOut.putNextEntry(zipEntry);

				// store properties into memory stream
				ByteArrayOutputStream out = DSIOMonitorUtils.newByteArrayOutputStream();
				properties.store(out, "");

				// encrypt
				InputStream in = DSIOMonitorUtils.newInputStream(out.toByteArray());

				manager.encrypt(in, zipOut, context.getEncryptionKey(), context.getPassphrase());

				zipOut.flush();
				zipOut.closeEntry();
			} catch (CipherException e) {
				throw new IOException("Can not encrypt zip entry " + path + ". Reason: " + e.getMessage(), e);
			}

		}
	}

	public void write(String path, InputStream in) throws IOException {
		if (!encryptionEnabled) {
			super.write(path, in);
		} else {
			if (!context.isInitialised()) {
				IOException ioe = new IOException("Can not encrypt zip entry " + path
						+ ". Context is not fully initialized.");
				throw ioe;
			}

			// write entry into the zip file
			ZipEntry zipEntry = new ZipEntry(path);
			// Here putNextEntry sits outside the try, so its IOException propagates as-is, while
			// only CipherException is rewrapped.
			zipOut.putNextEntry(zipEntry);

			try {
				if (in != null) {
					// encrypt
					manager.encrypt(in, zipOut, context.getEncryptionKey(), context.getPassphrase());
				}

				zipOut.flush();
				zipOut.closeEntry();
			} catch (CipherException e) {
				throw new IOException("Can not encrypt zip entry " + path + ". Reason: " + e.getMessage(), e);
			}
		}
	}

	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	/**
	 * Affects only later writes, so one archive can mix plain and encrypted entries. The reader
	 * expects package-metadata/package.xml to be plain.
	 */
	public void setEncryptionEnabled(boolean encrypt) {
		this.encryptionEnabled = encrypt;
	}

}
