package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.cache.CoaCacheController;
import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.bb.cache.Cache;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.SmallCacheEntry;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class CoaCacheControllerImpl implements
        CoaCacheController {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public CoaCacheKey createKey(String key) {
        return new CoaExternalCacheKey(key);
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.cache.CoaCacheController#addDependency(de.elvotec.api.common.session.CoaSession, de.elvotec.api.common.cache.CoaCacheKey, de.elvotec.api.common.cache.CoaCacheEntryDependency)
     */
    @Override
    public void addDependency(CoaSession session, CoaCacheKey key, CoaCacheEntryDependency dependency) {
        // A dependency whose task key is null or empty is ignored, and nothing is registered.
        String taskKey = getTaskKey(dependency);

        if (!BasicStringTool.isEmptyString(taskKey)) {
            AbstractCache cache = getCache();

            // The task key is registered under both the coa key and the internal key, so that
            // invalidating the task key reaches both entries; a null or empty key is skipped.
            String[] cacheKeys = {((CoaCacheKeyImpl) key).getCoaKey(), ((CoaCacheKeyImpl) key).getInternalKey()};
            for (String cacheKey : cacheKeys) {
                if (!BasicStringTool.isEmptyString(cacheKey)) {
                    cache.addTaskKey(cacheKey, taskKey);
                }
            }
        }
    }


    public void changeEstimatedBytes(CoaSession session, CoaCacheKey key, int estimatedBytes) {
        final AbstractCache cache = getCache();
        // Only the coa key is looked up; an entry stored under the internal key is not found here.
        String keyString = ((CoaCacheKeyImpl) key).getCoaKey();
        CacheEntry entry = cache.lookupEntry(keyString);
        if (entry != null) {
            cache.changeUsedMemory(entry, estimatedBytes);
        }
    }

    /**
     * Gets the task key from a CacheEntryDependency
     *
     * @return taskKey
     */
    protected abstract String getTaskKey(CoaCacheEntryDependency key);


    /**
     * Gets the task key from a CacheKey
     *
     * @return taskKey
     */
    protected abstract String getTaskKey(CoaCacheKey key);


    /**
     * Gets the cache object
     *
     * @return the cache
     */
    protected abstract AbstractCache getCache();


    public void invalidate(CoaSession session, CoaCacheKey key) {
        AbstractCache cache = getCache();

        // The internal and coa entries are removed separately, and each one only if its key is not
        // null.
        String internalKey = ((CoaCacheKeyImpl) key).getInternalKey();
        if (internalKey != null) {
            cache.invalidate(internalKey);
        }

        String coaKey = ((CoaCacheKeyImpl) key).getCoaKey();
        if (coaKey != null) {
            cache.invalidate(coaKey);
        }

        String taskKey = getTaskKey(key);
        // The task key is invalidated whenever it is not null or empty, independent of the coa key.
        if (!BasicStringTool.isEmptyString(taskKey)) {
            cache.invalidateTaskKey(taskKey);
        }
    }


    public Object lookup(CoaSession session, CoaCacheKey key) throws CoaCacheException {
        Cache cache = getCache();
        String keyString = ((CoaCacheKeyImpl) key).getCoaKey();

        // Wrapped results are unwrapped with throwException set to true, so an exception stored
        // with the entry is rethrown to the caller.
        final Object result = cache.lookup(keyString);
        return unwrap(result, true);
    }


    public Object remove(CoaSession session, CoaCacheKey key) {
        Cache cache = getCache();
        String internalKey = ((CoaCacheKeyImpl) key).getInternalKey();
        if (internalKey != null) {
            cache.unbind(internalKey);
        }

        Object result = null;
        String coaKey = ((CoaCacheKeyImpl) key).getCoaKey();
        if (coaKey != null) {
            // Unwrapping here does not throw the stored exception; it returns the stored object,
            // and any CoaCacheException is only printed to Console.ignore.
            SmallCacheEntry entry = cache.unbind(coaKey);
            try {
                result = unwrap(entry, false);
            } catch (CoaCacheException e) {
                e.printStackTrace(Console.ignore);
            }
        }

        return result;
    }


    /**
     * Unwraps the real object from an {@link SmallCacheEntry} or returns
     * the simple object
     *
     * @param throwException flag for throwing the exception in case the exception supplier threw it
     * @return object
     * @throws CoaCacheException exception from supplier
     */
    protected Object unwrap(SmallCacheEntry entry, boolean throwException) throws CoaCacheException {
        Object result = null;
        if (entry != null) {
            result = entry.getValue();
            result = unwrap(result, throwException);
        }
        return result;
    }


    /**
     * Unwraps
     *
     * @param result          result to check
     * @param throwException  flag indicating if exception should be thrown
     * @return the unwrapped object
     * @throws CoaCacheException exception from fetcher
     */
    protected Object unwrap(Object result, boolean throwException) throws CoaCacheException {
        // Values that are not a CoaCacheEntry, including null, are returned unchanged.
        if (result instanceof CoaCacheEntry) {
            final CoaCacheEntry cacheEntry = (CoaCacheEntry) result;
            // A stored exception is thrown only when the caller asks for it; otherwise the stored
            // object is returned even if an exception was recorded.
            if (throwException && (cacheEntry.getException() != null)) {
                throw cacheEntry.getException();
            }
            result = ((CoaCacheEntry) result).getObject();
        }
        return result;
    }


    /**
     * Notifies all {@link CoaCache}s that an object with the given dependency has been changed.
     *
     * @param session session to use for notification
     * @param dependency dependency key
     * @param priority determine if an immediate or deferred notification is fired
     */
    public static void notifyCaches(CoaSession session, CoaCacheEntryDependency dependency, String priority) {
        CoaCacheEntryDependencyImpl dependencyImpl = (CoaCacheEntryDependencyImpl) dependency;
        CoaContentCacheKey key = null;

        // For any other dependency type the key stays null, and that null key is still passed on
        // to doNotifyCaches.
        switch (dependencyImpl.getType()) {
            case CoaCacheKeyImpl.TYPE_COACONTENT:
                key = new CoaContentCacheKey(dependencyImpl.getProject(),
                    dependencyImpl.getContentName(), -1);
                break;
            case CoaCacheKeyImpl.TYPE_COAKEYEXTERNAL:
                // External keys use "#name#" as the project, and the dependency key already
                // carries the "coa:" prefix.
                key = new CoaContentCacheKey("#name#",
                    dependencyImpl.getKey(), -1);
                break;

            default:
                break;
        }
        doNotifyCaches(session, key, priority);

    }


    /**
     * Notifies all {@link CoaCache}s that an object with the given dependency has been changed.
     *
     * @param session session to use for notification
     * @param notifyKey key of the object to notify
     * @param priority determine if an immediate or deferred notification is fired
     */
    public static void notifyCaches(CoaSession session, CoaCacheKey notifyKey, String priority) {
        CoaCacheKeyImpl notifyKeyImpl = (CoaCacheKeyImpl) notifyKey;
        CoaContentCacheKey key = null;

        switch (notifyKeyImpl.getType()) {
            case CoaCacheKeyImpl.TYPE_COACONTENT:
                CoaContentCacheKey contentKey = (CoaContentCacheKey) notifyKey;
                key = new CoaContentCacheKey(contentKey.getProjectId(),
                    contentKey.getContentPath(), contentKey.getStatus());
                break;

            case CoaCacheKeyImpl.TYPE_COAKEYEXTERNAL:
                CoaExternalCacheKey externalKey = (CoaExternalCacheKey) notifyKey;
                // The "coa:" prefix is added here so the key matches the one built from a
                // dependency for the same name.
                key = new CoaContentCacheKey("#name#",
                    "coa:" + externalKey.getName(), -1);
                break;

            case CoaCacheKeyImpl.TYPE_SEARCH:
            case CoaCacheKeyImpl.TYPE_INTERNAL:
                CoaCacheKeyImpl internalKey = (CoaCacheKeyImpl) notifyKey;
                key = new CoaContentCacheKey("#name#",
                    internalKey.getInternalKey(), -1);
                break;

            default:
                break;
        }

        // Unknown key types, including TYPE_COMPONENT, send no notification.
        if (key != null) {
            doNotifyCaches(session, key, priority);
        }
    }


    private static void doNotifyCaches(CoaSession session, CoaContentCacheKey key, String priority) {
        try {
            IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "NotifyCache", null);
            req.setParameter("coacachekey", key);
            // "queue" defers processing, "synchronous" waits and processes immediately, and any
            // other value, including null, processes immediately without waiting.
            if ("queue".equals(priority)) {
                req.setParameter("process-immediate", Boolean.FALSE);
            } else if ("synchronous".equals(priority)) {
                req.setParameter("synchronous", Boolean.TRUE);
                req.setParameter("process-immediate", Boolean.TRUE);
            } else {
                req.setParameter("process-immediate", Boolean.TRUE);
            }

            req.setParameter("check-existence", "false");
            session.executeIoletRequest(req);
        } catch (Exception ex) {
            logLogger.info("", ex);
            throw new CoaException(ex);
        }
    }


    /**
     * Gets the number of estimated bytes used by the entry specified with the given key.
     *
     * @param session session used to access the cache
     * @param cacheKey key used to find the object
     * @return number of used bytes
     */
    public long getEstimatedBytes(CoaSession session, CoaCacheKey cacheKey) {
        // The result is 0 when no entry exists under the coa key.
        long result = 0;

        final AbstractCache cache = getCache();
        String keyString = ((CoaCacheKeyImpl) cacheKey).getCoaKey();

        final CacheEntry<?> entry = cache.lookupEntry(keyString);
        if (entry != null) {
            result = entry.getSize();
        }

        return result;
    }
}
