package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

/**
 * Raised when an object to work on does not exist.
 */
public class NoSuchObjectException extends DatabaseException {
	private static final long serialVersionUID = 1L;

	private final ObjectIdentity identity;

	public NoSuchObjectException(ObjectIdentity identity) {
		// String concatenation gives "no such object: null" for a null identity.
		super("no such object: " + identity);
		this.identity = identity;
	}

	public ObjectIdentity getIdentity() {
		return identity;
	}
}
