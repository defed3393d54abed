package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.blob.BLOB;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Business logic common to all {@link ContentData}: locale, mime type and the kind of data.
 */
public class ContentDataBao extends BAOBase
{
	/** Kind of content data: binary. */
	public static final int TYPE_BLOB = 0;
	/** Kind of content data: text. */
	public static final int TYPE_TEXT = 1;
	/** Kind of content data: XML. */
	public static final int TYPE_XML = 2;

	public ContentData newBlobContentData()
	{
		return BAO.BlobContentData().newBlobContentData();
	}

	public Locale getLocale(ContentData dao)
	{
		String localeString = dao.getLocaleString();
		// Null and empty both mean no locale, so such a string never reaches LocaleUtils.toLocale.
		return localeString == null || localeString.length() == 0 ? null : LocaleUtils.toLocale(localeString);
	}

	public void setLocale(ContentData dao, Locale locale)
	{
		dao.setLocaleString(locale == null ? null : LocaleUtils.toString(locale));
	}

	/**
	 * @return the mime type of the data (of its BLOB when the data has none of its own)
	 */
	public String getMimeType(ContentData dao)
	{
		if (dao.getMimeType() != null)
		{
			return dao.getMimeType();
		}
		return dao.getBlob() == null ? null : dao.getBlob().getMimeType();
	}

	public void setMimeType(ContentData dao, String mimeType)
	{
		// The BLOB gets the same type so both stay equal; without a BLOB only the data hold it.
		dao.setMimeType(mimeType);
		if (dao.getBlob() != null)
		{
			dao.getBlob().setMimeType(mimeType);
		}
	}

	/**
	 * @return {@link #TYPE_XML}, {@link #TYPE_TEXT} or {@link #TYPE_BLOB}
	 */
	public int getContentDataType(ContentData dao)
	{
		// Data that are both XmlContentData and TextData count as XML; set() tests in the same
		// order, so keep both in step.
		if (dao instanceof XmlContentData)
		{
			return TYPE_XML;
		}
		if (dao instanceof TextData)
		{
			return TYPE_TEXT;
		}
		return TYPE_BLOB;
	}

	/**
	 * Sets the data from a string: the text of text data, the UTF-8 bytes of binary data.
	 */
	public void set(ContentData dao, String value)
	{
		if (dao instanceof XmlContentData)
		{
			BAO.XmlContentData().setText((XmlContentData) dao, value);
		}
		else if (dao instanceof TextData)
		{
			BAO.TextData().setText((TextData) dao, value);
		}
		else
		{
			// Binary data get a BLOB on their first write; a null value writes zero bytes and
			// keeps the BLOB.
			BLOB blob = dao.getBlob();
			if (blob == null)
			{
				blob = BAO.BLOB().newBLOB();
				dao.setBlob(blob);
			}
			BAO.BLOB().setData(blob, value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
		}
		// Set for every kind of data; calcChangeInfo compares this time to find the changed
		// locales.
		dao.setLastUpdateTime(System.currentTimeMillis());
	}

	/**
	 * Sets XML data from a document.
	 */
	public void set(ContentData dao, Document document)
	{
		// Data other than XML get the document serialized to a string, which ends up as text or as
		// UTF-8 bytes.
		if (dao instanceof XmlContentData)
		{
			BAO.XmlContentData().set((XmlContentData) dao, document);
		}
		else
		{
			set(dao, BAO.XmlContentData().getExtension().dom2String(document));
		}
	}

	/**
	 * @return an estimate of the memory the data take in a cache, in bytes
	 */
	public long getCacheSize(ContentData dao)
	{
		// 128 bytes fixed; text counts 2 bytes per char, so 1000 chars give 2128. Text data whose
		// text is null are sized by their BLOB.
		long size = 128;
		if (dao instanceof TextData && ((TextData) dao).getText() != null)
		{
			size += 2L * ((TextData) dao).getText().length();
		}
		else if (dao.getBlob() != null)
		{
			size += dao.getBlob().getSize();
		}
		return size;
	}
}
