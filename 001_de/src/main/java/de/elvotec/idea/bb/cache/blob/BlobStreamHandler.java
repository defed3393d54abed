package de.elvotec.idea.bb.cache.blob;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData;
import de.elvotec.dbsupport.jdo.helper.DbBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the data of blobs through the blob data access object (BAO.BLOB()).
 */
public final class BlobStreamHandler {

	private BlobStreamHandler() {
	}

	/**
	 * @return the data of the blob as a stream (empty when the blob has no data)
	 */
	public static InputStream getStream(BLOB blob) {
		BlobData data = ((BLOBImpl) blob).getBlobData().getBlobData();
		try {
			return data == null ? new ByteArrayInputStream(new byte[0]) : data.getStream(null);
		} catch (IOException e) {
			throw new UncheckedIOException("Can not read blob data", e);
		}
	}

	/**
	 * @return the data of the blob of the given content as a stream; the content may be null
	 */
	public static InputStream getStream(StandardContent content, BLOB blob) {
		return getStream(blob);
	}

	public static void setByteArray(BLOB blob, byte[] data) {
		setBlobData(blob, new ByteArrayBlobData(data));
	}

	/**
	 * Sets the data read from the database back into the blob (marking it dirty).
	 */
	public static void setByteArrayDirty(BLOB blob, byte[] data) {
		setByteArray(blob, data);
	}

	public static void setString(BLOB blob, String text, String encoding) throws UnsupportedEncodingException {
		setByteArray(blob, text == null ? new byte[0] : text.getBytes(encoding == null ? "UTF-8" : encoding));
	}

	public static void setBlobData(BLOB blob, BlobData data) {
		((BLOBImpl) blob).setBlobData(new DbBlob(data));
	}

	/**
	 * Sets the data of the blob from the first length bytes of the stream (all of it when length &lt; 0).
	 */
	public static void setStream(BLOB blob, InputStream in, int length) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 8192);
		byte[] buf = new byte[8192];
		try {
			int remaining = length < 0 ? Integer.MAX_VALUE : length;
			int n;
			while (remaining > 0 && (n = in.read(buf, 0, Math.min(buf.length, remaining))) != -1) {
				out.write(buf, 0, n);
				remaining -= n;
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Can not read blob data from stream", e);
		}
		BAO.BLOB().setData(blob, out.toByteArray());
	}

	/**
	 * Reads a chunk of a blob stored in the database.
	 */
	public static StreamData getChunk(DBIdent dbIdent, Object blobId, int chunkStartPos, int chunkSize, int blobSize) {
		throw new UnsupportedOperationException("BlobStreamHandler.getChunk: reading a blob chunk by id is not available");
	}

	/**
	 * Reads a chunk of a blob stored in the file system under the file key.
	 */
	public static StreamData getFsChunk(String fileKey, int chunkStartPos, int chunkSize, int blobSize) {
		throw new UnsupportedOperationException("BlobStreamHandler.getFsChunk: reading a file-system blob chunk is not available");
	}
}
