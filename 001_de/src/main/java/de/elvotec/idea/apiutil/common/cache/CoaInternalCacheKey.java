/*
 * Cache key of type 5 that carries only the given unprefixed key; the checkKey methods of both
 * controllers here reject type 5 with IllegalArgumentException.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaInternalCacheKey extends CoaCacheKeyImpl
{
    private static final long serialVersionUID = 7678108150792668421L;

    /**
     * constructor.
     * @param cacheKey the cache key.
     */
    public CoaInternalCacheKey(final String cacheKey)
    {
        super(null, cacheKey);
    }

    @Override
    public int getType() {
        return 5;
    }
}
