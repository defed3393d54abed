/*
 * Serves one chunk of a blob's bytes, either through the object naming service cache or straight
 * from storage. getChunk picks the path by whether a cache key is given. The cached path packs
 * every identifying value into a parameter map on a fetching context and makes sure a parent cache
 * entry exists for the key. It then asks the naming service for a CachedBlobChunk and cuts the
 * requested range from it. The uncached path reads from a file when a file key is present,
 * otherwise from the database by blob id.
 */
package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.CacheSizeAware;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.util.discovery.DefaultService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ChunkedBlobStreamControllerImpl extends DefaultService implements ChunkedBlobStreamController {

    @Override
    public StreamData getChunk(DBIdent dbIdent, String fileKey, String cacheKey, Object blobId, int chunkStartPos, int chunkSize, int blobSize) throws IOException {
        StreamData chunk;
        // A non-null cacheKey always routes through the cache; fileKey and blobId still travel
        // along in the parameter map so the cache fetch can read them.
        if (cacheKey != null) {
            chunk = fetchFromONS(fileKey, cacheKey, dbIdent, blobId, chunkStartPos, chunkSize, blobSize);
        } else {
            chunk = fetchFromDatabase(dbIdent, fileKey, blobId, chunkStartPos, chunkSize, blobSize);
        }
        return chunk;
    }

    /**
     * Placeholder value bound under the content-data parent key so a chunk entry has a parent
     * entry to attach to; it only offers visitor dispatch and a fixed cache size.
     */
    public static class ContentDataDummyParent implements XmlViewable, CacheSizeAware {

        @Override
        public <T> T acceptVisitor(Visitor visitor) {
            // The cast assumes the visitor is an XmlViewableVisitor; any other Visitor type fails
            // with ClassCastException.
            XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
            return (T) viewableVisitor.visitContentDataDummyParent(this);
        }

        @Override
        public long getCacheSize(CacheEntry<?> entry) {
            return 10;
        }
    }

    private StreamData fetchFromONS(String fileKey, String cacheKey, DBIdent dbIdent, Object blobId, int chunkStartPos, int chunkSize, int blobSize) throws IOException {
        // These parameters give the naming service everything it needs to produce the chunk object
        // when nothing is cached under cacheKey.
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("dbident", dbIdent);
        parameterMap.put("blobid", blobId);
        parameterMap.put("blobsize", blobSize);
        parameterMap.put("cachekey", cacheKey);
        parameterMap.put("filekey", fileKey);

        ObjectFetchingContextImpl fetchingContext = new ObjectFetchingContextImpl(6, null);
        fetchingContext.setParameterMap(parameterMap);

        // get content data object in cache
        String parentKey = ObjectNamingKeyUtils.getContentDataParentKey(cacheKey);
        ObjectNamingService ons = ObjectNamingService.getInstance();


        // When no parent entry exists, a dummy is bound and looked up again so that parentEntry is
        // the entry object the service holds, which is then marked invalid.
        CacheEntry<?> parentEntry = ons.lookupEntry(parentKey);
        if (parentEntry == null) {
            ons.bind(parentKey, new ContentDataDummyParent(), -1);
            parentEntry = ons.lookupEntry(parentKey);
            parentEntry.setValid(false);
        }

        fetchingContext.setParent(parentEntry);

        // The fetched value must be a CachedBlobChunk, otherwise a ClassCastException is thrown;
        // the chunk is then cut from it by start position and size.
        CachedBlobChunk cachedBlobChunk = (CachedBlobChunk) ons.fetch(cacheKey, fetchingContext);
        StreamData chunk = cachedBlobChunk.getChunk(chunkStartPos, chunkSize);
        return chunk;
    }

    private StreamData fetchFromDatabase(DBIdent dbIdent, String fileKey, Object blobId, int chunkStartPos, int chunkSize, int blobSize) {
        StreamData sd;
        // A non-null fileKey wins over blobId, and dbIdent is only used on the database path.
        if (fileKey != null) {
            sd = BlobStreamHandler.getFsChunk(fileKey, chunkStartPos, chunkSize, blobSize);
        } else {
            sd = BlobStreamHandler.getChunk(dbIdent, blobId, chunkStartPos, chunkSize, blobSize);
        }
        return sd;
    }
}
