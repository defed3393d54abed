package de.elvotec.api.app.io;

import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;

import java.io.Serializable;

/**
 * Creates iolet responses.
 */
public final class IoletResponseFactory {

	private IoletResponseFactory() {
	}

	/**
	 * @param value the value of the response (e.g. a RemoteExecutionException for a failed call)
	 * @return a new response holding the value
	 */
	public static IoletResponse getIoletResponse(Serializable value) {
		// Each call returns a new response; nothing is shared between calls.
		return new IoletResponseImpl(value);
	}
}
