package de.elvotec.api;

/**
 * The object asked for does not exist.
 */
public class ObjectNotFoundException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Without a message, getMessage() returns null.
	 */
	public ObjectNotFoundException() {
		super();
	}

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
