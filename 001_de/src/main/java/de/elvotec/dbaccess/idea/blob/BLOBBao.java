/*
 * Creates BLOB objects stamped with the current time and passes their content to the registered
 * BLOBExtension, which stores and returns the bytes. After each store, the size field is set here.
 */
package de.elvotec.dbaccess.idea.blob;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbsupport.jdo.helper.BlobData;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Business logic of {@link BLOB}. The bytes are kept by the registered {@link BLOBExtension}.
 */
public class BLOBBao extends BAOBase
{
	/**
	 * Must be set before any getData or setData call.
	 */
	private BLOBExtension extension;

	public void setExtension(BLOBExtension extension)
	{
		this.extension = extension;
	}

	public BLOBExtension getExtension()
	{
		return extension;
	}

	public BLOB newBLOB()
	{
		BLOB result = new BLOBImpl();
		result.setCreation(System.currentTimeMillis());
		return result;
	}

	public BLOB newBLOB(String name, String mimeType)
	{
		BLOB result = newBLOB();
		result.setName(name);
		result.setMimeType(mimeType);
		return result;
	}

	public byte[] getData(BLOB dao)
	{
		return extension.getData(dao);
	}

	public void setData(BLOB dao, byte[] data)
	{
		extension.setData(dao, data);
		// The size is recorded after the extension accepts the bytes; null data gives 0.
		dao.setSize(data == null ? 0 : data.length);
	}

	public void setData(BLOB dao, BlobData data)
	{
		extension.setData(dao, data);
		// A negative reported size becomes 0; the long is then cast to int.
		dao.setSize(data == null ? 0 : (int) Math.max(0L, data.getSize()));
	}

	public void setData(BLOB dao, String text, String encoding) throws UnsupportedEncodingException
	{
		extension.setData(dao, text, encoding);
		// The size is the byte count in the given encoding, or in UTF-8 when the encoding is null;
		// for example, "ä" counts as 2 in UTF-8.
		dao.setSize(text == null ? 0 : text.getBytes(encoding == null ? "UTF-8" : encoding).length);
	}

	public int getSize(BLOB dao)
	{
		return dao.getSize();
	}

	public String getMimeType(BLOB dao)
	{
		return dao.getMimeType();
	}

	public void setMimeType(BLOB dao, String mimeType)
	{
		dao.setMimeType(mimeType);
	}

	public Date getCreation(BLOB dao)
	{
		return new Date(dao.getCreation());
	}
}
