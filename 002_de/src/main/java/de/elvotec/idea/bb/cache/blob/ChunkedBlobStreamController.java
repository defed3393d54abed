package de.elvotec.idea.bb.cache.blob;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.IOException;

/**
 * Reads a blob chunk by chunk, through the object naming service cache when a cache key is given
 * (service {@link SingletonEnum#CHUNKEDBLOBSTREAMCONTROLLER}, {@link ChunkedBlobStreamControllerImpl}).
 */
public interface ChunkedBlobStreamController {

	/**
	 * @return the running service, or null when it is not started
	 */
	static ChunkedBlobStreamController getInstance() {
		// The service is looked up on every call and not kept. If another object is registered
		// under the key, the cast throws ClassCastException.
		return (ChunkedBlobStreamController) Startup.getDiscoverSingleton().get(SingletonEnum.CHUNKEDBLOBSTREAMCONTROLLER);
	}

	/**
	 * Reads the chunk of the blob (from the file of the file key, else from the database) that
	 * starts at chunkStartPos.
	 */
	StreamData getChunk(DBIdent dbIdent, String fileKey, String cacheKey, Object blobId, int chunkStartPos, int chunkSize,
			int blobSize) throws IOException;
}
