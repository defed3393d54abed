/*
 * Supplies blob storage managers: each newInstance call builds a fresh DbBlobStorageManager, so no
 * instance is cached or shared between callers.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.blob.BlobStorageManager;
import de.elvotec.db.blob.BlobStorageManagerFactory;
import de.elvotec.db.blob.DbBlobStorageManager;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class BlobStorageManagerFactoryImpl implements BlobStorageManagerFactory {
    public BlobStorageManager newInstance() {
        return new DbBlobStorageManager();
    }
}
