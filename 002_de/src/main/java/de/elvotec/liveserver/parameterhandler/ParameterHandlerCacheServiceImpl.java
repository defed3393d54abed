/*
 * Pools parameter handlers by key, creating them on a miss and refreshing their last-use time on a
 * hit. Init builds an invalid-entry handler, a cache wired to that handler, and a cache worker,
 * passing each to add with the init context. Lookups wake the worker when an entry holds more
 * pending operations than maxOperationSize. On a miss the new value first takes over any
 * operations kept for its key by the invalid-entry handler, then is bound into the cache. Config
 * must run before lookups, since it sets both workerService and maxOperationSize.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;

/**
 * Create and remove parameter handlers from the pool.
 * The expiration and removing is done by the worker thread.
 *
 */
@RevisionInfo
(
    revision = "$Revision: 65647 $",
    name =     "$Name: 16.0.0.687_201612052302 $"
)
public class ParameterHandlerCacheServiceImpl extends DefaultService implements ParameterHandlerCacheService
{
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

  private CacheWorker worker;

  private ParameterHandlerCache cache;
  
  // Pending-operation threshold: lookups of an entry holding more operations than this wake the
  // worker.
  private int maxOperationSize;

  private InvalidEntryHandlerImpl invalidEntryHandler;

  private WorkerService workerService;
  
  /**
   *  @see de.elvotec.util.discovery.Service#init(de.elvotec.util.discovery.ServiceInitContext)
   */
  @Override
  public void init(ServiceInitContext initcontext)
  {
    super.init(initcontext);

    // The handler is created before the cache because the cache is given it through
    // setInvalidEntryHandler.
    invalidEntryHandler = new InvalidEntryHandlerImpl();
    add(initcontext, invalidEntryHandler);
    
    cache = new ParameterHandlerCache();
    cache.setInvalidEntryHandler(invalidEntryHandler);
    add(initcontext, cache);
    worker = new CacheWorker(this);
    add(initcontext, worker);
  }

  @Override
  public ParameterHandlerCache getCache()
  {
    return cache;
  }
  
  /**
   * @see de.elvotec.util.discovery.Service#config(de.elvotec.util.discovery.ServiceConfigContext)
   */
  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);    
    ParameterHandlerUtils.config(context);
    LocalePolicyContentParameterHandler.config(context);
    workerService = context.getService(WorkerService.class);
    
    interConfig(context);
  }
  
  private void interConfig(ServiceConfiguration context)
  {
    // Defaults to 1024 when the key is absent; an entry with 1025 operations then wakes the worker
    // on each lookup, one with 1024 does not.
    maxOperationSize = context.getInt("reddot.xmaps.attributeproxy.maxoperationsize", 1024);
  }
  
  @Override
  public void reconfig(ServiceConfiguration context)
  {
    // Only the operation limit is reread; workerService stays as set by config.
    super.reconfig(context);
    interConfig(context);
  }

  // Same lookup as the untyped get, but the value is converted by
  // ParameterHandlerUtils.unwrapParameterHandler to resultClass; a miss returns null.
  public <T extends ParameterHandler> T get(String key, Class<T> resultClass, boolean updateLastUseTime)
  {
    T result = null;
    logger.trace("ParameterHandlerPool.get({}), {}, {})", new Object[]{key, resultClass, updateLastUseTime});
    CacheEntry<CacheEntryValue> entry = cache.lookupEntry(key);
    logger.trace("ParameterHandlerPool.get.cacheAdapter.lookupEntry({})={}", new Object[]{key, entry});
    if (entry != null)
    {
      final CacheEntryValue cacheEntry = entry.getValue();
      if (cacheEntry != null && cacheEntry.getOperationSize()>maxOperationSize)
      {
        workerService.awake(worker);
      }
      if (updateLastUseTime)
      {
        entry.updateLastUseTime();
      }
      // cacheEntry can be null here; it is passed to the unwrap call as is.
      result = ParameterHandlerUtils.unwrapParameterHandler(cacheEntry, resultClass);
      logger.trace("ParameterHandlerPool.get.WrappedParameterHandler({}, {})={}", new Object[]{resultClass, cacheEntry, result});
    }
    return result;
  }
  
  public ParameterHandler get(String key, boolean updateLastUseTime)
  {
    ParameterHandler result = null;
    if (logger.isTraceEnabled())
    {
      logger.trace("ParameterHandlerPool.get(" + key + ", " + updateLastUseTime + ")");
    }
    CacheEntry<CacheEntryValue> entry = cache.lookupEntry(key);
    if (logger.isTraceEnabled())
    {
      logger.trace("ParameterHandlerPool.get.cacheAdapter.lookupEntry(" + key + ")=" + entry);
    }
    if (entry != null)
    {
      final CacheEntryValue cacheEntry = entry.getValue();
      if (cacheEntry != null && cacheEntry.getOperationSize()>maxOperationSize)
      {
        workerService.awake(worker);
      }
      if (updateLastUseTime)
      {
        entry.updateLastUseTime();
      }
      // The CacheEntryValue itself is returned as the handler.
      result = cacheEntry;
    }
    return result;
  }
  
  @Override
  public ParameterHandler get(CoaSession session, String key, final ParameterHandlerFetcher fetcher)
  {
    ParameterHandler result;
    // Lookup and put run under the fetcher's monitor, so callers sharing that monitor cannot both
    // miss and each create a handler for one key.
    synchronized (fetcher.getMonitor())
    {
      result = get(key, true);
      if (result == null)
      {
        result = put(session, key, fetcher);
      }
      else
      {
        // balance is called only on a hit; a freshly created handler is not passed to it.
        fetcher.balance(result);
      }
    }
    if (logger.isTraceEnabled())
    {
      logger.trace("ParameterHandlerPool.get(" + key + ")=" + result);
    }
    return result;
  }

  public InvalidEntryHandler getInvalidEntryHandler()
  {
    return invalidEntryHandler;
  }

  public void flush(CoaSession session, String project, String contentName)
  {
    // Does nothing while worker is null, before init.
    if (worker != null)
    {
      worker.flush(session, project, contentName);
    }
  }

  public void flushTagging(String configurationProject, String configurationName, String ruleName)
  {
    if (worker != null)
    {
      worker.flushTagging(configurationProject, configurationName, ruleName);
    }
  }
  
  @Override
  public void awake()
  {
    workerService.awake(worker);
  }
  
  public void setSleepingTime(long sleepingTime)
  {
    if (worker != null)
    {
      worker.setSleepingTime(sleepingTime);
    }
  }
  
  private ParameterHandler put(CoaSession session, String key, ParameterHandlerFetcher fetcher)
  {
    // The fetcher supplies the handler and the noticeOperations flag for the new value.
    CacheEntryValue result = new CacheEntryValue(key, fetcher.create(session, key), fetcher.noticeOperations());
    result.setAdditionalInformation(fetcher.getAdditionalInformation());
    ParameterHandlerCacheEntry entry = new ParameterHandlerCacheEntry(invalidEntryHandler, result);
    // Any invalid entry under this key is removed, its operations replayed onto the value's proxy
    // handler and appended to the value; this happens before bindEntry so the bound entry already
    // carries them.
    invalidEntryHandler.addOperations(result);
    cache.bindEntry(key, entry);
    if (logger.isTraceEnabled())
    {
      logger.trace("ParameterHandlerPool.put(" + key + ")=" + result);
    }
    return result;
  }

}
