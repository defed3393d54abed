/*
 * Identifies a content group by its path: the path is handed to the base identity as its key, and
 * getPath casts that key back to a String.
 */
package de.elvotec.db.access.manager.project.content.group;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;

/**
 * Identifies a content group by its path.
 */
public class ContentGroupIdentity extends ObjectIdentityImpl<ContentGroup> {
	private static final long serialVersionUID = 1L;

	public ContentGroupIdentity(DBIdent dbIdent, String path) {
		super(dbIdent, path);
	}

	public String getPath() {
		return (String) getKey();
	}
}
