package de.elvotec.dbaccess.utils;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;

/**
 * Looks up the databases for {@link de.elvotec.dbaccess.helper.DatabaseService}.
 */
public interface DatabaseServiceExtension {

	/**
	 * Resolves a database identity to its database for DatabaseService.
	 */
	Database getDatabase(DBIdent dbIdent);
}
