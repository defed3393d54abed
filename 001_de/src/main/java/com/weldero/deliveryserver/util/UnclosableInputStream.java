package com.weldero.deliveryserver.util;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * An input stream whose close does nothing, so a reader can be closed without closing the
 * stream below it (e.g. an entry of a zip stream).
 */
public class UnclosableInputStream extends FilterInputStream {

	public UnclosableInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads still go to the wrapped stream; whoever opened that stream must close it.
	 */
	@Override
	public void close() {
		// the underlying stream stays open
	}
}
