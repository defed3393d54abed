/*
 * Stores text as bytes in a named encoding, and getText decodes those bytes back with the same
 * encoding.
 */
package de.elvotec.dbsupport.jdo.helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Blob data holding a text in an encoding.
 */
public class StringBlobData extends ByteArrayBlobData {
	private static final long serialVersionUID = 1L;

	private final String encoding;

	public StringBlobData(String text) {
		super(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
		this.encoding = "UTF-8";
	}

	public StringBlobData(String text, String encoding) throws UnsupportedEncodingException {
		// An unknown encoding name makes getBytes throw, so this constructor fails before any
		// object exists.
		super(text == null ? new byte[0] : text.getBytes(encoding));
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public String getText() {
		try {
			return new String(getArray(), encoding);
		} catch (UnsupportedEncodingException ex) {
			return new String(getArray(), StandardCharsets.UTF_8);
		}
	}
}
