package de.elvotec.dbsupport.jdo.helper;

import de.elvotec.dbaccess.helper.Transaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Blob data taken from a stream; the stream is read completely when the data is created.
 */
public class StreamBlobData implements BlobData {
	private static final long serialVersionUID = 1L;

	private final byte[] data;

	public StreamBlobData(InputStream in) throws IOException {
		// Reads up to end of stream. The stream is left open for the caller.
		this.data = in.readAllBytes();
	}

	/**
	 * @param length the number of bytes the stream holds (e.g. the Content-Length of a response);
	 *            at most that many bytes are read
	 */
	public StreamBlobData(InputStream in, int length) throws IOException {
		// readNBytes stops at end of stream, so the data may be shorter than length. A negative
		// length throws IllegalArgumentException.
		this.data = in.readNBytes(length);
	}

	public InputStream getStream(Transaction transaction) {
		return new ByteArrayInputStream(data);
	}

	public long getSize() {
		return data.length;
	}
}
