package de.elvotec.api.exception;

/**
 * The base of the checked exceptions of the public API.
 */
public class CoaException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends Exception, not RuntimeException, so every subclass is checked and must be declared.
	 */
	public CoaException() {
		super();
	}

	public CoaException(String message) {
		super(message);
	}

	public CoaException(Throwable cause) {
		super(cause);
	}

	public CoaException(String message, Throwable cause) {
		super(message, cause);
	}
}
