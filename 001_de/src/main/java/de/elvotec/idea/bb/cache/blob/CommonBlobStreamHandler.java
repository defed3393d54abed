package de.elvotec.idea.bb.cache.blob;

import de.elvotec.dbaccess.idea.blob.BLOB;

import java.io.InputStream;

/**
 * Reads blob data for code that can not reach the blob stream handler itself, through the
 * extension the database access service sets at start.
 */
public final class CommonBlobStreamHandler {

	/**
	 * Volatile, so an extension set by the starting service is seen by every thread. It may be
	 * replaced, or set to null, at any time.
	 */
	private static volatile CommonBlobStreamHandlerExtension extension;

	private CommonBlobStreamHandler() {
	}

	public static void setExtension(CommonBlobStreamHandlerExtension anExtension) {
		extension = anExtension;
	}

	/**
	 * @return the data of the blob
	 * @throws IllegalStateException when the database access service has not started
	 */
	public static InputStream getStream(BLOB blob) {
		// Read once into a local, so a concurrent setExtension(null) between the check and the
		// call cannot cause a null call.
		CommonBlobStreamHandlerExtension current = extension;
		if (current == null) {
			throw new IllegalStateException("CommonBlobStreamHandler: no extension set (database access service not started)");
		}
		return current.getStream(blob);
	}
}
