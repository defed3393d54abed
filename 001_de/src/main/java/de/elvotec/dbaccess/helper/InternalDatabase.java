package de.elvotec.dbaccess.helper;

import de.elvotec.idea.lsrepository.LsdbInstance;

/**
 * A database as the database service sees it: it knows the instance it lives in.
 */
public interface InternalDatabase extends Database {

	/**
	 * The instance that holds the data of this database.
	 */
	LsdbInstance getLsdbInstance();
}
