package de.elvotec.idea.bb.db;

/**
 * Constants of the database access.
 */
public interface DatabaseConstants {

	/**
	 * The names of the change modes of contents by mode value: 1 insert, 2 update, 4 delete;
	 * bit 8 means without search engine.
	 */
	String[] MODE_DB_NAMES = {"NONE", "INSERT", "UPDATE", "INSERT|UPDATE", "DELETE", "INSERT|DELETE",
			"UPDATE|DELETE", "INSERT|UPDATE|DELETE", "NOSE", "INSERT+NOSE", "UPDATE+NOSE", "INSERT|UPDATE+NOSE",
			"DELETE+NOSE", "INSERT|DELETE+NOSE", "UPDATE|DELETE+NOSE", "INSERT|UPDATE|DELETE+NOSE"};
}
