package de.elvotec.db.blob;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Transaction;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbsupport.jdo.helper.BlobData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Blob data standing for the data of a content in one locale: it reads the blob of that content
 * data when asked, and stores a reference to it.
 */
public class ContentBlobBlobData implements BlobData {
	private static final long serialVersionUID = 1L;

	private final ContentData contentData;

	public ContentBlobBlobData(ContentData contentData) {
		this.contentData = contentData;
	}

	public ContentData getContentData() {
		return contentData;
	}

	/**
	 * Reads the blob again on every call. Missing content data, blob or data all give an empty
	 * array, never null.
	 */
	private byte[] getBytes() {
		BLOB blob = contentData == null ? null : contentData.getBlob();
		byte[] data = blob == null ? null : BAO.BLOB().getData(blob);
		return data == null ? new byte[0] : data;
	}

	/**
	 * The transaction is not used.
	 */
	public InputStream getStream(Transaction transaction) {
		return new ByteArrayInputStream(getBytes());
	}

	public long getSize() {
		// Reads the whole data just to measure it.
		return getBytes().length;
	}
}
