package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheEntry;

/**
 * An object, that can evaluate its cache size.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public interface CacheSizeAware {

  /**
   * Returns an approximate size of the memory needed to hold the
   * object into the cache. This value should be used to evenly distribute
   * memory on the (object asset net segments) to avoid situations of high memory overload.
   *
   * @param cacheEntry currently caching cache entry, cache entry may be null
   *
   * @return the data size of this object
   */
  public long getCacheSize(CacheEntry<?> cacheEntry);

}
