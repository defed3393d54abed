/*
 * Builds the lock name of one logical database from its alias, so the name depends only on the
 * alias.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * The lock name of a database.
 */
public class DBIdentURN extends URN implements LockURN {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "database";

	public DBIdentURN(DBIdent dbIdent) {
		super("reddot", TYPE, dbIdent.toAlias());
	}

	/**
	 * The URN is itself the lock name, so it returns itself.
	 */
	public LockURN getLockURN() {
		return this;
	}
}
