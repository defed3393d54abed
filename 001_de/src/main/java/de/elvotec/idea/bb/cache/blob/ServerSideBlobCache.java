package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.manager.BlobManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.locale.SysProp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Blob Cache for server side blob caching.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public final class ServerSideBlobCache
{

  // static vriables
  private static ServerSideBlobCache instance = new ServerSideBlobCache();

  /**
   * SYSPROP_MAXCACHESIZE  static constant identifier for sys property usage.
   * <p><br></p>
   */
  public static final String SYSPROP_MAXCACHESIZE = "reddot.idea.cache.server.maxcachesize";

  /**
   * SYSPROP_MAXCACHEDBLOB
   * <p><br></p>
   */
  public static final String SYSPROP_MAXCACHEDBLOB = "reddot.idea.cache.server.maxblobsize";

  /**
   * SYSPROP_MAXBLOBSIZE
   * <p><br></p>
   */
  public static final String SYSPROP_MAXBLOBSIZE = "reddot.idea.blob.maxblocksize";

  /**
   * DEFAULT_MAXCACHESIZE
   * <p><br></p>
   */
  public static final String DEFAULT_MAXCACHESIZE = "5000000";

  /**
   * DEFAULT_MAXCACHEDBLOB
   * <p><br></p>
   */
  public static final String DEFAULT_MAXCACHEDBLOB = "100000";

  /**
   * DEFAULT_MAXBLOBSIZE
   * <p><br></p>
   */
  public static final String DEFAULT_MAXBLOBSIZE = "65535";
  //
  // public static constants
  public static final boolean BYCACHE = false;

  /**
   * Both flags are named for their meaning only; they are not used anywhere in this class.
   */
  public static final boolean UNCACHED = true;
  //
  // private variabels

  /**
   * blobCacheSize
   * <p><br></p>
   */
  private int blobCacheSize;

  /**
   * hitSize
   * <p><br></p>
   */
  private long hitSize;

  /**
   * hitBlobs
   * <p><br></p>
   */
  private int hitBlobs;

  /**
   * missSize
   * <p><br></p>
   */
  private long missSize;

  /**
   * missBlobs
   * <p><br></p>
   */
  private int missBlobs;

  /**
   * maxCachedBlobSize the maximum size of a blob to be accepted for caching.
   * <p><br></p>
   */
  private int maxCachedBlob;

  /**
   * maxCacheSize the maximum size of the cache
   * <p><br></p>
   */
  private int maxCacheSize;

  /**
   * maxBlobBlock
   * <p><br></p>
   */
  private int maxBlobBlock;

  /**
   * uptime
   * <p><br></p>
   */
  private Date uptime;

  /**
   * blonNames a HashMap that handles cached blobs with blob names as keys.
   * <p><br></p>
   */
  private Map<String, BLOB> blobNames;

  /**
   * blobOrder a List of Blobs that handles the caching order
   * of all blobs for the cache management,
   * Last Recent Used (LRU).
   * <p><br></p>
   */
  private final List<BLOB> blobOrder = new ArrayList<BLOB>();

  //
  // constructor

  /**
   * Blob Cache to reduce BLOB delievery side effects.
   * <p><br></p>
   */
  private ServerSideBlobCache()
  {
    blobCacheSize = 0;
    hitSize = 0;
    hitBlobs = 0;
    missSize = 0;
    missBlobs = 0;

    blobNames = new HashMap<String, BLOB>();

    uptime = new Date(System.currentTimeMillis());

    // Each limit is read from system properties when the single instance is created; a value that
    // is not a number makes class initialisation fail.
    maxCachedBlob = Integer.parseInt(SysProp.getProperty(SYSPROP_MAXCACHEDBLOB, DEFAULT_MAXCACHEDBLOB));
    maxCacheSize = Integer.parseInt(SysProp.getProperty(SYSPROP_MAXCACHESIZE, DEFAULT_MAXCACHESIZE));
    maxBlobBlock = Integer.parseInt(SysProp.getProperty(SYSPROP_MAXBLOBSIZE, DEFAULT_MAXBLOBSIZE));
  }

  //
  // static methods

  /**
   * Returns the single instance of the cache.
   * @return the instance of the cache.
   */
  public static ServerSideBlobCache getInstance()
  {
    return instance;
  }

  //
  // public methods

  /**
   * Returns the blob which is identified by the given name.
   * The blob is always read from the database; if a cached copy
   * with the same creation date exists, that copy is returned.
   * The caching sequence is based on Last-Recently-Used (LRU)
   *
   * @param aName the primary key of the Blob (as String) to be loaded.
   * @param dbIdent the database to read the blob from.
   * @param parentHandler the transaction handler to be used.
   * @param locale the locale to be used.
   * @return the found blob.
   * @throws Exception if any problem occurs with loading or caching the wanted blob.
   */
  public BLOB getBlob(String aName, DBIdent dbIdent, TransactionHandler parentHandler, Locale locale)
          throws Exception
  {
    // enter the synchronized section to be exclusive for other threads
    BlobManager blobManager;
    // The instance lock serialises the database read and all cache updates; blobOrder is locked in
    // addition inside the helper methods.
    synchronized (this)
    {
      blobManager = ManagerService.getBlobManager();
      // create the remote payload object
      BLOB blobOutOfDB = blobManager.getBlob(dbIdent, parentHandler, aName);

      // no matter if cached or not, to keep cache consistent the name has to be read back from the container
      aName = blobOutOfDB.getName();

      // check if the cache is allowed for the given blob
      // but ensure to grow the cache-statistic counters in order to see the problems of missing blobs
      if (BAO.BLOB().getSize(blobOutOfDB) > maxCachedBlob)
      {
        // A blob too large to cache still counts as a miss, so the statistics show requests that
        // could not be cached.
        missSize += BAO.BLOB().getSize(blobOutOfDB);
        missBlobs++;
        return blobOutOfDB;
      }

      // search the Blob within the Cache
      BLOB cachedBlob = getCachedBlob(aName, locale);
      // if not already in the table of preserved Blobs, the connecte database holds the wanted one
      if (cachedBlob != null)
      {
        // check creation times to re-load and limit the amount of database hits
        if (BAO.BLOB().getCreation(blobOutOfDB).equals(BAO.BLOB().getCreation(cachedBlob)))
        {
          // top the element within the cache to be the last being touched,
          // all items below may dissappear when cache is full
          topCacheEntry(cachedBlob);
          // A hit needs the same creation time; the size counted comes from the fresh database
          // copy.
          hitSize += BAO.BLOB().getSize(blobOutOfDB);
          hitBlobs++;
          return cachedBlob;
        }
        else
        // remove the outdated item from the cache
        {
          // A cached copy with a different creation time is outdated; it is removed before the new
          // copy is added, so the name is never in the cache twice.
          removeCacheEntry(cachedBlob);
        }
      }

      // it seems to be a new blob or an updated one
      // replicate the blob out of the database to ensure the amount of replicated objects
      // to allow unlocking the database connection
      BLOB newBlob = DBReplicationVisitor.defaultReplicate(blobOutOfDB);

      // shrink cache, if needed, prior to insert the blob
      int cacheSizeToShrink = maxCacheSize - BAO.BLOB().getSize(newBlob);
      // shrink the cache by removing the oldest elements
      while (blobCacheSize > cacheSizeToShrink)
        removeOldestCacheEntry();

      // add to the cache
      addCacheEntry(newBlob);

      // done
      return newBlob;
    }
  }

  //
  // internal methods

  /**
   * Adds a Blob into the cache.
   * @param aBlob the BLOB to be added to the cache.
   * @throws Exception if any problems during adding occured.
   */
  private void addCacheEntry(BLOB aBlob) throws Exception
  {
    // access blob data to be able to count the input
    int aBlobSize = BAO.BLOB().getSize(aBlob);
    // exclude other threads from accessing synchronized blobcache items
    synchronized (blobOrder)
    {
      // add blob to the end of the recently used list
      blobNames.put(aBlob.getName(), aBlob);
      // Appended at the end, which is the most recently used position.
      blobOrder.add(aBlob);
      // add the size of the given blob to the overall data amount within the cache
      blobCacheSize += aBlobSize;
    }
    // add the size of the given blob to the overall missed amount
    missSize += aBlobSize;
    // Every added blob counts as a miss, because it had to be loaded from the database.
    missBlobs++;

    // if current the size exceeds the maximum, cut off the first entry
    // of the recently used queue
    // checked outside
  }

  /**
   * Marks a given cache entry to be the last recent used one
   * with no warranty.
   * @param aBlob the BLOB that should be moved to the top.
   */
  private void topCacheEntry(BLOB aBlob)
  {
    // exclude other threads from accessing synchronized blobcache items
    synchronized (blobOrder)
    {
      // rebuild the LRU queue, based on listline of ArrayList, like an array
      blobOrder.remove(aBlob);
      // Remove and add moves the blob to the end, which is the most recently used position; both
      // take linear time in the list size.
      blobOrder.add(aBlob);
    }
  }

  /**
   * Removes the oldest BLOB out of the cache.
   * @throws Exception if any error occurs during removing cache entries.
   */
  private void removeOldestCacheEntry() throws Exception
  {
    // exclude other threads from accessing synchronized blobcache items
    synchronized (blobOrder)
    {
      // remove the first (least recently used element) off the list
      BLOB aBlob = blobOrder.get(0);
      // Index 0 is the least recently used blob; an empty list throws IndexOutOfBoundsException.
      blobOrder.remove(0);
      blobNames.remove(aBlob.getName());
      // minimize cache size
      blobCacheSize -= BAO.BLOB().getSize(aBlob);
    }
  }

  /**
   * Removes a given cache entry from the cache.
   * @param aBlob the BLOB that should be removed.
   * @throws Exception if any error occurs during removing cache entries.
   */
  private void removeCacheEntry(BLOB aBlob) throws Exception
  {
    // exclude other threads from accessing synchronized blobcache items
    synchronized (blobOrder)
    {
      // rebuild the LRU queue,
      blobOrder.remove(aBlob);
      // Removes by name, so a different cached blob stored under the same name would be removed
      // too.
      blobNames.remove(aBlob.getName());
      // minimize cache size
      blobCacheSize -= BAO.BLOB().getSize(aBlob);
    }
  }

  /**
   * Sets the maximum size that one block of a blob that is
   * delivered to the client has.
   *
   * @param aMaxBlobBlock the maximum size of the blob block size.
   */
  public void setMaxBlobBlock(int aMaxBlobBlock)
  {
    maxBlobBlock = aMaxBlobBlock;
  }

  /**
   * Returns the maximum blob block size.
   * @return The maximum blob block size.
   */
  public int getMaxBlobBlock()
  {
    return maxBlobBlock;
  }

  /**
   * Sets the maximum size of the cache.
   * The cache size is computed from the sizes of the
   * cached blobs.
   *
   * @param aMaxCacheSize the maximum size of the cache.
   */
  public void setMaxCacheSize(int aMaxCacheSize)
  {
    // A lower maximum takes effect only when the next blob is added, because the cache is shrunk
    // only in getBlob.
    maxCacheSize = aMaxCacheSize;
  }

  /**
   * Returns the maximum size the cache can store data.
   * @return the maximum size of the cache.
   */
  public int getMaxCacheSize()
  {
    return maxCacheSize;
  }

  /**
   * Sets the maximum size of a blob to be accepted for
   * caching.
   *
   * @param aMaxCachedBlob the maximum size of the blob.
   */
  public void setMaxCachedBlob(int aMaxCachedBlob)
  {
    maxCachedBlob = aMaxCachedBlob;
  }

  /**
   * Returns the maximum size of a blob to be accepted for
   * caching.
   * @return the maximum size of a blob.
   */
  public int getMaxCachedBlob()
  {
    return maxCachedBlob;
  }

  /**
   * How many bytes are cached
   * @return the amount of bytes buffered.
   */
  public int getCacheSize()
  {
    return blobCacheSize;
  }

  /**
   * Returns the date when the cache was created.
   * @return thse uptime. The creation date of the cache.
   */
  public Date getUptime()
  {
    return uptime;
  }

  /**
   * Show how many bytes are delivered out of the cache.
   * @return the bytes delivered.
   */
  public long getHitSize()
  {
    return hitSize;
  }

  /**
   * Show how many blobs were delivered out of the cache.
   * @return the blobs delivered.
   */
  public int getHitBlobs()
  {
    return hitBlobs;
  }

  /**
   * How many bytes are not within the cache.
   * @return the bytes not cached yet.
   */
  public long getMissSize()
  {
    return missSize;
  }

  /**
   * How many blobs are not within the cache.
   * @return the bloab not cached yet.
   */
  public int getMissBlobs()
  {
    return missBlobs;
  }

  /**
   * Resetts the statistical data.
   */
  public void resetStatistic()
  {
    hitSize = 0;
    hitBlobs = 0;
    missSize = 0;
    missBlobs = 0;

    // Resetting the statistics also resets the uptime, so the figures always cover the period
    // since that reset.
    uptime = new Date(System.currentTimeMillis());
  }

  /**
   * Return informations about the cache as a object that could be transfered to a viewer - a client.
   * @return the statistic informations about the cache.
   */
  public BlobCacheInfo getStatistic()
  {
    return new BlobCacheInfo(this);
  }

  /**
   * Return all blobs that are buffered by the cache.
   * @return the cached blobs.
   */
  public synchronized BLOB[] getCachedBlobs()
  {
    synchronized (blobOrder)
    {
      // Returns a copy in LRU order, least recently used first.
      BLOB[] bi = blobOrder.toArray(new BLOB[blobOrder.size()]);
      return bi;
    }
  }

  /**
   * Search for a blob within the cache.
   * @param aName the blob name
   * @param locale the locale to be used.
   * @return the blob, if it's stored within the cache.
   */
  public BLOB getCachedBlob(String aName, Locale locale)
  {
    // Reads the map without a lock, so it depends on being called under the instance lock, as in
    // getBlob.
    return blobNames.get(aName);
  }
}
