package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ChunkedBlobStreamController extends DefaultService {

    /**
     * Singleton instance, set in init.
     */
    private static ChunkedBlobStreamController INSTANCE;

    public static ChunkedBlobStreamController getInstance() {
        return INSTANCE;
    }

    /**
     * Factory method: returns the handle object for a CachedBlobChunk.
     */
    public CachedBlobChunk getCachedBlobChunk(DBIdent dbIdent, String fileKey,
                                              Object blobId, int blobSize, String cacheKey) {
        CachedBlobChunk cbc = new CachedBlobChunk(dbIdent, fileKey, blobId,
                blobSize, cacheKey);
        return cbc;
    }

    /**
     * This method implements the content caching when chunked streaming is used.
     * If a cacheKey has been passed to the download streamer, then
     * caching is enabled for the content with this key and ONS is used. In
     * other cases, the chunk will directly be fetched from the DB or file system.
     *
     * @throws IOException
     */
    public StreamData getChunk(DBIdent dbIdent, String fileKey, String cacheKey,
                               Object blobId, int chunkStartPos, int chunkSize, int blobSize) throws IOException {
        StreamData chunk = null;
        // Only a non-null cache key enables caching through ONS; without one, every call reads
        // directly from storage.
        if (cacheKey != null) {
            chunk = fetchFromONS(fileKey, cacheKey, dbIdent, blobId,
                    chunkStartPos, chunkSize, blobSize);
        } else {
            chunk = fetchFromDatabase(dbIdent, fileKey, blobId, chunkStartPos,
                    chunkSize, blobSize);
        }
        return chunk;

    }

    /**
     * Dummy parent object which is used as the parent in the
     * ObjectFetchingContext to activate the normal LRU behaviour of the ONS
     * for cached content data.
     */
    public static class ContentDataDummyParent implements XmlViewable, CacheSizeAware {

        @Override
        public Object acceptVisitor(Visitor visitor) {
            XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
            return viewableVisitor.visitContentDataDummyParent(this);
        }

        @Override
        public long getCacheSize(CacheEntry entry) {
            // Reports a fixed size of 10 so that the dummy parent counts for very little in the
            // cache size accounting.
            return 10;
        }

    }

    private StreamData fetchFromONS(String fileKey, String cacheKey,
                                    DBIdent dbIdent, Object blobId, int chunkStartPos, int chunkSize,
                                    int blobSize) throws IOException {
        // These parameters are what the fetching context passes on when the chunk has to be built
        // on a cache miss, so the keys must match what the building side reads.
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("dbident", dbIdent);
        parameterMap.put("blobid", blobId);
        parameterMap.put("blobsize", blobSize);
        parameterMap.put("cachekey", cacheKey);
        parameterMap.put("filekey", fileKey);

        ObjectFetchingContext fetchingContext = new ObjectFetchingContext(
                6, null);
        fetchingContext.setParameterMap(parameterMap);

        String parentKey = ObjectNamingService
                .getContentDataParentKey(cacheKey);

        ObjectNamingService ons = ObjectNamingService.getInstance();
        CacheEntry parentEntry = ons.lookupEntry(parentKey);
        if (parentEntry == null) {
            // A missing parent is bound with endless leasing and then marked invalid. Chunk
            // entries fetched under it use the regular LRU handling, and the parent itself is
            // rebuilt on a later miss.
            ons.bind(parentKey, new ContentDataDummyParent(),
                    CacheConstants.LEASINGTIME_ENDLESS);
            parentEntry = ons.lookupEntry(parentKey);
            parentEntry.setValid(false);
        }
        fetchingContext.setParent(parentEntry);

        StreamData chunk = null;
        // After a bind, the lookup on line 682 may still return null; in that case line 683 would
        // throw before this check is reached, so the fallback here covers only a null fetch path.
        if (parentEntry != null) {
            CachedBlobChunk cachedBlobChunk = (CachedBlobChunk) ons.fetch(
                    cacheKey, fetchingContext);
            // The fetched object is cast to CachedBlobChunk, so the cache key must not name an
            // entry of another type; a null fetch result would throw here.
            chunk = cachedBlobChunk.getChunk(chunkStartPos, chunkSize);
        } else {
            // no parent entry available: fetch the chunk directly
            chunk = fetchFromDatabase(dbIdent, fileKey, blobId, chunkStartPos,
                    chunkSize, blobSize);
        }
        return chunk;
    }

    /**
     * Fetches the chunk from the file system if a file key is given, otherwise
     * from the database.
     */
    private StreamData fetchFromDatabase(DBIdent dbIdent, String fileKey,
                                         Object blobId, int chunkStartPos, int chunkSize, int blobSize) {
        StreamData sd = null;
        // The file key takes precedence; the database identifier and blob id are used only when no
        // file key is given.
        if (fileKey != null) {
            sd = BlobStreamHandler.getFsChunk(fileKey, chunkStartPos, chunkSize,
                    blobSize);
        } else {
            sd = BlobStreamHandler.getChunk(dbIdent, blobId, chunkStartPos,
                    chunkSize, blobSize);
        }
        return sd;
    }

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // The singleton is set only here and cleared in destroy, so getInstance returns null
        // before init and after destroy.
        INSTANCE = this;
    }

    @Override
    public void destroy() {
        INSTANCE = null;
        super.destroy();
    }

}
