/*
 * Blob content kept in memory, where each stream is a fresh reader over the same array.
 */
package de.elvotec.dbsupport.jdo.helper;

import de.elvotec.dbaccess.helper.Transaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Blob data held in a byte array.
 */
public class ByteArrayBlobData implements BlobData {
	private static final long serialVersionUID = 1L;

	private final byte[] array;

	public ByteArrayBlobData(byte[] array) {
		// Null becomes an empty array, so getSize gives 0 and getStream gives an empty stream.
		this.array = array == null ? new byte[0] : array;
	}

	public byte[] getArray() {
		return array;
	}

	public InputStream getStream(Transaction transaction) {
		return new ByteArrayInputStream(array);
	}

	public long getSize() {
		return array.length;
	}
}
