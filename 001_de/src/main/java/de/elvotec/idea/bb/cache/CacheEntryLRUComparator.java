/*
 * Orders cache entries for least-recently-used handling by last use time, ascending by default.
 * Entries that report isValid false sort ahead of all valid ones in ascending order.
 */
package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class CacheEntryLRUComparator implements Comparator<SmallCacheEntry> {
  private boolean ascending;
  public CacheEntryLRUComparator() {
    this(true);
  }
  public CacheEntryLRUComparator(boolean ascending) {
    this.ascending = ascending;
  }
  @Override
  public int compare(SmallCacheEntry o1, SmallCacheEntry o2) {
    long time1 = o1.getLastUseTime();
    // Negating the time of an invalid entry puts it below valid ones, e.g. invalid at 2000 becomes
    // -2000 and sorts before valid at 1000.
    if (!o1.isValid()) {
      time1 = -time1;
    }
    long time2 = o2.getLastUseTime();
    if (!o2.isValid()) {
      time2 = -time2;
    }
    int result;
    if (time1 > time2) {
      result = ascending ? 1 : -1;
    } else if (time1 == time2) {
      result = 0;
    } else {
      result = ascending ? -1 : 1;
    }
    return result;
  }

}
