/*
 * Caches URL mappings in memory in two least-recently-used maps held by the object naming service:
 * one keyed by source path, one keyed by an InverseKey of weblet and target path. Each read
 * fetches its map through the naming service with a fetcher that builds the map, then gets (and
 * lazily creates) the entry for the key under the map's lock. Under the entry's own lock it loads
 * the mapping from the URL mapping controller once and serves the stored value afterwards.
 */
package de.elvotec.db.access.controller.urlmapping;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;

import java.util.Map;

/**
 * {@link UrlMapping} cache helper class
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "")
public class CachedUrlMappingUtils {

    /**
     * Class used for mapping keys<br/>
     */
    public static class InverseKey {

        /**
         * Either part may be null; equals and hashCode both treat null as a value of its own.
         */
        private final String weblet;

        private final String pathTo;


        /**
         * Constructor
         * @param weblet
         * @param pathTo
         */
        public InverseKey(String weblet, String pathTo) {
            this.weblet = weblet;
            this.pathTo = pathTo;
        }

        @Override
        public int hashCode() {
            // Standard 31-based combination; with both fields null the result is 31 * (31 * 1 + 0)
            // + 0 = 961, and equal keys hash alike, as a map lookup needs.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pathTo == null) ? 0 : pathTo.hashCode());
            result = prime * result + ((weblet == null) ? 0 : weblet.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class match, so an instance of a subclass never equals an InverseKey.
            if (getClass() != obj.getClass()) {
                return false;
            }
            InverseKey other = (InverseKey) obj;
            if (pathTo == null) {
                if (other.pathTo != null) {
                    return false;
                }
            } else if (!pathTo.equals(other.pathTo)) {
                return false;
            }
            if (weblet == null) {
                if (other.weblet != null) {
                    return false;
                }
            } else if (!weblet.equals(other.weblet)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Reads cached {@link UrlMapping} from inmemory cache, or reads it form
     * database into cache if not already cached.
     * @param pathFrom
     * @return cached {@link UrlMapping}
     */
    public static UrlMapping readCachedUrlMapping(String pathFrom) {
        ObjectNamingService objectNamingService = ObjectNamingService.getInstance();
        ObjectFetchingContext context = new ObjectFetchingContextImpl(ObjectFetchingContext.OBJTYPE_EXTERNAL_FETCHER, null);
        context.setExternalFetcher(new UrlMappingFetcher());
        // The cast relies on UrlMappingFetcher.fetchObject having built the object stored under
        // this key; the inverse map lives under a separate key.
        Map<String, UrlMappingCacheEntry> map = (Map<String, UrlMappingCacheEntry>) objectNamingService.fetch("URL_MAPPING_CACHE_KEY", context);
        UrlMappingCacheEntry cacheEntry;
        // The LRU map is not synchronized and a get reorders its entries, so even lookups are
        // locked; the lazy decoration makes a get on a new path create and store an empty entry,
        // so cacheEntry is not null here.
        synchronized (map) {
            cacheEntry = map.get(pathFrom);
        }
        UrlMapping result = null;
        // The database read happens under the entry's lock, not the map's, so callers for the same
        // path wait for one read while other paths proceed.
        synchronized (cacheEntry) {
            if (!cacheEntry.isMappingCached()) {
                // The flag is set and not cleared here, so a null result from the controller is
                // kept too and later calls return it without another read.
                cacheEntry.setMappingCached(true);
                UrlMappingController controller = ControllerFactory.getUrlMappingController();
                UrlMapping dbMapping = controller.readUrlMapping(pathFrom);
                cacheEntry.setMapping(dbMapping);
            }
            result = cacheEntry.getMapping();
        }
        return result;
    }

    /**
     * Reads cached {@link UrlMapping} from inmemory cache, or reads it form
     * database into cache if not already cached.
     * @param weblet
     * @param pathTo
     * @return cached {@link UrlMapping}
     */
    public static UrlMapping readCachedUrlMappingInverse(String weblet, String pathTo) {
        ObjectNamingService objectNamingService = ObjectNamingService.getInstance();
        ObjectFetchingContext context = new ObjectFetchingContextImpl(ObjectFetchingContext.OBJTYPE_EXTERNAL_FETCHER, null);
        context.setExternalFetcher(new InverseUrlMappingFetcher());
        Map<InverseKey, UrlMappingCacheEntry> map = (Map<InverseKey, UrlMappingCacheEntry>) objectNamingService
                .fetch("INVERSE_URL_MAPPING_CACHE_KEY", context);
        UrlMappingCacheEntry cacheEntry;
        synchronized (map) {
            // A fresh key per call still finds the existing entry because InverseKey compares by
            // value.
            cacheEntry = map.get(new InverseKey(weblet, pathTo));
        }
        UrlMapping result = null;
        synchronized (cacheEntry) {
            if (!cacheEntry.isMappingCached()) {
                cacheEntry.setMappingCached(true);
                UrlMappingController controller = ControllerFactory.getUrlMappingController();
                UrlMapping dbMapping = controller.readUrlMappingInverse(weblet, pathTo);
                cacheEntry.setMapping(dbMapping);
            }
            result = cacheEntry.getMapping();
        }
        return result;
    }
}
