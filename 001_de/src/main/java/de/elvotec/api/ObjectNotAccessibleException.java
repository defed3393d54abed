package de.elvotec.api;

/**
 * The object exists but cannot be accessed now (e.g. it is locked).
 */
public class ObjectNotAccessibleException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked like CoaException; it takes only a message, with no cause.
	 */
	public ObjectNotAccessibleException(String message) {
		super(message);
	}
}
