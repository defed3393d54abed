package de.elvotec.common.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Closes streams without throwing.
 */
public final class FlushableUtils {

	private FlushableUtils() {
	}

	/**
	 * Flushes and (if closeable) closes the object; errors are ignored, null is allowed.
	 */
	public static void flushCloseQuietly(Flushable flushable) {
		if (flushable == null) {
			return;
		}
		// Flushing comes first so buffered data is written before closing. A failed flush still
		// lets the close run.
		try {
			flushable.flush();
		} catch (IOException ex) {
			// closed below anyway
		}
		if (flushable instanceof Closeable) {
			try {
				((Closeable) flushable).close();
			} catch (IOException ex) {
				// nothing more to do
			}
		}
	}
}
