package de.elvotec.db.blob;

/**
 * Blob data held in a byte array.
 */
public class ByteArrayBlobData extends de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData {
	private static final long serialVersionUID = 1L;

	/**
	 * The array is handed to the base byte array blob data.
	 */
	public ByteArrayBlobData(byte[] array) {
		super(array);
	}
}
