/*
 * Serves content and externally named entries from the ObjectNamingService cache through one
 * shared instance. The overridden lookup, invalidate, remove, bind and fetch first pass the key
 * through checkKey, which admits only types 1 and 2; bind and fetch then work with the prefixed
 * string from getCoaKey. The content helpers build CoaContentCacheKey objects and reuse these
 * paths. After binding or fetching, setScope may move the entry to request, session or server
 * scope, and the two getTaskKey methods map keys and dependencies onto structured content keys.
 */
package de.elvotec.idea.apiutil.common.cache;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.api.common.cache.CoaCacheFetcher;
import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.api.common.cache.CoaObjectCacheController;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheUtils;
import de.elvotec.idea.bb.cache.ons.CoaCacheFetcherWrapper;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.cache.ons.SimpleObjectNamingService;
import de.elvotec.xmaps.apiutil.common.content.wrapper.CoaContentFetcher;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaObjectCacheControllerImpl extends CoaCacheControllerImpl implements CoaObjectCacheController
{
    /**
     * Built during class initialisation, so the DSHelperProvider lookup for sessionHelper below
     * also happens then, once.
     */
    private static final CoaObjectCacheControllerImpl instance = new CoaObjectCacheControllerImpl();

    public static CoaObjectCacheControllerImpl getInstance()
    {
        return instance;
    }

    private SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);

    @Override
    public Object lookup(final CoaSession session, CoaCacheKey key) throws CoaCacheException
    {
        checkKey(key);
        return super.lookup(session, key);
    }

    @Override
    public void invalidate(final CoaSession session, CoaCacheKey key)
    {
        checkKey(key);
        super.invalidate(session, key);
    }

    @Override
    public Object remove(final CoaSession session, CoaCacheKey key)
    {
        checkKey(key);
        return super.remove(session, key);
    }

    public void bind(final CoaSession session, CoaCacheKey key, Object object, int estimatedBytes, long cachingtime, CoaCacheEntryProperties properties) {
        checkKey(key);
        // For a content key this is "coa-cnt:" plus the structured key, for an external key "coa:"
        // plus its name.
        final String keyString = ((CoaCacheKeyImpl) key).getCoaKey();

        // getCache returns ObjectNamingService.getInstance(); this cast throws ClassCastException
        // unless that instance is a SimpleObjectNamingService.
        final SimpleObjectNamingService ons = (SimpleObjectNamingService) getCache();
        // The cache stores the object wrapped in a CoaCacheEntry with a null first argument, not
        // the object itself.
        object = new CoaCacheEntry(null, object);
        CacheConstants.CreationPenalty penalty = CacheConstants.CreationPenalty.UNKNOWN;
        // Only a caching time of -1 selects IMPOSSIBLE; any other value, 0 included, keeps
        // UNKNOWN.
        if (cachingtime == -1)
        {
            penalty = CacheConstants.CreationPenalty.IMPOSSIBLE;
        }
        ons.bind(keyString, object, cachingtime, penalty, CacheConstants.CacheScope.TIMEOUT, estimatedBytes);
        // Entries always start in TIMEOUT scope; setScope replaces it only when the properties
        // name request, server or session, so null properties leave TIMEOUT.
        setScope(properties, keyString, session);
    }

    @Override
    public Object fetch(final CoaSession session, CoaCacheKey key, CoaCacheFetcher fetcher) throws CoaCacheException
    {
        checkKey(key);
        final String keyString = ((CoaCacheKeyImpl) key).getCoaKey();

        final ObjectNamingService ons = (ObjectNamingService) getCache();
        final ObjectFetchingContext context = new ObjectFetchingContextImpl(7, null);
        // The caller's fetcher reaches the naming service only through this context.
        context.setExternalFetcher(new CoaCacheFetcherWrapper(fetcher));
        Object result = ons.fetch(keyString, context);
        result = unwrap(result, true);
        // Properties are read after the fetch, so any the fetcher set while producing the value
        // apply; the scope is set on every call, hit or miss.
        final CoaCacheEntryProperties prop = fetcher.getProperties();
        setScope(prop, keyString, session);
        return result;
    }

    private void setScope(final CoaCacheEntryProperties prop, final String keyString, final CoaSession session) {
        // Null properties or a null scope change nothing; each named scope maps to the
        // CacheConstants scope of the same name for the real session that sessionHelper resolves,
        // and other values are ignored.
        if (prop != null && prop.getCacheScope() != null)
        {
            switch (prop.getCacheScope())
            {
                case REQUEST:
                    CacheUtils.setScope(keyString, sessionHelper.getRealSession(session), CacheConstants.CacheScope.REQUEST);
                    break;
                case SERVER:
                    CacheUtils.setScope(keyString, sessionHelper.getRealSession(session), CacheConstants.CacheScope.SERVER);
                    break;
                case SESSION:
                    CacheUtils.setScope(keyString, sessionHelper.getRealSession(session), CacheConstants.CacheScope.SESSION);
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    public void bindContent(final CoaSession session, final CoaContent content) {
        final CoaContentCacheKey key = new CoaContentCacheKey(content);
        // Binds with 0 estimated bytes, the content's own caching time and no properties, so the
        // entry stays in TIMEOUT scope; the content must be an InternalCoaContent for the key
        // constructor.
        bind(session, key, content, 0, content.getCachingTime(), null);
    }

    @Override
    public CoaContent fetchContent(final CoaSession session, final String project, final String contentPath,
            final int status) throws CoaCacheException
    {
        final CoaContentController controller = CoaContentControllerFactory.getCoaContentController();
        final CoaContentFetcher fetcher = new CoaContentFetcher(controller, session, project, contentPath, status);
        final CoaCacheKey key = createContentKey(project, contentPath, status);
        // Going through fetch applies the type check, the wrapped fetcher and scope handling.
        final CoaContent result = (CoaContent) fetch(session, key, fetcher);
        return result;
    }

    public void invalidateContent(final CoaSession session, final String project, final String contentPath, final int status)
    {
        final CoaContentCacheKey key = new CoaContentCacheKey(project, contentPath, status);
        // Calls the base class directly and skips checkKey; the key is always type 1, which
        // checkKey accepts anyway, and removeContent below does the same.
        super.invalidate(session, key);
    }

    public CoaContent removeContent(final CoaSession session, final String project, final String contentPath, final int status)
    {
        final CoaContentCacheKey key = new CoaContentCacheKey(project, contentPath, status);
        final CoaContent result = (CoaContent) super.remove(session, key);
        return result;
    }

    @Override
    public CoaCacheKey createContentKey(final String project, final String contentPath, final int status)
    {
        return new CoaContentCacheKey(project, contentPath, status);
    }

    public int getType()
    {
        return 1;
    }

    @Override
    protected AbstractCache getCache()
    {
        return ObjectNamingService.getInstance();
    }

    @Override
    public CoaContent lookupContent(final CoaSession session, final String project, final String contentPath, final int status)
            throws CoaCacheException
    {
        final CoaCacheKey key = createContentKey(project, contentPath, status);
        return (CoaContent) lookup(session, key);
    }

    private void checkKey(final CoaCacheKey key)
    {
        // Keys not derived from CoaCacheKeyImpl throw ClassCastException; search keys (3) and
        // internal keys (5) reach the default branch.
        switch (((CoaCacheKeyImpl) key).getType())
        {
            // content and external keys only
            case 1:
            case 2:
                break;
            default:
                throw new IllegalArgumentException("unsupported key type");
        }
    }

    @Override
    protected String getTaskKey(final CoaCacheKey key)
    {
        String result = null;
        switch (((CoaCacheKeyImpl) key).getType())
        {
            case 1:
            {
                // content key
                final CoaContentCacheKey xKey = (CoaContentCacheKey) key;
                // Rebuilds the same unprefixed string the key gave its base class; ("p1",
                // "docs/a", 2) calls getContentStructuredKey with the flag false.
                result = CoaContentCacheKey.createKey(xKey.getProjectId(), xKey.getContentPath(), xKey.getStatus());
                break;
            }
            case 2:
            {
                // external key
                final CoaExternalCacheKey xKey = (CoaExternalCacheKey) key;
                // External names go into the content-key space under project "#name#", with "coa:"
                // plus the name as path and status -1, so the flag is true; other types yield
                // null.
                result = CoaContentCacheKey.createKey("#name#", "coa:" + xKey.getName(), -1);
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
                // Content dependencies always use status -1, so the structured flag is true
                // whatever status the cached content had.
                result = CoaContentCacheKey.createKey(xKey.getProject(), xKey.getContentName(), -1);
                break;
            }
            case 2:
            {
                // external dependency
                final CoaCacheEntryDependencyImpl xKey = (CoaCacheEntryDependencyImpl) key;
                // The dependency's key is the path, unchanged, under project "#name#"; other types
                // yield null.
                result = CoaContentCacheKey.createKey("#name#", xKey.getKey(), -1);
                break;
            }
            default:
                break;
        }
        return result;
    }
}
