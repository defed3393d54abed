package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;

/**
 * generic interface defining the interface of cache entries
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface CacheEntryBean {

  /**
   * @return the value of the entry
   */
  String getValueToString();

  /**
   * get the key of the cacheEntry
   * 
   * @return the key
   */
  String getKey();

  /**
   * returns whether cacheEntry is still valid or not
   *
   * @return true if the entry is valid
   */
  boolean isValid();

}
