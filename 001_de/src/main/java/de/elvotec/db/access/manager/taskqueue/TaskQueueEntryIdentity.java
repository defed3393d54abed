package de.elvotec.db.access.manager.taskqueue;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.DBIdent;

/**
 * Identifies an entry of a task queue by its database id.
 */
public class TaskQueueEntryIdentity extends ObjectIdentityImpl<Object> {
	private static final long serialVersionUID = 1L;

	public TaskQueueEntryIdentity(DBIdent dbIdent, Object databaseId) {
		// The database id is passed for both of the other base arguments, so it alone identifies
		// the entry.
		super(dbIdent, databaseId, databaseId);
	}
}
