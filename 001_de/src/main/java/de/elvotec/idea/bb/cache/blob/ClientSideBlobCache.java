package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.blob.BlobChunkRequestParam;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * This class caches BLOBS. This means that only the first request really gets
 * the BLOB from database. All following requests for the same blob get the data
 * out of the cache. The class is implemented as Singleton, so there is one
 * cache for the complete installation.
 */
@RevisionInfo(revision = "$Revision: 1.38 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ClientSideBlobCache {

    private static Logger blobLogger = LoggerFactory.getLogger(BasicLoggerConstants.BLOB_CACHE);

    /**
     * Property to set the maximum data amount to keep in memory. Only
     * blobs which are smaller then maxCachedBlob can be hold in memory
     *
     * @see #SYSPROP_MAXCACHEDBLOB
     */
    public static final String SYSPROP_MAXCACHESIZE = "reddot.idea.cache.client.maxcachesize";
    /**
     * Property to set the maximum Blob which should be kept in memory
     *
     * @see #SYSPROP_MAXCACHESIZE
     */
    public static final String SYSPROP_MAXCACHEDBLOB = "reddot.idea.cache.client.maxblobsize";
    /**
     * The maximum block size to read out the blob.
     */
    public static final String SYSPROP_MAXBLOBSIZE = "reddot.idea.blob.maxblocksize";
    /**
     * Default maximum cache size
     */
    public static final String DEFAULT_MAXCACHESIZE = "5000000";
    /**
     * Default maximum size of a single cached Blob
     */
    public static final String DEFAULT_MAXCACHEDBLOB = "100000";
    /**
     * Default maximum read block size
     */
    public static final String DEFAULT_MAXBLOBSIZE = "65535";
    public static final boolean BYCACHE = false;
    public static final boolean UNCACHED = true;
    private static ClientSideBlobCache INSTANCE = new ClientSideBlobCache();
    private int blobCacheSize;
    private long hitSize;
    private int hitBlobs;
    private long missSize;
    private int missBlobs;
    private int maxCachedBlob;
    private int maxCacheSize;
    private int maxBlobBlock;
    private Date uptime;
    private Map<String, BLOB> blobNames;
    private final List<BLOB> blobOrder = new Vector<BLOB>();

    public static void config(final ServiceConfigContext context) {
        INSTANCE.maxCachedBlob = Integer.parseInt(
        context.getProperty(SYSPROP_MAXCACHEDBLOB, ClientSideBlobCache.DEFAULT_MAXCACHEDBLOB));
        INSTANCE.maxCacheSize = Integer.parseInt(
        context.getProperty(SYSPROP_MAXCACHESIZE, ClientSideBlobCache.DEFAULT_MAXCACHESIZE));
        INSTANCE.maxBlobBlock = Integer.parseInt(
        context.getProperty(SYSPROP_MAXBLOBSIZE, ClientSideBlobCache.DEFAULT_MAXBLOBSIZE));
    }

    private ClientSideBlobCache() {
        super();
        blobCacheSize = 0;
        hitSize = 0;
        hitBlobs = 0;
        missSize = 0;
        missBlobs = 0;
        blobNames = new Hashtable<String, BLOB>();
        uptime = new Date(System.currentTimeMillis());
    }

    /**
     * Set the maximum block to read at once
     *
     * @param aMaxBlobBlock : int the maximum block size to read at once
     */
    public void setMaxBlobBlock(int aMaxBlobBlock) {
        maxBlobBlock = aMaxBlobBlock;
    }

    /**
     * Get the maximum Blob block
     *
     * @return the maximum Blob block
     */
    public int getMaxBlobBlock() {
        return (maxBlobBlock);
    }

    /**
     * Set the maximum Cache size
     *
     * @param aMaxCacheSize : int the maximum cache size
     */
    public void setMaxCacheSize(int aMaxCacheSize) {
        maxCacheSize = aMaxCacheSize;
    }

    /**
     * Get the maximum cache size
     *
     * @return the maximum cache size
     */
    public int getMaxCacheSize() {
        return (maxCacheSize);
    }

    /**
     * Set the maximum Blob to cache in memory
     *
     * @param aMaxCachedBlob : int the maximum Blob size to cache in memory
     */
    public void setMaxCachedBlob(int aMaxCachedBlob) {
        maxCachedBlob = aMaxCachedBlob;
    }

    /**
     * Get the maximum Blob size to cache in memory
     *
     * @return the maximum Blob size to cache in memory
     */
    public int getMaxCachedBlob() {
        return (maxCachedBlob);
    }

    /**
     * Get the currently used cache size
     *
     * @return the currently used cache size
     */
    public int getCacheSize() {
        return (blobCacheSize);
    }

    /**
     * Get the time since the BLOB-Cache is existing
     *
     * @return the time since the BLOB-Cache is existing
     */
    public Date getUptime() {
        return (uptime);
    }

    /**
     * Get the size of all BLOBs which where delivered by the cache
     *
     * @return the size of all BLOBs which where delivered by the cache
     */
    public long getHitSize() {
        return (hitSize);
    }

    /**
     * Get the number of blobs which where delivered from the cache
     *
     * @return the number of blobs which where delivered from the cache
     */
    public int getHitBlobs() {
        return (hitBlobs);
    }

    /**
     * Get the size of all BLOBs which where delivered uncached from the database
     *
     * @return the size of all BLOBs which where delivered uncached from the
     *         database
     */
    public long getMissSize() {
        return (missSize);
    }

    /**
     * Get the number of blobs which where delivered uncached from the database
     *
     * @return the number of blobs which where delivered uncached from the
     *         database
     */
    public int getMissBlobs() {
        return (missBlobs);
    }

    /**
     * Get an instance of the cache.
     *
     * @return the instance of the cache.
     */
    public static ClientSideBlobCache getInstance() {
        return (INSTANCE);
    }

    /**
     * The main entry for BLOB-Requests. Resolves the BLOB by name and streams
     * it to the client.
     *
     * @param aOutStream the stream to write the BLOB to the client
     * @param aName      the name of the BLOB
     * @param aSession   the session used to resolve the BLOB
     */
    public void streamBlob(OutputStream aOutStream, String aName, Session aSession) throws Exception {
        BLOB blob = getFlatBlob(aName, aSession);
        streamBlob(aOutStream, blob, aSession);
    }

    /**
     * Streams one BLOB, caching it when its size is at most maxCachedBlob. A cached copy counts as
     * current only while its creation date equals that of the flat blob passed in; otherwise it is
     * evicted and re-read.
     */
    public void streamBlob(OutputStream aOutStream, BLOB blob, Session aSession) throws Exception {
        String aName = blob.getName();
        blobLogger.debug("ClientSideblobCache.streamBlob - name: {}", new Object[]{aName});

        // Test if uncachable for size
        if (BAO.BLOB().getSize(blob) > maxCachedBlob) {
            this.stream(aOutStream, UNCACHED, blob, aSession);
        } else {
            BLOB cachedBlob; // variable for caching the current BLOB-object so
            // that we don't need all the time the hashtable
            if (blobNames.containsKey(aName)) { // maybe in cache 
                cachedBlob = blobNames.get(aName);
                // The name alone does not identify a version, so the creation dates are compared
                // to tell a stale entry from a current one.
                if (BAO.BLOB().getCreation(blob).equals(BAO.BLOB().getCreation(cachedBlob))) { // have the correct blob
                    boolean error = false;
                    try {
                        blobLogger.debug("ClientSideblobCache.streamBlob - freshFromCache", new Object[0]);
                        // On a hit the data comes from the entry stored under the blob's name, not
                        // from the flat blob passed in.
                        stream(aOutStream, BYCACHE, blob, aSession); // take from cache
                    } catch (DatabaseException ex) {
                        error = true;
                        // Evicting the entry that failed makes the next request read it from the
                        // database again instead of failing the same way.
                        removeCacheEntry(aSession, cachedBlob);
                        blobLogger.info("ClientSideBlobCache.streamBlob: error while streaming blob:{}", ex, new Object[]{blob.getName()});
                    } catch (Exception ex) {
                        error = true;
                        removeCacheEntry(aSession, cachedBlob);
                        blobLogger.info("ClientSideBlobCache.streamBlob: error while streaming blob:{}", ex, new Object[]{blob.getName()});
                    }
                    // Whatever was already written is flushed so the client receives it; the
                    // exception is logged and not rethrown.
                    if (error) {
                        try {
                            aOutStream.flush();
                        } catch (Exception ex) {
                            blobLogger.info("ClientSideBlobCache.streamBlob: error while streaming blob:{}", ex, new Object[]{blob.getName()});
                        }
                    }
                    // stream() in BYCACHE mode has already counted this hit, so each cache hit
                    // raises hitBlobs by two and hitSize by twice the blob size.
                    hitBlobs++;
                    hitSize += BAO.BLOB().getSize(blob);
                    topCacheEntry(cachedBlob);
                    return;
                }
                // stale BLOB, remove it
                removeCacheEntry(aSession, cachedBlob);
            }
            BLOB newBlob = getBlobAndStream(aOutStream, blob, aSession);
            // The limit the cache must shrink below so the new blob fits. Example: maxCacheSize
            // 5000000 and a blob of 100000 give 4900000, and the oldest entries go until
            // blobCacheSize is at most that. A blob larger than maxCacheSize gives a negative
            // value, which is set to 0 and empties the cache.
            int cacheSizeToShrink = maxCacheSize - BAO.BLOB().getSize(newBlob);
            if (cacheSizeToShrink < 0) {
                cacheSizeToShrink = 0;
            }
            // When the loop runs, blobCacheSize is above zero, so blobOrder still has entries to
            // remove.
            while (blobCacheSize > cacheSizeToShrink) {
                removeOldestCacheEntry(aSession);
            }
            // The blob has already been streamed to the client at this point, so even if adding
            // the entry fails, the response is not affected.
            addCacheEntry(aSession, newBlob);
        }
    }

    /**
     * Really stream the BLOB. This function conditionally switches from the
     * cached version to the really streamed version.
     *
     * @param aOutStream the stream to write the data to
     * @param aMode      a flag if the cache mustn't be used (e.g. file to large)
     * @param blob       the blob to stream
     * @param aSession   the current session
     */
    public void stream(OutputStream aOutStream, boolean aMode, BLOB blob, Session aSession) throws Exception {

        int aBlobSize = BAO.BLOB().getSize(blob);
        String aBlobName = blob.getName();

        blobLogger.debug("ClientSideblobCache.stream - size: {} - name: {} - mode: {}", new Object[]{aBlobSize, aBlobName, aMode});

        // Note the inverted meaning: UNCACHED is true and BYCACHE is false.
        if (aMode == UNCACHED) { // Stream a not cached Blob
            missSize += aBlobSize;
            missBlobs++;
            // Both branches perform the same pump; the choice only changes which debug message is
            // logged.
            if (BAO.BLOB().getSize(blob) > maxBlobBlock) {
                streamByChunks(aOutStream, blob, aSession);
            } else {
                streamOnBlock(aOutStream, blob, aSession);
            }

        } else { // Stream Blob from Cache
            hitSize += aBlobSize;
            hitBlobs++;
            BLOB cachedBlob = null;
            try {
                cachedBlob = blobNames.get(aBlobName);
                blobLogger.debug("ClientSideblobCache.stream - URL.pumpData from Cache", new Object[0]);
                // If the entry was evicted between lookup and streaming, cachedBlob is null. Only
                // an IOException is caught here; any other exception goes up to the caller, which
                // evicts the entry there.
                URL.pumpData(BlobStreamHandler.getStream((StandardContent) null, cachedBlob), aOutStream);
                aOutStream.flush();
            } catch (IOException ex) {
                if (cachedBlob != null) {
                    removeCacheEntry(aSession, cachedBlob);
                }
                // An IOException here is logged and not rethrown, so the caller treats the request
                // as a successful hit.
                blobLogger.error("ClientSideblobCache.stream IOException", ex, new Object[0]);
            }
        }
    }

    private BLOB getBlobFromDB(BLOB blob, Session aSession) throws Exception {
        // The replicated copy does not carry the creation date; callers copy it over from the flat
        // blob, because cache freshness checks rely on it.
        BLOB newBlob = (BLOB) DBReplicationVisitor.defaultReplicate(blob);
        return newBlob;
    }

    /**
     * Get the given BLOB, from the cache if possible
     *
     * @param blob     the flat blob
     * @param aSession the current session
     */
    public BLOB getBlob(BLOB blob, Session aSession) throws Exception {
        if (BAO.BLOB().getSize(blob) > maxCachedBlob) { // No caching
            return getBlobFromDB(blob, aSession);
        }
        String aBlobName = blob.getName();
        BLOB cachedBlob; // variable for caching the current BLOB-object so that we dont need all the time the hashtable
        if (blobNames.containsKey(aBlobName)) { // maybe in cache
            cachedBlob = blobNames.get(aBlobName);
            if (BAO.BLOB().getCreation(blob).equals(BAO.BLOB().getCreation(cachedBlob))) { // have the correct blob
                topCacheEntry(cachedBlob);
                return (cachedBlob);
            }
            // stale BLOB, remove it
            removeCacheEntry(aSession, cachedBlob);
        }
        BLOB newBlob = getBlobFromDB(blob, aSession);
        // The creation date must be copied before the entry is stored, otherwise the next lookup
        // would compare against a missing or different date and treat the entry as stale.
        BAO.BLOB().setCreation(newBlob, BAO.BLOB().getCreation(blob));
        int cacheSizeToShrink = maxCacheSize - BAO.BLOB().getSize(newBlob);
        if (cacheSizeToShrink < 0) {
            cacheSizeToShrink = 0;
        }
        while (blobCacheSize > cacheSizeToShrink) {
            removeOldestCacheEntry(aSession);
        }
        addCacheEntry(aSession, newBlob);
        return (newBlob);
    }

    /**
     * Get the named BLOB
     *
     * @param aBlobName the name of the blob
     * @param aSession  the session used to resolve the BLOB
     */
    public BLOB getBlob(String aBlobName, Session aSession) throws Exception {
        return getBlob(getFlatBlob(aBlobName, aSession), aSession);
    }

    private BLOB getBlobAndStream(OutputStream aOutStream, BLOB blob, Session aSession) throws Exception {
        blobLogger.debug("ClientSideblobCache.getBlobAndStream", new Object[0]);
        BLOB newBlob = (BLOB) DBReplicationVisitor.defaultReplicate(blob);
        ((DAOBase) newBlob).setDatabaseId(blob.getDatabaseId());
        URL.pumpData(BlobStreamHandler.getStream((StandardContent) null, newBlob), aOutStream);
        aOutStream.flush();
        BAO.BLOB().setCreation(newBlob, BAO.BLOB().getCreation(blob));
        return (newBlob);
    }

    public BLOB getFlatBlob(String aName, Session aSession) throws Exception {

        blobLogger.debug("ClientSideblobCache - getFlatblob name {} sid {}", new Object[]{aName, aSession});
        // Resolves the blob's metadata only; the content is not fetched here.
        IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IBLOB, "ResolveBlob", new BlobChunkRequestParam(aName, 0));
        IoletResponseImpl response = aSession.handleRequestUnsynchronized(request);
        if (response.isMessage()) {
            blobLogger.debug("ClientSideblobCache - getFlatblob cant get the flat blob - name {}, try get pixel image", new Object[]{aName});
            // If the name cannot be resolved, the blob named "image.pixel" is served in its place.
            // The exception is thrown only when that lookup fails as well.
            request = new IoletRequestImpl(IoletCache.IoletAlias.IBLOB, "ResolveBlob", new BlobChunkRequestParam("image.pixel", 0));
            response = aSession.handleRequestUnsynchronized(request);
            if (response.isMessage()) {
                throw new BlobCacheException("BCE0001W", "Can't get flat BLOB named '" + aName + "'. Nested Message is: " + ((Message) response.getValue()).getText());
            }
        }
        BLOB blob = (BLOB) response.getValue();
        return (blob);
    }

    private void streamByChunks(OutputStream aOutStream, BLOB blob, Session aSession) throws Exception {

        blobLogger.debug("ClientSideblobCache.streamByChunks", new Object[0]);
        URL.pumpData(BlobStreamHandler.getStream((StandardContent) null, blob), aOutStream);
        aOutStream.flush();
    }

    private void streamOnBlock(OutputStream aOutStream, BLOB blob, Session aSession) throws Exception {

        blobLogger.debug("ClientSideblobCache.streamOnBlock", new Object[0]);
        URL.pumpData(BlobStreamHandler.getStream((StandardContent) null, blob), aOutStream);
        aOutStream.flush();
    }

    /**
     * Moves the entry to the end of blobOrder, so blobOrder runs from least to most recently used
     * and eviction takes index 0.
     */
    private void topCacheEntry(BLOB aBlob) {
        synchronized (blobOrder) {
            blobOrder.remove(aBlob);
            blobOrder.add(aBlob);
        }
    }

    private void addCacheEntry(Session aSession, BLOB aBlob) throws Exception {
        int aBlobSize = BAO.BLOB().getSize(aBlob);
        String cacheName = aBlob.getName();
        synchronized (blobOrder) {
            // blobNames, blobOrder and blobCacheSize are updated together under the blobOrder
            // lock, so the three stay consistent. The hit and miss counters are changed outside
            // the lock.
            BLOB oldBlob = blobNames.put(cacheName, aBlob);
            if (oldBlob != null) {
                blobOrder.remove(oldBlob);
                blobCacheSize -= BAO.BLOB().getSize(oldBlob);
            }
            blobOrder.add(aBlob);
            blobCacheSize += aBlobSize;
        }
        // A cache fill counts as a miss here, while stream() counts a miss only in UNCACHED mode.
        missSize += aBlobSize;
        missBlobs++;
    }

    private void removeOldestCacheEntry(Session aSession) throws Exception {
        // Index 0 is read under the lock, so the element picked is the one removed below.
        synchronized (blobOrder) {
            if (blobOrder.isEmpty()) {
                return;
            }
            BLOB aBlob = blobOrder.get(0);
            blobNames.remove(aBlob.getName());
            blobOrder.remove(0);
            blobCacheSize -= BAO.BLOB().getSize(aBlob);
        }
    }

    /**
     * Removal by name and locale, for callers outside the cache. Errors are logged, never thrown.
     */
    public void removeCacheEntry(String aName, Locale locale) {
        try {
            BLOB blob = getCachedBlob(aName, locale);
            if (blob != null) {
                removeCacheEntry(null, blob);
            }
        } catch (Exception ex) {
            blobLogger.log("", ex, new Object[0]);
        }
    }

    private void removeCacheEntry(Session aSession, BLOB aBlob) throws Exception {
        blobLogger.debug("ClientSideblobCache.removeCacheEntry", new Object[0]);
        synchronized (blobOrder) {
            blobNames.remove(aBlob.getName());
            blobOrder.remove(aBlob);
            blobCacheSize -= BAO.BLOB().getSize(aBlob);
        }
    }

    public void resetStatistic() {
        hitSize = 0;
        hitBlobs = 0;
        missSize = 0;
        missBlobs = 0;
        uptime = new Date(System.currentTimeMillis());
    }

    public BlobCacheInfo getStatistic() {
        return (new BlobCacheInfo(this));
    }

    public BLOB[] getCachedBlobs() {
        BLOB[] blobs = null;
        synchronized (blobOrder) {
            blobs = blobOrder.toArray(new BLOB[blobOrder.size()]);
        }
        return (blobs);
    }

    public boolean containsKey(String aName, final Locale locale) {
        return getCachedBlob(aName, locale) != null;
    }

    public BLOB getCachedBlob(String aName, final Locale locale) {
        BLOB blobToReturn = null;
        // A null locale is treated as English. For English the plain name is the key; for other
        // locales, the plain entry is used only when its locale policy is "any", and otherwise the
        // key is the name followed by "_" and the locale string.
        String localeString = locale != null ? "_" + LocaleUtils.toString(locale) : "_en";

        if (!localeString.equals("_en")) {
            blobToReturn = blobNames.get(aName);
            if (blobToReturn != null && "any".equals(blobToReturn.getLocalePolicy())) {
                return blobToReturn;
            } else {
                return blobNames.get(aName + localeString);
            }
        } else {
            return blobNames.get(aName);
        }

    }
}
