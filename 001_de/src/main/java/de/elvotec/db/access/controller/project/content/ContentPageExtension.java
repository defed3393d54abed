package de.elvotec.db.access.controller.project.content;

import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;

/**
 * Reads the contents of a page (e.g. through an object cache).
 */
public interface ContentPageExtension {

	/**
	 * Returns the content of the identity, or null to let the caller read it from the database
	 * instead.
	 */
	StandardContent next(Requestor requestor, ContentIdentity contentOid) throws CoaCacheException;
}
