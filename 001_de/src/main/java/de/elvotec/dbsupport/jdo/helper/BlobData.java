package de.elvotec.dbsupport.jdo.helper;

import de.elvotec.dbaccess.helper.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The content of a binary large object. Blob data is stored with the object holding it.
 */
public interface BlobData extends Serializable {

	/**
	 * @param transaction the transaction the data is read in (may be null)
	 * @return a new stream over the content
	 */
	InputStream getStream(Transaction transaction) throws IOException;

	/**
	 * @return the size of the content in bytes, -1 if unknown
	 */
	long getSize();
}
