package de.elvotec.db.blob;

import de.elvotec.dbsupport.jdo.helper.BlobData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Blob data holding a text (UTF-8).
 */
public class StringBlobData extends de.elvotec.dbsupport.jdo.helper.StringBlobData {
	private static final long serialVersionUID = 1L;

	public StringBlobData(String text) {
		super(text);
	}

	/**
	 * @return the text of a blob (read as UTF-8), null for a blob without data
	 */
	public static String toString(Blob blob) {
		if (blob == null || blob.getBlobData() == null) {
			return null;
		}
		BlobData data = blob.getBlobData();
		// Text data gives its text directly, without a round trip through bytes.
		if (data instanceof de.elvotec.dbsupport.jdo.helper.StringBlobData) {
			return ((de.elvotec.dbsupport.jdo.helper.StringBlobData) data).getText();
		}
		try (InputStream in = data.getStream(null)) {
			// Any other data is decoded as UTF-8. Read errors surface as an IllegalStateException.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new IllegalStateException("can not read blob", ex);
		}
	}
}
