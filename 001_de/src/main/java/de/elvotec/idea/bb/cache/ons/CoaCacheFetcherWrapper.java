/*
 * Adapts a CoaCacheFetcher to the ObjectFetcher contract. fetchObject runs the wrapped fetcher and
 * always returns a CoaCacheEntry holding either the value or the thrown CoaCacheException. It then
 * copies the fetcher's caching time, size estimate, dependency task keys and server-scope penalty
 * into the fetching context.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.api.common.cache.CoaCacheFetcher;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntry;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryDependencyImpl;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryPropertiesImpl;
import de.elvotec.idea.apiutil.common.cache.CoaObjectCacheControllerImpl;
import de.elvotec.idea.bb.cache.CacheConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public class CoaCacheFetcherWrapper extends ObjectFetcher {
    
    private final CoaCacheFetcher fetcher;
    
    public CoaCacheFetcherWrapper(CoaCacheFetcher fetcher) {
        this.fetcher = fetcher;
    }
    
    @Override
    public Object fetchObject(ObjectFetchingContext context) {
        CoaCacheException ex = null;
        Object result = null;
        try {
            result = fetcher.fetchObject();
        } catch (CoaCacheException cce) {
            ex = cce;
        }
        result = wrap(ex, result);
        context.setBindEnabled(true, fetcher.getCachingTime());
        context.setEstimatedBytes(fetcher.getEstimatedObjectBytes());
        // The cast requires the fetcher to return a CoaCacheEntryPropertiesImpl. Null properties
        // skip task keys and penalty, leaving the context's defaults.
        CoaCacheEntryPropertiesImpl properties = (CoaCacheEntryPropertiesImpl) fetcher.getProperties();
        if (properties != null) {
            // Dependencies that map to the same task key collapse into one entry. With no
            // dependencies, an empty set is stored rather than null.
            Set<String> taskKeys = new HashSet<String>();
            Iterator iterator = properties.dependenciesIterator();
            while (iterator.hasNext()) {
                CoaCacheEntryDependencyImpl dependency = (CoaCacheEntryDependencyImpl) iterator.next();
                taskKeys.add(CoaObjectCacheControllerImpl.getInstance().getTaskKey(dependency));
            }
            context.setTaskKeys(taskKeys);
            if (CoaCacheEntryProperties.CacheScope.SERVER == properties.getCacheScope()) {
                context.setPenalty(CacheConstants.CreationPenalty.IMPOSSIBLE);
            }
        }
        return result;
    }
    
    /**
     * When fetching threw, value is still null, so the exception always ends up inside a new
     * CoaCacheEntry; a value that already is a CoaCacheEntry passes through unchanged.
     */
    private Object wrap(CoaCacheException ex, Object value) {
        Object result = value;
        if (!(value instanceof CoaCacheEntry)) {
            result = new CoaCacheEntry(ex, value);
        }
        return result;
    }
    
}
