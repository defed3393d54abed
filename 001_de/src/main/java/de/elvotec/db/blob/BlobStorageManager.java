package de.elvotec.db.blob;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbsupport.jdo.helper.BlobData;

/**
 * Stores blob data apart from the objects, under a key.
 */
public interface BlobStorageManager {

	/**
	 * Data is kept under the pair of database and key, not the key alone.
	 */
	void store(DBIdent dbIdent, String key, BlobData data);

	/**
	 * @return the stored data, null if none
	 */
	BlobData load(DBIdent dbIdent, String key);

	void delete(DBIdent dbIdent, String key);
}
