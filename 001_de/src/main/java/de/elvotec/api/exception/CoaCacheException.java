package de.elvotec.api.exception;

/**
 * Reading an object for the cache failed.
 */
public class CoaCacheException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked like all CoaExceptions; pass the read failure as the cause.
	 */
	public CoaCacheException(String message) {
		super(message);
	}

	public CoaCacheException(Throwable cause) {
		super(cause);
	}
}
