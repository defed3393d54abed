package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Data of a content in one locale, stored in a BLOB.
 */
public interface ContentData extends DAO, XmlViewable
{
	/**
	 * ContentDataBao reads a null or empty string alike as no locale.
	 */
	String getLocaleString();

	void setLocaleString(String value);

	/**
	 * May be null; ContentDataBao.getMimeType then falls back to the type of the BLOB.
	 */
	String getMimeType();

	void setMimeType(String value);

	BLOB getBlob();

	void setBlob(BLOB value);

	long getCreationTime();

	void setCreationTime(long value);

	long getLastUpdateTime();

	void setLastUpdateTime(long value);

	/**
	 * @return the document of text data, else the BLOB
	 */
	Object get();
}
