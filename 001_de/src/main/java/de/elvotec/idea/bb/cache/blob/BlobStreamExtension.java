package de.elvotec.idea.bb.cache.blob;

import de.elvotec.dbaccess.helper.DBIdent;

import java.io.IOException;

/**
 * Reads a chunk of a blob (through the chunked blob stream controller); set by the database
 * access service.
 */
public interface BlobStreamExtension {

	/**
	 * @return the chunk of the blob that starts at nextchunkStartPos
	 */
	StreamData getChunk(DBIdent dbIdent, String fileKey, String cacheKey, Object blobId, int nextchunkStartPos, int chunkSize,
			int blobSize) throws IOException;
}
