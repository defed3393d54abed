package de.elvotec.dbaccess.manager;

/**
 * Reads the named blobs of a database (for the blob caches).
 */
public class BlobManager extends InternalBlobManager {
}
