package de.elvotec.idea.bb.cache.blob;

import de.elvotec.dbaccess.idea.blob.BLOB;

import java.io.InputStream;

/**
 * Reads the data of a blob; set into {@link CommonBlobStreamHandler} by the database access
 * service.
 */
public interface CommonBlobStreamHandlerExtension {

	/**
	 * Receives the blob that CommonBlobStreamHandler.getStream was given, unchanged.
	 */
	InputStream getStream(BLOB blob);
}
