/*
 * Reads a transport package either from its zip file or from an unzipped directory beside it. The
 * constructor picks the source: a sibling directory named like the file minus its last extension
 * wins if it exists. Every read, listing and close delegates to the chosen InputStreamHandler, and
 * init() must run before reading. getTransportItemMetadata turns an item's item-metadata.xml into
 * an Attribute.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

/**
 * ZipInputHandler
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipInputHandler implements InputHandler {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	private static final long serialVersionUID = 1L;

	/**
	 * transient, so the handler is not serialised with this object.
	 */
	private transient InputStreamHandler inputStreamHandler;

	private File file;

	public ZipInputHandler(File file) {
		this.file = file;
		String fileName = file.getName();
		// Only the last extension is cut: "pkg.zip" becomes "pkg", "a.b.zip" becomes "a.b", and a
		// name without a dot is kept whole.
		int index = fileName.lastIndexOf('.');
		if (index > -1) {
			fileName = fileName.substring(0, index);
		}

		File unzippedDirecory = new File(file.getParentFile(), fileName);
		// Anything that is not an existing directory, including a plain file with that name, falls
		// back to reading the zip itself.
		if (!unzippedDirecory.exists() || !unzippedDirecory.isDirectory()) {
			inputStreamHandler = new NamedZipInputStream(file);
		} else {
			inputStreamHandler = new FileInputStreamHandler(unzippedDirecory);
		}
	}

	/**
	 * Initialize this input handler
	 * 
	 * @exception IOException
	 */
	public void init() throws IOException {
		inputStreamHandler.init();
	}

	public boolean exists(String path) {
		return inputStreamHandler.exists(path);
	}

	public InputStream getInputStream(String path) throws IOException {
		InputStream result = inputStreamHandler.getInputStream(path);
		return result;
	}

	public Collection<String> getChildren(String path) {
		return inputStreamHandler.getChildren(path);
	}

	public Collection<String> getChildren(String pathPrefix, String pathRegex) {
		return inputStreamHandler.getChildren(pathPrefix, pathRegex);
	}

	public void close() {
		inputStreamHandler.close();
	}

	/**
	 * Returns the zip file's name even when the entries come from the unzipped directory.
	 */
	public String getName() {
		return file.getName();
	}

	/**
	 * Unlike the decrypting handler it declares no IOException. Every failure is logged at info
	 * level and yields null, and the stream is always closed.
	 */
	public Attribute getTransportItemMetadata(String pathPrefix, String entryName) {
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
		return inputStreamHandler.getInputStreamItemMetadata(path);
	}

	public File getFile() {
		return this.file;
	}

}
