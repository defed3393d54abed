package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.utils.DatabaseServiceExtension;

/**
 * Access to the open databases for code that can not see the database service implementation;
 * the implementation is plugged in as extension at start.
 */
public final class DatabaseService {
	/**
	 * Volatile, so an extension set at start is seen by all threads.
	 */
	private static volatile DatabaseServiceExtension extension;

	private DatabaseService() {
	}

	public static void setExtension(DatabaseServiceExtension newExtension) {
		extension = newExtension;
	}

	/**
	 * @return the open database of the ident (opened if needed)
	 */
	public static Database getDatabase(DBIdent dbIdent) {
		// Read once, so a concurrent setExtension can not turn it null between the check and the
		// call.
		DatabaseServiceExtension current = extension;
		if (current == null) {
			// Every call fails until an extension is set.
			throw new DatabaseException(-131);
		}
		return current.getDatabase(dbIdent);
	}
}
