/*
 * Looks up or creates fetchers under a lock on the shared map.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.WeakValueMap;
import de.elvotec.idea.util.CommonParameterHandlerUtils;

import java.util.Locale;
import java.util.Map;

/**
 * Caches ContentParameterHandlerFetcher instances by pool key, so equal requests share one fetcher.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentParameterHandlerFetcherFactory {
  private static final Map<String, ContentParameterHandlerFetcher> contentParameterHandlerFetchers = new WeakValueMap<String, ContentParameterHandlerFetcher>();

  /**
   * Counts the lookups that had to create a new fetcher; it is only incremented inside the
   * synchronized block.
   */
  public static int misses = 0;
  public static ContentParameterHandlerFetcher buildFetcher(String projectName, String idName, Locale locale) {
    String key = CommonParameterHandlerUtils.generatePoolKey(projectName, idName, locale);
    ContentParameterHandlerFetcher result = null;
    // The get and put run under one lock, so concurrent calls with the same key get the same
    // fetcher rather than each creating their own.
    synchronized (contentParameterHandlerFetchers) {
      result = contentParameterHandlerFetchers.get(key);
      if (result == null) {
        misses += 1;
        result = ContentParameterHandlerFetcher.newInstance(projectName, idName, locale);
        contentParameterHandlerFetchers.put(key, result);
      }
    }
    return result;
  }
}
