package de.elvotec.api.exception;

/**
 * The object asked for does not exist.
 */
public class ObjectNotFoundException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Also declared when a version to delete does not exist.
	 */
	public ObjectNotFoundException(String message) {
		super(message);
	}

	public ObjectNotFoundException(Throwable cause) {
		super(cause);
	}
}
