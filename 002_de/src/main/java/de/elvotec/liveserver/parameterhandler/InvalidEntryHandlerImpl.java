package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.impl.db.AggregationRulesCacheEntry;
import de.elvotec.liveserver.utils.KeyPrefixIterator;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultSubService;
import de.elvotec.xmaps.content.ContentParameterHandler;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of cache invalidation
 *
 */
@RevisionInfo
(
    revision = "$Revision: 62788 $",
    name =     "$Name: 16.0.0.687_201612052302 $"
)
public class InvalidEntryHandlerImpl extends DefaultSubService implements InvalidEntryHandlerImplMBean
{

  private final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

  // Keyed by cache entry key; every read and write of this map happens while holding the map
  // itself as the lock, apart from getSize and getKeys.
  private final Map<String, OperationBean> invalidEntries = new HashMap<String, OperationBean>();
  // Sum of getCacheSize over the remaining entries, recomputed only by process(); between runs it
  // can lag behind the map.
  private long usedMemory;

  @Override
  public String[] getKeyValues()
  {
    return new String[]{"type=cache"};
  }

  @Override
  public String getServiceName()
  {
      return "InvalidEntryHandler";
  }

  @Override
  public long getUsedMemory()
  {
    return usedMemory;
  }

  @Override
  public void addInvalidEntry(CacheEntryValue entry)
  {
    synchronized (invalidEntries)
    {
      String keyPrefix = "";
      // The key prefix chosen here is what removeEntries, execute and addKeyMap later match
      // against, so each handler type must yield a prefix that its flush path will use.
      switch (entry.getParameterHandler().getType())
      {
        case CONTENT:
          ContentParameterHandler contentParameterHandler = (ContentParameterHandler) entry.getParameterHandler();
          // A content entry with no pending operations is dropped when its project cannot be
          // resolved or its attribute proxy is read-only, since there is nothing to carry over.
          if (entry.getOperationSize() == 0)
          {
            Project project = ProjectPropertyUtils.getProject(contentParameterHandler.getProjectName());
            if (project == null || project.isAttributeProxyReadOnly())
            {
              return;
            }
          }
          // Content entries are grouped by the pool key of project and content name, so a flush of
          // that content matches all of its variants.
          keyPrefix = ParameterHandlerUtils.generatePoolKey(contentParameterHandler.getProjectName(), contentParameterHandler.getContentName(), null);
          break;
        case TAGAGGREGATION:
          AggregationRulesCacheEntry aggEntry = (AggregationRulesCacheEntry) entry.getParameterHandler();
          keyPrefix = aggEntry.getKeyPrefix();
          break;
        case USER:
          // User entries use their own key as the prefix, so they match only an exact-key or
          // shorter-prefix flush.
          keyPrefix = entry.getKey();
          break;
      }

      Object additionalInformation = entry.getAdditionalInformation();
      OperationBean bean = new OperationBean(entry.getKey(), keyPrefix, entry.getParameterHandler().getType(), entry.getOperations(), additionalInformation);

      // A later invalidation for the same key replaces the earlier bean and its operations.
      invalidEntries.put(entry.getKey(), bean);
    }
  }

  @Override
  public void addOperations(CacheEntryValue entry)
  {
    synchronized (invalidEntries)
    {
      // Removing before replay means a stored entry is handed over at most once, even if
      // addOperations is called again for the same key.
      OperationBean invalidEntry = invalidEntries.remove(entry.getKey());

      if (invalidEntry != null)
      {
        // Pending operations are replayed on the new entry's proxy handler first, then kept on the
        // entry so they are not lost if it is invalidated again.
        invalidEntry.execute(entry.getProxyParameterHandler(), 0L);
        entry.addOperations(invalidEntry.getOperations());
      }
    }
  }

  /**
   * Removes entries without operations once they have been processed more than once
   * and recalculates the used memory.
   */
  @Override
  public void process()
  {
    synchronized (invalidEntries)
    {
      Set<String> toRemove = new HashSet<String>();
      for (Map.Entry<String, OperationBean> entry : invalidEntries.entrySet())
      {
        OperationBean value = entry.getValue();
        // Entries that still carry operations are never aged out here; they stay until a matching
        // execute, addOperations or removeEntries.
        if (value.getOperations().isEmpty())
        {
          value.incProcessed();
          // Removal needs two passes: an empty entry survives the first process() run and goes on
          // the second.
          if (value.getProcessed() > 1)
          {
            toRemove.add(entry.getKey());
          }
        }
      }
      // Keys are collected first and removed afterwards because removing while iterating the entry
      // set would throw ConcurrentModificationException.
      invalidEntries.keySet().removeAll(toRemove);

      usedMemory = 0;
      for (Map.Entry<String, OperationBean> entry : invalidEntries.entrySet())
      {
        usedMemory += entry.getValue().getCacheSize();
      }
      logger.info("InvalidEntryHandler.process: usedMemory={}, size={}, removed entries={}", usedMemory, invalidEntries.size(), toRemove.size());
    }
  }

