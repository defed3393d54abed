/*
 * Cache key of type 3 holding only the given unprefixed key; only the search controller accepts
 * it, for remove and invalidate, while the object controller's checkKey rejects it.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaSearchCacheKey extends CoaCacheKeyImpl
{
    private static final long serialVersionUID = -2767243900831040345L;

    /**
     * constructor.
     * @param cacheKey the cache key.
     */
    public CoaSearchCacheKey(final String cacheKey)
    {
        super(null, cacheKey);
    }

    @Override
    public int getType()
    {
        return 3;
    }
}
