/*
 * Declares the per-locale data of a content: text, or a sized stream with its encoding, plus a
 * MIME type.
 */
package de.elvotec.api.common.content;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The data of a content in one locale.
 */
public interface CoaContentData {

	String getEncoding();

	Locale getLocale();

	String getMimeType();

	long getSize();

	InputStream getStream();

	String getText();

	boolean isText();

	void setMimeType(String mimeType);

	/**
	 * The encoding given here can be rejected with UnsupportedEncodingException.
	 */
	void setStream(InputStream stream, int streamSize, String textEncoding) throws UnsupportedEncodingException;

	void setText(String text);
}
