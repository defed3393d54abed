package de.elvotec.dbaccess.idea.blob;

import de.elvotec.dbaccess.idea.bb.pam.PamObject;

/**
 * Binary large object with name, mime type and size.
 */
public interface BLOB extends PamObject
{
	String getName();

	void setName(String value);

	String getDescription();

	void setDescription(String value);

	String getMimeType();

	void setMimeType(String value);

	int getSize();

	void setSize(int value);

	/**
	 * Milliseconds since the epoch; BLOBBao.newBLOB stamps the current time.
	 */
	long getCreation();

	void setCreation(long value);
}
