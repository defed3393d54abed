/*
 * Stores, finds by name and deletes BLOB objects, each write running in its own transaction or the
 * caller's.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.blob.BLOB;

/**
 * Stores the named blobs of a database.
 */
public class InternalBlobManager extends PamObjectManager<BLOB> {

	public InternalBlobManager() {
		super(BLOB.class);
	}

	/**
	 * @return the blob of the name, null if none
	 */
	public BLOB getBlob(DBIdent dbIdent, TransactionHandler tha, final String name) {
		// Scans all stored blobs in memory; a null name never matches, and when several blobs
		// share a name, the first one found wins.
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<BLOB>() {
			public boolean matches(BLOB blob) {
				return name != null && name.equals(blob.getName());
			}
		});
	}

	public BLOB addBlob(DBIdent dbIdent, TransactionHandler tha, BLOB blob) {
		return store(dbIdent, tha, blob);
	}

	public void deleteBlob(DBIdent dbIdent, TransactionHandler tha, BLOB blob) {
		remove(dbIdent, tha, blob);
	}
}
