/*
 * Serves chunked blob reads by passing each request unchanged to the shared
 * ChunkedBlobStreamController instance and returning its StreamData; DbAccessService installs it
 * into ChunkedBlobStream.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.cache.blob.BlobStreamExtension;
import de.elvotec.idea.bb.cache.blob.ChunkedBlobStreamController;
import de.elvotec.idea.bb.cache.blob.StreamData;

import java.io.IOException;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "")
public class BlobStreamExtensionImpl implements BlobStreamExtension {

    @Override
    public StreamData getChunk(DBIdent dbIdent, String fileKey, String cacheKey, Object blobId, int nextchunkStartPos, int chunkSize, int blobSize)
            throws IOException {
        ChunkedBlobStreamController cbsc = ChunkedBlobStreamController.getInstance();
        // IOException from the controller reaches the caller unchanged.
        StreamData streamData = cbsc.getChunk(dbIdent, fileKey, cacheKey, blobId, nextchunkStartPos, chunkSize, blobSize);
        return streamData;
    }

}
