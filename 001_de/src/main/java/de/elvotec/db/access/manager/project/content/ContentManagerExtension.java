package de.elvotec.db.access.manager.project.content;

import de.elvotec.dbaccess.helper.TransactionHandler;

/**
 * Functions of higher layers the content manager calls.
 */
public interface ContentManagerExtension {

	/**
	 * Handles the stored versions of a content (after it changed).
	 */
	void handlerVersions(TransactionHandler tha, ContentIdentity oid);
}
