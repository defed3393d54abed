package de.elvotec.db.blob;

/**
 * Creates {@link BlobStorageManager}s.
 */
public interface BlobStorageManagerFactory {

	/**
	 * Blob.getStorageManager calls this each time a manager is asked for.
	 */
	BlobStorageManager newInstance();
}
