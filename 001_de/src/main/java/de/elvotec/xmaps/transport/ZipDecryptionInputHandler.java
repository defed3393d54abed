/*
 * Decrypts entries of a transport package zip when the package carries a key, and otherwise passes
 * them through unchanged. init() must run first: it obtains the underlying ZipInputHandler from
 * TransportPackageImExHelper, then looks for package-metadata/package.key. If the key is there,
 * init() builds a KeySpec from it, the optional .asn entry and the .properties entry, and stores
 * it in the CipherContext. getInputStream and getInputStreamItemMetadata both pass their raw
 * stream through get(), which decrypts it. Listing, existence, name, file and close delegate to
 * the wrapped handler, which stays null until init() runs.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.Passphrase;
import de.elvotec.liveserver.security.crypto.ext.CipherManagerUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Decrypting ZipInputHandler
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipDecryptionInputHandler implements InputHandler {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	private static final long serialVersionUID = 1L;

	private Session session;

	private File file;

	/**
	 * Set by init() from the presence of the key entry, and read by get() on every entry read;
	 * setEncrypted can override it afterwards.
	 */
	private boolean encrypted;

	/**
	 * May be null at construction; init() then creates one. A context supplied by the caller keeps
	 * its passphrase and only has its key replaced.
	 */
	private CipherContext context;

	private ZipInputHandler zipInputHandler;

	public ZipDecryptionInputHandler(Session session, File file, CipherContext context) {
		this.session = session;
		this.file = file;
		this.context = context;
	}

	public InputStream getInputStream(String path) throws IOException {
		InputStream result = get(zipInputHandler.getInputStream(path), path);
		return result;
	}

	/**
	 * Returns the stream unchanged when the package is plain, otherwise reads the whole entry into
	 * memory and returns a stream over the decrypted bytes.
	 */
	private InputStream get(InputStream inStream, String path) throws IOException {
		InputStream stream = null;
		// package-metadata/package.xml is always returned as stored, even in an encrypted package,
		// so it must be written unencrypted.
		if (!encrypted || "package-metadata/package.xml".equals(path)) {
			stream = inStream;
		} else {
			if (!context.isInitialised()) {
				IOException ioe = new IOException("Can not encrypt zip entry " + path
						+ ". Context is not fully initialized.");
				throw ioe;
			}

			try {

				CipherManager manager = CipherManagerFactory.getCipherManager();
				// A missing entry (null stream) yields null rather than an error, matching the
				// plain path.
				if (inStream != null) {

					// The whole entry is buffered before decryption, so memory use grows with the
					// entry size.
					byte[] bytes = IOUtils.toByteArray(inStream);

					byte[] decrypted = manager.decrypt(bytes, context.getEncryptionKey(), context.getPassphrase());
					stream = DSIOMonitorUtils.newInputStream(decrypted);
				}
			} catch (Exception e) {
				// Any failure from the cipher manager, including a wrong key or passphrase,
				// surfaces as an IOException carrying the entry path.
				throw new IOException("Can not decrypt zip entry " + path + ". Reason: " + e.getMessage(), e);
			}
		}
		return stream;
	}

	/*
	 * Read the decryption key from zip file and see if it is a encrypted zip or
	 * not.
	 */
	public void init() throws IOException {
		zipInputHandler = TransportPackageImExHelper.getZipInputHandler(session, file);

		// if it contains a key -> it's encypted
		InputStream keyInputStream = zipInputHandler
				.getInputStreamItemMetadata("package-metadata/package.key");

		// A missing package.key is the only signal that the package is plain.
		if (keyInputStream == null) {
			// not encrypted
			encrypted = false;
		} else {
			// encrypted
			byte[] key = IOUtils.toByteArray(keyInputStream);
			InputStream asnParamtersInputStream = zipInputHandler
					.getInputStreamItemMetadata("package-metadata/package.key.asn");

			// The ASN parameters are optional, and null is passed on to convertKey when the entry
			// is absent.
			byte[] asnParameters = null;
			if (asnParamtersInputStream != null) {
				asnParameters = IOUtils.toByteArray(asnParamtersInputStream);
			}

			Properties props = new Properties();
			InputStream propsInputStream = zipInputHandler
					.getInputStreamItemMetadata("package-metadata/package.key.properties");
			props.load(propsInputStream);

			try {
				// initialize context for decryption
				KeySpec encryptionKey = CipherManagerUtils.convertKey(key, asnParameters, props);
				// This IOException is thrown inside the try, so the catch below rewraps it with
				// the "Initialization of key failed" message.
				if (encryptionKey == null) {
					throw new IOException("Can not decrypt transport package " + file
							+ ". Deserialisation of package.key failed.");
				}

				// A new context gets the key but no passphrase. An existing context keeps whatever
				// passphrase the caller set.
				if (context == null) {
					context = new CipherContext(encryptionKey, (Passphrase) null);
				} else {
					context.setEncryptionKey(encryptionKey);
				}

				// The flag is set only after the key is stored, so a failed init leaves the
				// package treated as plain.
				encrypted = true;
			} catch (Exception e) {
				throw new IOException("Can not decrypt transport package " + file.getAbsolutePath()
						+ ". Initialization of key failed. Reason: " + e.getMessage(), e);
			}
		}
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean exists(String path) {
		return zipInputHandler.exists(path);
	}

	public Collection<String> getChildren(String path) {
		return zipInputHandler.getChildren(path);
	}

	public Collection<String> getChildren(String pathPrefix, String pathRegex) {
		return zipInputHandler.getChildren(pathPrefix, pathRegex);
	}

	public void close() {
		zipInputHandler.close();
	}

	public String getName() {
		return zipInputHandler.getName();
	}

	/**
	 * Reads <pathPrefix>/<entryName>/item-metadata.xml through the decrypting path, parses it as
	 * UTF-8 XML, and returns null when it is missing or unreadable. Exceptions are logged, not
	 * thrown, and the stream is always closed.
	 */
	public Attribute getTransportItemMetadata(String pathPrefix, String entryName) throws IOException {
		Attribute result = null;
		InputStream in = null;
		try {
			// read and return the przeviously written item-metadata.xml
			in = getInputStreamItemMetadata(pathPrefix + "/" + entryName + "/" + "item-metadata.xml");
			if (in != null) {
				String metadataXml = FileUtils.getSourceCode(in, "UTF-8");
				result = TransportPackageImExHelper.xmlToUserAttribute(metadataXml);
			} else {
				logger.debug("Not found file: {}",
						pathPrefix + "/" + entryName + "/" + "item-metadata.xml");
			}
		} catch (Exception e) {
			logger.info("Unexpected exception while reading metadata of transport item '{}'", e, entryName);
		} finally {
			IOUtils.closeQuietly(in);
		}

		return result;
	}

	public InputStream getInputStreamItemMetadata(String path) throws IOException {
		InputStream result = get(zipInputHandler.getInputStreamItemMetadata(path), path);
		return result;
	}

	public File getFile() {
		return this.zipInputHandler.getFile();
	}

}
