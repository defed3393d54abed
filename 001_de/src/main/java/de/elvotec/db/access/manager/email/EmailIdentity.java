/*
 * Emails always live in the master database; the given id serves as both key and database id, so
 * equality and hashing follow that id.
 */
package de.elvotec.db.access.manager.email;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.email.Email;

/**
 * Identifies an email by its database id.
 */
public class EmailIdentity extends ObjectIdentityImpl<Email> {
	private static final long serialVersionUID = 1L;

	public EmailIdentity(Object databaseId) {
		super(DBIdent.RDEMASTER, databaseId, databaseId);
	}
}
