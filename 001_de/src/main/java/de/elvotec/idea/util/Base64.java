package de.elvotec.idea.util;

import java.nio.charset.StandardCharsets;

/**
 * Holds a value both as bytes (decoded) and as Base64 text (encoded); setting one sets the other.
 */
public class Base64 {

	private byte[] decoded = new byte[0];
	private String encoded = "";

	public Base64() {
	}

	/**
	 * @param decoded the bytes to encode
	 */
	public Base64(byte[] decoded) {
		setDecoded(decoded);
	}

	/**
	 * @param encoded the Base64 text to decode
	 */
	public Base64(String encoded) {
		setEncoded(encoded);
	}

	public void setDecoded(byte[] bytes) {
		// The array is copied, so later changes to the caller's array do not alter the stored
		// value. Null is stored as no bytes, which encodes to "".
		decoded = bytes == null ? new byte[0] : bytes.clone();
		encoded = java.util.Base64.getEncoder().encodeToString(decoded);
	}

	/**
	 * @param text Base64 text; whitespace is ignored
	 * @throws IllegalArgumentException if the text is no Base64
	 */
	public void setEncoded(String text) {
		encoded = text == null ? "" : text;
		// The MIME decoder skips line breaks and any other characters outside the Base64 alphabet.
		// ISO-8859-1 turns each char into exactly one byte.
		decoded = java.util.Base64.getMimeDecoder().decode(encoded.getBytes(StandardCharsets.ISO_8859_1));
	}

	public byte[] getDecoded() {
		// A copy is returned, so callers cannot change the held bytes behind the encoded text.
		return decoded.clone();
	}

	public String getEncoded() {
		return encoded;
	}

	@Override
	public String toString() {
		return encoded;
	}
}
