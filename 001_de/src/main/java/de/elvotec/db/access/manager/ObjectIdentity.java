package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.DBIdent;

import java.io.Serializable;

/**
 * Identifies a stored object independently of the object itself: its database and a key that is
 * unique among the objects of its kind.
 */
public interface ObjectIdentity extends Serializable {

	/**
	 * Null when the identity names no database; the readers then use the handler's database.
	 */
	DBIdent getDbIdent();

	/**
	 * @return the key of the object (e.g. a path, a login, a database id)
	 */
	Object getKey();
}
