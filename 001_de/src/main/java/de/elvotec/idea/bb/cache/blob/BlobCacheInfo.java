package de.elvotec.idea.bb.cache.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.blob.BLOB;

import java.io.Serializable;
import java.util.Date;

/**
 * Container of all cache relevant datas.
 */
@RevisionInfo(
    revision = "$Revision: 63329 $",
    name = "$Name: 16.0.0.687_201612052302 $"
  )
public class BlobCacheInfo
  implements Serializable
{
  /**
   * Built once from the cache and then never updated, so all values show the state at construction
   * time.
   */
  private static final long serialVersionUID = 7375126743898299391L;
  //
  // variables
  //
  private int blobCacheSize;

  private long hitSize;

  private int hitBlobs;

  private long missSize;

  private int missBlobs;

  private int maxCachedBlob;

  private int maxCacheSize;

  private int maxBlobBlock;

  private Date uptime;

  private BLOB[] cachedObjects;

  //
  // Constructor
  //

  /**
   * Creates a container of all cache relevant datas.
   * @param ssbc the source blob cache
   */
  public BlobCacheInfo(ServerSideBlobCache ssbc)
  {
    // Each getter on the cache is called separately without a lock, so the values may come from
    // slightly different moments.
    blobCacheSize = ssbc.getCacheSize();
    hitSize = ssbc.getHitSize();
    hitBlobs = ssbc.getHitBlobs();
    missSize = ssbc.getMissSize();
    missBlobs = ssbc.getMissBlobs();
    maxCachedBlob = ssbc.getMaxCachedBlob();
    maxCacheSize = ssbc.getMaxCacheSize();
    maxBlobBlock = ssbc.getMaxBlobBlock();
    uptime = ssbc.getUptime();
    // Taken under the cache's own lock and held in LRU order, least recently used first.
    cachedObjects = ssbc.getCachedBlobs();
  }

  //
  // Public methods
  //

  /**
   * Returns a human readable represetation of informations.
   */
  @Override
  public String toString()
  {
    // Prints the figures in the order cache size, hit bytes, hit blobs, miss bytes, miss blobs,
    // blob limit, cache limit, block size, uptime; the cached blobs are left out.
    StringBuilder buffer = new StringBuilder();
    buffer.append('{');
    buffer.append(getCacheSize());
    buffer.append(" / ");
    buffer.append(getHitSize());
    buffer.append(" / ");
    buffer.append(getHitBlobs());
    buffer.append(" / ");
    buffer.append(getMissSize());
    buffer.append(" / ");
    buffer.append(getMissBlobs());
    buffer.append(" / ");
    buffer.append(getMaxCachedBlob());
    buffer.append(" / ");
    buffer.append(getMaxCacheSize());
    buffer.append(" / ");
    buffer.append(getMaxBlobBlock());
    buffer.append(" / ");
    buffer.append(getUptime());
    buffer.append('}');
    return buffer.toString();
  }

  /**
   *@return Returns the cachedObjects.
   */
  public final BLOB[] getCachedBlobs()
  {
    // Returns the array itself, so changes made by the caller show up in this object.
    return cachedObjects;
  }

  /**
   * Returns the maximum blob block size.
   * @return The maximum blob block size.
   */
  public final int getMaxBlobBlock()
  {
    return maxBlobBlock;
  }

  /**
   * Returns the maximum size of a blob to be accepted for
   * caching.
   * @return the maximum size of a blob.
   */
  public final int getMaxCachedBlob()
  {
    return maxCachedBlob;
  }

  /**
   * How many bytes are cached
   * @return the amount of bytes buffered.
   */
  public final int getCacheSize()
  {
    return blobCacheSize;
  }

  /**
   * Returns the maximum size the cache can store data.
   * @return the maximum size of the cache.
   */
  public final int getMaxCacheSize()
  {
    return maxCacheSize;
  }

  /**
   * Returns the date when the cache was created.
   * @return thse uptime. The creation date of the cache.
   */
  public final Date getUptime()
  {
    return uptime;
  }

  /**
   * Show how many bytes are delivered out of the cache.
   * @return the bytes delivered.
   */
  public final long getHitSize()
  {
    return hitSize;
  }

  /**
   * Show how many blobs were delivered out of the cache.
   * @return the blobs delivered.
   */
  public final int getHitBlobs()
  {
    return hitBlobs;
  }

  /**
   * How many bytes are not within the cache.
   * @return the bytes not cached yet.
   */
  public final long getMissSize()
  {
    return missSize;
  }

  /**
   * How many blobs are not within the cache.
   * @return the bloab not cached yet.
   */
  public final int getMissBlobs()
  {
    return missBlobs;
  }
}
