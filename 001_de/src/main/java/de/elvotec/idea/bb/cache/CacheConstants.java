package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface CacheConstants {
    /**
     * This is a compile-time constant, so any code guarded by it is left out when it is false.
     */
    boolean DEBUG = false;

    /**
     * Constant to leasing objects endless in the cache.
     */
    long LEASINGTIME_ENDLESS = -1;
    /**
     * Set this to the TTL scopeid for objects wich are not PTScoped!
     */
    String NO_TTLSCOPEID = null;

    /**
     * When releasing an entry in a reference cache, this constant specifies, that
     * the reference check should delete all in the entry registerted files.
     */
    int REFERENCE_CHECK_DELETEFILES = 0x01;

    /**
     * When releasing an entry in a reference cache, this constant specifies, that
     * the reference check should set the entry related to this soft reference
     * key invalid.
     */
    int REFERENCE_CHECK_INVALIDATEENTRIES = 0x02;

    /**
     * Parameter name of the current cache key.
     */
    String PARAM_CACHEKEY = "cis.cache.current.key";

    /**
     * The parameter containing the name of the cache.
     */
    String PARAM_CACHE_NAME = "cis.cache.name";

    /**
     * The object cache value, 100, is lower than the component cache value, 200.
     */
    int LISTENER_PRIORITY_OBJECT_CACHE = 100;
    int LISTENER_PRIORITY_COMPONENT_CACHE = 200;

    /**
     * portlet cache key prefix
     */
    String PORTLET_CACHE_ENTRY_KEY_PREFIX = "pdm:";

    /**
     * ContentDisplayItem cache key prefix
     */
    String CONTENT_DISPLAY_ITEM_CACHE_ENTRY_KEY_PREFIX = "cdice:";

    /** position of the project id in the ContentDisplayItem cache entry key */
    int CONTENT_DISPLAY_ITEM_CACHE_ENTRY_KEY_PROJECT = 2;
    /** position of the content id in the ContentDisplayItem cache entry key */
    int CONTENT_DISPLAY_ITEM_CACHE_ENTRY_KEY_CONTENTID = 3;

    /**
     * Typedefinition for cachable entries in idea.
     *
     */
    enum CreationPenalty {
        /**
         * Constant for unknown creation penalty.
         */
        UNKNOWN,
        /**
         * Constant showing that this object cant be reproduced.
         */
        IMPOSSIBLE,
        /**
         * Constant showing that this object may be delivered stale while it is made anew.
         */
        STALE

    }

    /**
     * Typedefinition for cachable entries in idea.
     *
     */
    enum ReferenceType {

        /**
         * Constant for an unspezified reference type.
         */
        UNSPECIFIED,
        /**
         * Constant for an file reference. Cache have a fixed number of file
         * references. If the caching is reached and a new entry should be added
         * the entry with the oldest generation with file reference must be
         * released.
         */
        FILE,
        /**
         * Constant for an softreference. This entries create a soft reference
         * to the cached objects. If the content of the object lives in a
         * database this database should be cached in the entry.
         */
        SOFT

    }

    /**
     * TTL scopes for all chacheable objects.
     *
     *
     */
    enum CacheScope {
        /**
         * Constant for a cache scope
         */
        REQUEST("hflTtlScopeRequest"),
        /**
         * Constant for a cache scope
         */
        SESSION("hflTtlScopeSession"),
        /**
         * Constant for a cache scope
         */
        SERVER("hflTtlScopeServer"),
        /**
         * Constant for a cache scope
         */
        TIMEOUT("hflTtlScopeTimeout"),
        /**
         * Constant for a cache scope
         */
        UNDEFINED("");

        private String resourceKey;

        /**
         * The key is stored as given; UNDEFINED uses the empty string.
         */
        CacheScope(String key) {
            this.resourceKey = key;
        }

        public String getResourceKey() {
            return this.resourceKey;
        }
    }

}
