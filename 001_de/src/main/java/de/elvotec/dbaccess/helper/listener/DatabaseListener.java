package de.elvotec.dbaccess.helper.listener;

import de.elvotec.dbaccess.helper.Database;

/**
 * Receives the events of a database; event 1 is the close of the database.
 */
public interface DatabaseListener {
	int EVENT_CLOSED = 1;

	/**
	 * Compare event with EVENT_CLOSED; no other event value is defined here.
	 */
	void databaseEvent(Database database, int event);
}
