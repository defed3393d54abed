package de.elvotec.dbaccess.idea.blob;

import de.elvotec.dbsupport.jdo.helper.BlobData;
import java.io.UnsupportedEncodingException;

/**
 * Hooks the persistence layer calls back into for BLOBs. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface BLOBExtension
{
	byte[] getData(BLOB bLOB);

	/**
	 * encoding may be null. BLOBBao then records the size as the UTF-8 byte count.
	 */
	void setData(BLOB bLOB, String newValue, String encoding) throws UnsupportedEncodingException;

	void setData(BLOB blob, BlobData data);

	void setData(BLOB contentBlob, byte[] toByteArray);
}
