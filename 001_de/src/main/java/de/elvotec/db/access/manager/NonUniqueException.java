package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

/**
 * Raised when an object to create exists already, or a key finds more than one object.
 */
public class NonUniqueException extends DatabaseException {
	private static final long serialVersionUID = 1L;

	private final ObjectIdentity identity;

	public NonUniqueException(ObjectIdentity identity) {
		// The identity is kept for callers that need to know which object clashed; it may be null.
		super("object not unique: " + identity);
		this.identity = identity;
	}

	public ObjectIdentity getIdentity() {
		return identity;
	}
}
