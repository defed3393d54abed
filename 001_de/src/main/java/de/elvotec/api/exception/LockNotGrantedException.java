package de.elvotec.api.exception;

/**
 * The object is locked by someone else or cannot be locked.
 */
public class LockNotGrantedException extends CoaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Declared by the write and lock methods of CoaContentGroupController.
	 */
	public LockNotGrantedException(String message) {
		super(message);
	}

	public LockNotGrantedException(Throwable cause) {
		super(cause);
	}
}
