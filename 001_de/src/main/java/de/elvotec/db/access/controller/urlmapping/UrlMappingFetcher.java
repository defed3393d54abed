/*
 * Builds the map used as the forward URL mapping cache, keyed by source path, for
 * CachedUrlMappingUtils.readCachedUrlMapping.
 */
package de.elvotec.db.access.controller.urlmapping;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.ons.ObjectFetcher;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.locale.SysProp;

import java.util.Map;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.collections.map.LazyMap;

/**
 * Extension of {@link ObjectFetcher}
 */
@RevisionInfo(name = "", revision = "$Revision: 1.1 $")
public class UrlMappingFetcher extends ObjectFetcher {

    /*
     * (non-Javadoc)
     * @see de.elvotec.idea.bb.cache.ons.ObjectFetcher#fetchObject(de.elvotec.idea.bb.cache.ons.ObjectFetchingContext)
     */
    @Override
    public Object fetchObject(ObjectFetchingContext context) {
        Integer cacheSize = SysProp.getInteger("opentext.urlmapping.cache.size",
            UrlMappingConstants.INITIAL_CACHE_SIZE);
        // LazyMap makes a get on an unknown path create and store a new UrlMappingCacheEntry,
        // which stays uncached until the reader loads it; the map itself is unsynchronized, so
        // callers lock it.
        Map<String, UrlMappingCacheEntry> map = LazyMap.decorate(new LRUMap(cacheSize),
            new Factory() {

                @Override
                public Object create() {
                    return new UrlMappingCacheEntry();
                }
            });
        return map;
    }

}
