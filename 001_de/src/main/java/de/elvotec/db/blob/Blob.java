package de.elvotec.db.blob;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbsupport.jdo.helper.BlobData;

import java.io.Serializable;

/**
 * A binary large object held by a persistent object; it is stored with that object.
 */
public class Blob implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One factory for all blobs, set at start; volatile so all threads see it.
	 */
	private static volatile BlobStorageManagerFactory storageManagerFactory;

	private BlobData blobData;
	private DBIdent dbIdent;

	public Blob() {
	}

	public Blob(BlobData blobData) {
		this.blobData = blobData;
	}

	/**
	 * Sets the factory of the storage managers (at start).
	 */
	public static void initStatic(BlobStorageManagerFactory factory) {
		storageManagerFactory = factory;
	}

	/**
	 * @return a storage manager, null before start
	 */
	public static BlobStorageManager getStorageManager() {
		BlobStorageManagerFactory factory = storageManagerFactory;
		// Read into a local, so a concurrent reset cannot strike between the null check and the
		// call.
		return factory == null ? null : factory.newInstance();
	}

	public BlobData getBlobData() {
		return blobData;
	}

	public void setBlobData(BlobData blobData) {
		this.blobData = blobData;
	}

	/**
	 * @return the database the blob belongs to (the master database if not set)
	 */
	public DBIdent getDbIdent() {
		// A blob with no database set counts as belonging to the master database.
		return dbIdent == null ? DBIdent.RDEMASTER : dbIdent;
	}

	public void setDbIdent(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}

	public long getSize() {
		// A blob without data has size 0.
		return blobData == null ? 0 : blobData.getSize();
	}
}