  /**
   * To remove all invalid entries or some
   * invalid entries call this method with the prefix of the
   * invalid entry names. E.g if You call removeEntries("") it remove all
   * entries.
   *
   * @param keyPrefix key prefix of which the invalid entries are removed
   */
  @Override
  public void removeEntries(String keyPrefix)
  {
    synchronized (invalidEntries)
    {
      Set<String> toRemove = new HashSet<String>();
      // An empty prefix matches every key, so removeEntries("") clears the map.
      final Iterator<String> iterator = new KeyPrefixIterator(invalidEntries.keySet().iterator(), keyPrefix);
      while (iterator.hasNext())
      {
        String key = iterator.next();
        toRemove.add(key);
      }
      invalidEntries.keySet().removeAll(toRemove);
    }
  }

  /**
   * To remove all invalid entries or some
   * invalid entries call this method with the prefix of the
   * invalid entry names. E.g if You call removeEntries("") it remove all
   * entries.
   * @param contentParameterHandler parameter handler to append operations
   * @param keyPrefix key prefix of which the invalid entries are removed
   * @param changed true if the content parameter handler has changed
   * @return true if the parameter handle has changed
   */
  @Override
  public boolean execute(ContentParameterHandler contentParameterHandler, String keyPrefix, boolean changed)
  {
    // The incoming flag is only ever raised, never cleared, so callers can chain several checks.
    boolean result = changed;
    synchronized (invalidEntries)
    {
      Set<String> toRemove = new HashSet<String>();
      final Iterator<String> iterator = new KeyPrefixIterator(invalidEntries.keySet().iterator(), keyPrefix);
      while (iterator.hasNext())
      {
        String key = iterator.next();
        if (logger.isDebugEnabled())
        {
          logger.debug("execute:" + key + ", transfer attribute operations from invalid entry to current");
        }
        OperationBean value = invalidEntries.get(key);
        toRemove.add(key);
        // Matching entries without operations are still removed; only those with operations mark
        // the handler as changed.
        if (value.getOperations().size() > 0)
        {
          // Assumes content entries carry ContentParameterHandlerInformation as additional
          // information; any other type fails the cast.
          final ContentParameterHandlerInformation contentParameterHandlerInformation = (ContentParameterHandlerInformation) value.getAdditionalInformation();
          Locale locale = contentParameterHandlerInformation.getLocale();
          // The locale is set before replay so the operations apply to the locale they were
          // recorded under.
          contentParameterHandler.setLocale(locale);
          value.execute(contentParameterHandler, 0L);
          result = true;
        }
      }
      invalidEntries.keySet().removeAll(toRemove);
    }
    return result;
  }

  /**
   * To remove all invalid entries or some
   * invalid entries call this method with the prefix of the
   * invalid entry names. E.g if You call removeEntries("") it remove all
   * entries.
   * @param aggregationParameterHandler tag aggregation to execute the operations
   * @param keyPrefix key prefix of which the invalid entries are removed
   * @param changed true if the tag aggregation parameter handler has changed
   * @return true if the parameter handle has changed
   */
  @Override
  public boolean execute(AggregationRulesCacheEntry aggregationParameterHandler, String keyPrefix, boolean changed)
  {
    boolean result = changed;
    synchronized (invalidEntries)
    {
      Set<String> toRemove = new HashSet<String>();
      final Iterator<String> iterator = new KeyPrefixIterator(invalidEntries.keySet().iterator(), keyPrefix);
      while (iterator.hasNext())
      {
        String key = iterator.next();
        if (logger.isDebugEnabled())
        {
          logger.debug("execute:" + key + ", transfer attribute operations from invalid entry to current");
        }
        OperationBean value = invalidEntries.get(key);
        toRemove.add(key);
        // Unlike the content variant, operations are not replayed here; matching entries are only
        // discarded and reported as a change.
        if (value.getOperations().size() > 0)
        {
          result = true;
        }
      }
      invalidEntries.keySet().removeAll(toRemove);
    }
    return result;
  }

  @Override
  public void addKeyMap(Map<String, List<String>> keyPrefixs, ParameterHandlerConstants.ParameterHandlerType handlerType)
  {
    synchronized (invalidEntries)
    {
      for (Map.Entry<String, OperationBean> entry : invalidEntries.entrySet())
      {
        OperationBean handler = entry.getValue();
        // Only entries of the requested type that still have operations are reported.
        if (handler != null && handler.getOperations().size() > 0 && handler.getType() == handlerType)
        {
          String keyPrefix = handler.getKeyPrefix();

          List<String> keys = keyPrefixs.get(keyPrefix);
          if (keys == null)
          {
            keys = new ArrayList<String>();
            keyPrefixs.put(keyPrefix, keys);
          }
          // The list gets one copy of the prefix for each qualifying entry, so a prefix can appear
          // more than once.
          keys.add(keyPrefix);
        }
      }
    }
  }

  @Override
  public int getSize()
  {
    // Read without the lock, so the value may be stale while another thread is changing the map.
    return invalidEntries.size();
  }

  @Override
  public Set<String> getKeys()
  {
    // The copy is taken without the lock and can race with concurrent updates.
    return new HashSet<String>(invalidEntries.keySet());
  }

  @Override
  public long getOperationCount()
  {
    long result = 0;
    synchronized (invalidEntries)
    {
      for (OperationBean value : invalidEntries.values())
      {
        result += value.getOperations().size();
      }
    }
    return result;
  }

  @Override
  public boolean isExtendsCache()
  {
    return false;
  }

}
