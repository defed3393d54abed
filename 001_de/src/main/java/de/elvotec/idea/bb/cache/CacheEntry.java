package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@RevisionInfo(revision = "$Revision: 64739 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CacheEntry<T> implements CacheEntryBean, SmallCacheEntry {
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  /**
   * The {@link AbstractCache} holding this cache entry
   */
  private AbstractCache cache;
  /** the {@link AbstractCache} namedObjectsId to increment used memory when cache entry size changes */
  private long cacheNamedObjectsId;

  /** the key */
  private String key;

  /** the value */
  private T value;

  /** reference to external value */
  private CacheEntryValueReference<T> valueReference;

  /** the cache-size */
  private final AtomicLong size = new AtomicLong();

  /** The CreationPenalty of the cached element */
  private CacheConstants.CreationPenalty creationPenalty;

  /** flag with state of cacheEntry */
  private boolean isValid;

  /** the last usage time of the cache value in ms. */
  private AtomicLong lastUseTime;

  /** lease time of cache entry */
  private long leasingTime;

  private long enterTime;
  /** hitCount */
  private AtomicLong hitCount;

  /** lifetime scope */
  private CacheConstants.CacheScope ttlScope;

  /** list of all cacheEntries which depend on our validity */
  private List<CacheEntry<?>> dependentCacheEntries;

  /** list of all cacheEntries that our validity depends on */
  private List<CacheEntry<?>> parentCacheEntries;

  /** list of keys of all users of this cache entry */
  private Set<String> taskKeys;

  /** the thread id which produced this cache entry */
  private ThreadId id;

  /** ticket owner key if scope is ticket */
  private String scopeOwner;
  private final AtomicBoolean rebuildingEntry = new AtomicBoolean();
  private long staleTime;

  /** constructor */
  protected CacheEntry() {
    init(null);
  }

  /**
   * constructor
   *
   * @param aValue
   *          the value of the cache entry
   */
  public CacheEntry(T aValue) {
    init(aValue);
  }

  /** initialization of a cache entry. */
  protected final void init(T aValue) {
    lastUseTime = new AtomicLong(System.currentTimeMillis());
    isValid = true;
    hitCount = new AtomicLong();
    ttlScope = CacheConstants.CacheScope.TIMEOUT;
    leasingTime = -1;
    enterTime = System.currentTimeMillis();
    key = null;
    value = aValue;
    cache = null;
    this.cacheNamedObjectsId = -1L;
    this.valueReference = null;
    creationPenalty = CacheConstants.CreationPenalty.UNKNOWN;
    dependentCacheEntries = null;
    parentCacheEntries = null;
    id = null;
  }

  public ThreadId getThreadId() {
    return id;
  }

  public void setThreadId(ThreadId id) {
    this.id = id;
  }

  /**
   * get the cache
   *
   * @return the cache
   */
  public AbstractCache getCache() {
    return cache;
  }

  /**
   * set the cache
   *
   * @param aCache
   *          the cache to set
   */
  public void setCache(AbstractCache aCache) {
    cache = aCache;
    if (cache != null) {
      cacheNamedObjectsId = cache.getNamedObjectsId();
    }
  }

  /**
   * increment the size. In fact the size of the cache must to be changed only.<br>
   * Where it is additionally notified to the cache.
   *
   * @param aIncSize
   *          addition size
   */
  public final void incSize(long aIncSize) {
    size.addAndGet(aIncSize);
    if (getCache() != null) {
      getCache().incUsedMemory(cacheNamedObjectsId, aIncSize);
    }
  }

  public T getValueMember() {
    return value;
  }

  @Override
  public T getValue() {
    T result = value;
    // The stored file is read only when the in-memory value has been dropped. A read failure
    // returns null and marks the entry invalid instead of throwing.
    if (valueReference != null && value == null) {
      try {
        result = valueReference.getValue();
      } catch (Exception ex) {
        logLogger.info("", ex);
        setValid(false);
      }
    }
    return result;
  }

  /**
   * @param aValue
   *          the new value
   */
  public void setValue(T aValue) {
    value = aValue;
  }

  /**
   * set the cacheEntry key
   *
   * @param aKey
   *          the new key
   */
  public void setKey(String aKey) {
    key = aKey;
  }

  @Override
  public String getKey() {
    return key;
  }

  /**
   * @param valid
   *          the isValid to set
   */
  public void setValid(boolean valid) {
    this.isValid = valid;
  }

  @Override
  public long getLastUseTime() {
    return lastUseTime.get();
  }

  /**
   * set the last use time to now
   */
  public void updateLastUseTime() {
    lastUseTime.set(System.currentTimeMillis());
  }

  @Override
  public long getSize() {
    return size.get();
  }

  /**
   * Set the size of the cacheEntry
   * 
   * @param aSize
   */
  public final void setSize(long aSize) {
    size.set(aSize);
  }

  public long getHitCount() {
    return hitCount.get();
  }

  public final void incHitCount() {
    hitCount.incrementAndGet();
  }

  /**
   * @return the ttlScope
   */
  public CacheConstants.CacheScope getTtlScope() {
    return ttlScope;
  }

  /**
   * @param aTtlScope
   *          the ttlScope to set
   */
  public void setTtlScope(CacheConstants.CacheScope aTtlScope) {
    ttlScope = aTtlScope;
  }

  /**
   * @return the enterTime
   */
  public long getEnterTime() {
    return enterTime;
  }

  /**
   * @param enterTime
   *          the enterTime to set
   */
  public void setEnterTime(long enterTime) {
    this.enterTime = enterTime;
  }

  /**
   * @return the leasingTime
   */
  public long getLeasingTime() {
    return leasingTime;
  }

  /**
   * @param leasingTime
   *          the leasingTime to set
   */
  public void setLeasingTime(long leasingTime) {
    this.leasingTime = leasingTime;
  }

  public long getLastValidTime() {
    // Returns -1 when there is no leasing time. Otherwise it is the absolute time in ms, for
    // example enterTime 1000 + leasingTime 500 = 1500.
    return leasingTime == -1 ? -1 : enterTime + leasingTime;
  }

  @Override
  public boolean isValid() {
    // Invalidity is permanent here. Once the flag is false, none of these checks run again.
    if (isValid) {
      // An entry with TIMEOUT scope expires when its leasing time is 0, or when it is positive and
      // enterTime + leasingTime is already past. A leasing time of -1 never expires.
      if (isValid && ttlScope == CacheConstants.CacheScope.TIMEOUT && (leasingTime == 0L || (leasingTime > 0 && enterTime + leasingTime < System.currentTimeMillis()))) {
        isValid = false;
      }
      // The first invalid parent makes this entry invalid, and the labeled break stops checking
      // the rest. Because isValid() recurses up the parent chain, a cycle of parents would not
      // end.
      doCheckDepentendCacheEntries:
      if (isValid && parentCacheEntries != null && !parentCacheEntries.isEmpty()) {
        try {
          for (CacheEntry<?> parentEntry : parentCacheEntries) {
            if (parentEntry != null && !parentEntry.isValid()) {
              isValid = false;
              break doCheckDepentendCacheEntries;
            }
          }
        } catch (Exception ex) {
          logLogger.info("", ex);
          isValid = false;
        }
      }
      // When the value lives in a file, the entry stays valid only while that file exists.
      if (isValid && valueReference != null) {
        isValid = valueReference.isValid();
      }
    }
    return isValid;
  }

  public String getKeyValidString() {
    return isValid() ? "lblyes" : "lblNo";
  }

  public String getShortLogString() {
    MemoryMonitorStringBuilder text = new MemoryMonitorStringBuilder(" value class=")
        .append(value != null ? value.getClass().getName() : "none").append(" ttlScope=").append(ttlScope)
        .append(ttlScope == CacheConstants.CacheScope.TIMEOUT ? " leasingTime=" + leasingTime : "");
    if (dependentCacheEntries != null) {
      text.append(dependentCacheEntries.size()).append(" dependents=");
      for (CacheEntry<?> entry : dependentCacheEntries) {
        if (entry != null) {
          text.append(entry.getKey()).append("; ");
        }
      }
    }
    if (parentCacheEntries != null) {
      text.append(parentCacheEntries.size()).append(" parents=");
      for (CacheEntry<?> entry : parentCacheEntries) {
        if (entry != null) {
          text.append(entry.getKey()).append("; ");
        }
      }
    }
    return text.toString();
  }

  public CacheConstants.CreationPenalty getCreationPenalty() {
    return creationPenalty;
  }

  public void setCreationPenalty(CacheConstants.CreationPenalty creationPenalty) {
    this.creationPenalty = creationPenalty;
  }
  
  public CacheEntryValueReference<T> getReferenceValue() {
    return valueReference;
  }

  public List<CacheEntry<?>> getDependentCacheEntries() {
    return dependentCacheEntries;
  }

  public void setDependentCacheEntries(List<CacheEntry<?>> dependentCacheEntries) {
    this.dependentCacheEntries = dependentCacheEntries;
  }

  /**
   * Links both directions: this entry records the dependent, and the dependent records this entry
   * as a parent.
   */
  public void addDependentCacheEntry(CacheEntry<?> dependentCacheEntry) {
    if (dependentCacheEntry != null) {
      addDependentCacheEntryToList(dependentCacheEntry);
      dependentCacheEntry.addParentCacheEntryToList(this);
    }
  }

  /**
   * Adds in one direction only, and skips nulls and entries already in the list.
   */
  public void addDependentCacheEntryToList(CacheEntry<?> dependentCacheEntry) {
    if (dependentCacheEntry != null) {
      if (dependentCacheEntries == null) {
        dependentCacheEntries = new ArrayList<CacheEntry<?>>();
        dependentCacheEntries.add(dependentCacheEntry);
      } else if (!dependentCacheEntries.contains(dependentCacheEntry)) {
        dependentCacheEntries.add(dependentCacheEntry);
      }
    }
  }

  public List<CacheEntry<?>> getParentCacheEntries() {
    return parentCacheEntries;
  }

  public void setParentCacheEntries(List<CacheEntry<?>> parentCacheEntries) {
    this.parentCacheEntries = parentCacheEntries;
  }

  /**
   * Links both directions, the mirror of addDependentCacheEntry.
   */
  public void addParentCacheEntry(CacheEntry<?> parentCacheEntry) {
    if (parentCacheEntry != null) {
      addParentCacheEntryToList(parentCacheEntry);
      parentCacheEntry.addDependentCacheEntryToList(this);
    }
  }

  public void addParentCacheEntryToList(CacheEntry<?> parentCacheEntry) {
    if (parentCacheEntry != null) {
      if (parentCacheEntries == null) {
        parentCacheEntries = new ArrayList<CacheEntry<?>>();
        parentCacheEntries.add(parentCacheEntry);
      } else if (!parentCacheEntries.contains(parentCacheEntry)) {
        parentCacheEntries.add(parentCacheEntry);
      }
    }
  }

  protected long getCacheNamedObjectsId() {
    return cacheNamedObjectsId;
  }
  /**
   * destroy a CacheEntry
   */
  public void destroy() {
    size.set(0);
  }

  /**
   * Returns a copy, so callers cannot change the internal set. The result is empty, never null,
   * when there are no keys.
   */
  public Set<String> getTaskKeys() {
    Set<String> result = new HashSet<String>();
    if (taskKeys != null) {
      result.addAll(taskKeys);
    }
    return result;
  }

  public void addTaskKey(String taskKey) {
    if (taskKeys == null) {
      taskKeys = new HashSet<String>();
    }
    taskKeys.add(taskKey);
  }

  public void addTaskKeys(Collection<String> taskKeysToAdd) {
    if (taskKeysToAdd != null) {
      if (taskKeys == null) {
        taskKeys = new HashSet<String>();
      }
      taskKeys.addAll(taskKeysToAdd);
    }

  }

  @Override
  public String getValueToString() {
    String result = "";
    if (value != null) {
      result = value.toString();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CacheEntry [");
    builder.append("hitCount=");
    builder.append(hitCount);
    builder.append(", key=");
    builder.append(key);
    builder.append(", size=");
    builder.append(size);
    builder.append("]");
    return builder.toString();
  }

  public String getScopeOwner() {
    return scopeOwner;
  }

  public void setScopeOwner(String scopeOwner) {
    this.scopeOwner = scopeOwner;
  }

  public boolean isRebuildingEntry() {
    return rebuildingEntry.get();
  }

  public void setRebuildingEntry(boolean regenerate) {
    rebuildingEntry.set(regenerate);
  }

  public void setStaleTime(long staleTime) {
    this.staleTime = staleTime;
  }

  public long getStaleTime() {
    return staleTime;
  }
  
  public int internalizeValue() {
    int errorCode = 0; 
    
    return errorCode;
  }
  
  /** writes a serializable value to a file and keeps only a reference to it */
  public void externalizeValue() {
    if ((value != null) && (value instanceof Serializable) && (valueReference == null)) {
      try {
        // The name is made unique by the current time and the hash code. The builder adds a suffix
        // if the file already exists.
        String filename = "value" + System.currentTimeMillis() + "_" + hashCode();
        valueReference = new CacheEntryValueReference<T>();
        long savedSize = valueReference.buildReference(cache.getExternalValueDir(), filename, this);
        // The builder shrinks the entry to a fixed size and returns the bytes saved, so the
        // cache's used memory drops by the same amount.
        incSize(-savedSize);
      } catch (Throwable ex) {
        logLogger.info("", ex);
        valueReference = null;
        setValid(false);
      }
      value = null;
    }
  }

  /** @return the size of the externalized value, or -2 if there is no value reference */
  public long getExternalSize() {
    long result = -2L;
    if (valueReference != null) {
      result = valueReference.getValueSize();
    }
    return result;
  }
}
