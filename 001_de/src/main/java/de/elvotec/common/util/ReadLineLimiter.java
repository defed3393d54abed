package de.elvotec.common.util;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads lines of limited length, so a malformed or hostile input cannot fill the memory.
 */
public final class ReadLineLimiter {

	/** Limit of a line if none is given. */
	public static final int DEFAULT_LIMIT = 1024 * 1024;

	private ReadLineLimiter() {
	}

	/**
	 * @param maxLength the longest line allowed; negative for {@link #DEFAULT_LIMIT}
	 * @return the next line without its line end, or null at the end of the input
	 * @throws IOException if the line is longer than allowed or the input fails
	 */
	public static String readLine(BufferedReader reader, int maxLength) throws IOException {
		int limit = maxLength < 0 ? DEFAULT_LIMIT : maxLength;
		StringBuilder sb = new StringBuilder();
		int c = reader.read();
		if (c < 0) {
			return null;
		}
		while (c >= 0 && c != '\n') {
			if (c == '\r') {
				// A lone '\r' ends the line too. mark(1) lets one character be read ahead and
				// pushed back if it is not '\n'.
				reader.mark(1);
				if (reader.read() != '\n') {
					reader.reset();
				}
				break;
			}
			// Checked before appending, so a line of exactly limit characters is accepted; with
			// limit 0 only empty lines pass.
			if (sb.length() >= limit) {
				throw new IOException("line longer than " + limit + " characters");
			}
			sb.append((char) c);
			c = reader.read();
		}
		return sb.toString();
	}
}
