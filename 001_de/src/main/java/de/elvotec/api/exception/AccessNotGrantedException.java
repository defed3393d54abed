package de.elvotec.api.exception;

/**
 * The session has no permission for the operation.
 */
public class AccessNotGrantedException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, as a CoaException; only message or cause constructors exist.
	 */
	public AccessNotGrantedException(String message) {
		super(message);
	}

	public AccessNotGrantedException(Throwable cause) {
		super(cause);
	}
}
