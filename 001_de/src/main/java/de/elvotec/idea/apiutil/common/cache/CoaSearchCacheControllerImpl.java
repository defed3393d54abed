/*
 * Exposes the SearchEngineResultCache through one shared instance, but only for invalidation and
 * removal: bind, fetch and lookup always throw UnsupportedOperationException. invalidate admits
 * content, external and search keys, remove only search keys, and createSearchEntryKey makes the
 * type-3 keys that remove needs. The getTaskKey methods turn content and external keys and
 * dependencies into plain slash-joined strings rather than structured keys.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.api.common.cache.CoaCacheFetcher;
import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.api.common.cache.CoaSearchCacheController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.xmaps.cache.SearchEngineResultCache;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaSearchCacheControllerImpl extends CoaCacheControllerImpl implements CoaSearchCacheController
{
    private static final CoaSearchCacheControllerImpl instance = new CoaSearchCacheControllerImpl();

    public static CoaSearchCacheControllerImpl getInstance()
    {
        return instance;
    }

    public int getType()
    {
        return 2;
    }

    @Override
    public void invalidate(final CoaSession session, CoaCacheKey key)
    {
        // Accepts types 1, 2 and 3 where remove accepts only 3; other types throw
        // IllegalArgumentException, and keys not derived from CoaCacheKeyImpl throw
        // ClassCastException.
        checkKeyInvalidate(key);
        super.invalidate(session,  key);
    }

    @Override
    public Object remove(final CoaSession session, CoaCacheKey key)
    {
        checkKey(key);
        return super.remove(session,  key);
    }

    public void bind(final CoaSession session, CoaCacheKey key, Object object, int estimatedBytes, long cachingtime, CoaCacheEntryProperties properties) {
        // Nothing can be added to or read from this cache through this controller; fetch and
        // lookup below throw the same way.
        throw new UnsupportedOperationException();
    }

    public Object fetch(final CoaSession session, CoaCacheKey key, CoaCacheFetcher fetcher) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object lookup(final CoaSession session, CoaCacheKey key) {
        throw new UnsupportedOperationException();
    }

    public CoaCacheKey createSearchEntryKey(final String key)
    {
        // The string becomes the unprefixed key of a CoaSearchCacheKey; there is no prefixed form.
        return new CoaSearchCacheKey(key);
    }

    private void checkKeyInvalidate(final CoaCacheKey key)
    {
        switch (((CoaCacheKeyImpl) key).getType())
        {
            // content, external and search keys
            case 1:
            case 2:
            case 3:
                break;
            default:
                throw new IllegalArgumentException("unsupported key type");
        }
    }

    private void checkKey(final CoaCacheKey key)
    {
        switch (((CoaCacheKeyImpl) key).getType())
        {
            // search keys only
            case 3:
                break;
            default:
                throw new IllegalArgumentException("unsupported key type");
        }
    }

    @Override
    protected AbstractCache getCache()
    {
        return SearchEngineResultCache.getInstance();
    }

    @Override
    public String getTaskKey(final CoaCacheKey key)
    {
        String result = null;
        switch (((CoaCacheKeyImpl) key).getType())
        {
            case 1:
            {
                // content key
                final CoaContentCacheKey xKey = (CoaContentCacheKey) key;
                // Status is ignored, so every status of one path shares a task key; project "p1"
                // with path "news/x" gives "p1/news/x".
                result = xKey.getProjectId() + "/" + xKey.getContentPath();
                break;
            }
            case 2:
            {
                // external key
                final CoaExternalCacheKey xKey = (CoaExternalCacheKey) key;
                // Name "menu" gives "#name#/coa:menu"; search keys and other types yield null.
                result = "#name#/coa:" + xKey.getName();
                break;
            }
            default:
                break;
        }
        return result;
    }

    @Override
    public String getTaskKey(final CoaCacheEntryDependency key)
    {
        String result = null;
        switch (((CoaCacheEntryDependencyImpl) key).getType())
        {
            case 1:
            {
                // content dependency
                final CoaCacheEntryDependencyImpl xKey = (CoaCacheEntryDependencyImpl) key;
                // Same shape as the content-key branch: project and content name joined by a
                // slash.
                result = xKey.getProject() + "/" + xKey.getContentName();
                break;
            }
            case 2:
            {
                // external dependency
                final CoaCacheEntryDependencyImpl xKey = (CoaCacheEntryDependencyImpl) key;
                // The dependency's key is appended unchanged after "#name#/"; other types yield
                // null.
                result = "#name#/" + xKey.getKey();
                break;
            }
            default:
                break;
        }
        return result;
    }
}
