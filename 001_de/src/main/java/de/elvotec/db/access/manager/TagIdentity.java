/*
 * Keys a tag by its name string, so two identities are equal when both database and name match.
 */
package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.helper.DBIdent;

/**
 * Identifies a tag by its name.
 */
public class TagIdentity extends ObjectIdentityImpl<Object> {
	private static final long serialVersionUID = 1L;

	public TagIdentity(DBIdent dbIdent, String tagName) {
		super(dbIdent, tagName);
	}

	public String getTagName() {
		return (String) getKey();
	}
}
