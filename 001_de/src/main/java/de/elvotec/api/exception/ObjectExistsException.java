package de.elvotec.api.exception;

/**
 * An object of this name exists already.
 */
public class ObjectExistsException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Declared by insert, update, move and copy of CoaContentGroupController.
	 */
	public ObjectExistsException(String message) {
		super(message);
	}

	public ObjectExistsException(Throwable cause) {
		super(cause);
	}
}
