/*
 * Controller for the rendered site cache, shared through one eagerly created instance. Its own
 * code turns content keys, external keys, component keys and dependencies into task key strings of
 * the form project "/" path, so a key and a dependency for the same project and path yield the
 * same string. The estimate methods from the base class still work here and use getCache. bind,
 * fetch, addDependency, invalidate, lookup and remove always throw UnsupportedOperationException.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.api.common.cache.CoaCacheFetcher;
import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.xmaps.cache.RenderedSiteCache;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaComponentCacheControllerImpl extends CoaCacheControllerImpl {

    /**
     * Created when the class loads; getInstance always returns this object.
     */
    private static final CoaComponentCacheControllerImpl instance = new CoaComponentCacheControllerImpl();


    public static CoaComponentCacheControllerImpl getInstance() {
        return instance;
    }

    /**
     * When such a key reaches getTaskKey under the content type, only its project and path are
     * read, so keys that differ only in status share one task key.
     */
    public CoaCacheKey createComponentCacheKey(String project, String contentPath, int status) {
        return new CoaContentCacheKey(project, contentPath, status);
    }


    /**
     * Reports the search type 3 for the controller itself; component keys report 4.
     */
    public int getType() {
        return CoaCacheKeyImpl.TYPE_SEARCH;
    }


	/**
	 * Gets the task key.
	 * @param key - the key for which to generate a task key
	 * @return the task key
	 */
	@Override
    protected String getTaskKey(CoaCacheKey key){
        // Stays null for search, internal and unknown types, which means no task key.
        String result = null;

        // Any key that is not a CoaCacheKeyImpl fails here with ClassCastException.
        switch (((CoaCacheKeyImpl) key).getType()) {
            case CoaCacheKeyImpl.TYPE_COACONTENT:
                CoaContentCacheKey xKey = (CoaContentCacheKey) key;
                // Project "p1" and path "/a/b" give "p1//a/b".
                result = CoaComponentCacheKey.createKey(xKey.getProjectId(), xKey.getContentPath());
                break;
            case CoaCacheKeyImpl.TYPE_COAKEYEXTERNAL:
                CoaExternalCacheKey xxKey = (CoaExternalCacheKey) key;
                // The result is the project "#name#", a slash and "coa:" followed by the name;
                // for a name "k" that gives "#name#/coa:k", as for a dependency on "k".
                result = CoaComponentCacheKey.createKey("#name#", "coa:" + xxKey.getName());
                break;
            case CoaCacheKeyImpl.TYPE_COMPONENT:
                CoaComponentCacheKey xxxKey = (CoaComponentCacheKey) key;
                // A component key holds only the internal key, its entry id.
                result = xxxKey.getInternalKey();
                break;
        }

        return result;
    }


    @Override
    public String getTaskKey(CoaCacheEntryDependency key) {
        // Stays null for any dependency type other than content or external key.
        String result = null;


        switch(((CoaCacheEntryDependencyImpl) key).getType()){
            case CoaCacheKeyImpl.TYPE_COACONTENT :
                CoaCacheEntryDependencyImpl xKey = (CoaCacheEntryDependencyImpl)key;
                // Same project and path as a content key, so both map to the same task key.
                result = CoaComponentCacheKey.createKey(xKey.getProject(), xKey.getContentName());
                break;
            case CoaCacheKeyImpl.TYPE_COAKEYEXTERNAL :
                xKey = (CoaCacheEntryDependencyImpl)key;
                // No "coa:" prefix is added here because the dependency's String constructor
                // already stored it in the key.
                result = CoaComponentCacheKey.createKey("#name#", xKey.getKey());
                break;
        }

        return result;
    }


    @Override
    protected AbstractCache getCache() {
        // The base estimate methods look entries up in this cache by the coa key.
        return RenderedSiteCache.getInstance();
    }


    /*****
    * NOT SUPPORTED BY COACOMPONENTCACHE
    ****/
    public void bind(CoaSession session, CoaCacheKey key, Object object, int estimatedBytes, long cachingtime, CoaCacheEntryProperties properties) {
        throw new UnsupportedOperationException();
    }


    public Object fetch(CoaSession session, CoaCacheKey key, CoaCacheFetcher fetcher) throws CoaCacheException {
        // The fetcher is never called; every call throws.
        throw new UnsupportedOperationException();
    }


    @Override
    public void addDependency(CoaSession session, CoaCacheKey key, CoaCacheEntryDependency dependency) {
        // Throws, so the base logic that registers task keys is never reached through this class.
        throw new UnsupportedOperationException();
    }


    @Override
    public void invalidate(CoaSession session, CoaCacheKey key) {
        // Invalidation through this controller always fails; the static notifyCaches methods in
        // the base class stay usable.
        throw new UnsupportedOperationException();
    }


    @Override
    public Object lookup(CoaSession session, CoaCacheKey key) throws CoaCacheException {
        throw new UnsupportedOperationException();
    }


    @Override
    public Object remove(CoaSession session, CoaCacheKey key) {
        throw new UnsupportedOperationException();
    }
}
