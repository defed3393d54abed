package de.elvotec.dbaccess.helper.exceptions;

/**
 * Raised when the schema of a database can not be brought up to date.
 */
public class CanNotUpdateDatabase extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike DatabaseException, so callers must deal with a failed schema update.
	 */
	public CanNotUpdateDatabase(String message) {
		super(message);
	}

	public CanNotUpdateDatabase(String message, Throwable cause) {
		super(message, cause);
	}
}
