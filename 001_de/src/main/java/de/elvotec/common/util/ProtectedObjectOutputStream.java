package de.elvotec.common.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Object output streams for data read back by {@link ProtectedObjectInputStream}.
 */
public final class ProtectedObjectOutputStream {

	private ProtectedObjectOutputStream() {
	}

	/**
	 * @return an object output stream on the stream
	 */
	public static ObjectOutputStream newInstance(OutputStream out) throws IOException {
		// The constructor writes the stream header to out right away, so out must already be open.
		return new ObjectOutputStream(out);
	}
}
