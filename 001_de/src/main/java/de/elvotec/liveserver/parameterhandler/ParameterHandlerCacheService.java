/*
 * Service contract for getting parameter handlers from the cache, either through a fetcher bound
 * to a session or by key with a useEntryLifeTime flag. It also gives access to the invalid entry
 * handler and the underlying cache, wakes the worker, and flushes content or tagging data.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.Service;

@RevisionInfo(revision = "$Revision: 62216 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ParameterHandlerCacheService extends ParameterHandlerCacheServiceMBean, Service {

    ParameterHandler get(CoaSession session, String key, ParameterHandlerFetcher fetcher);

    ParameterHandler get(String parameterHandlerKey, boolean useEntryLifeTime);

    <T extends ParameterHandler> T get(String parameterHandlerKey, Class<T> type, boolean useEntryLifeTime);

    InvalidEntryHandler getInvalidEntryHandler();

    void awake();

    void flush(CoaSession session, String contentName, String projectName);

    void flushTagging(String projectName, String tagName, String localeName);

    public AbstractCache getCache();

}
