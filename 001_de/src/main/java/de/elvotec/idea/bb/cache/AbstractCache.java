/*
 * Keeps named cache entries in memory, tracks their total size and lookup statistics, and lets
 * groups of entries be invalidated through task keys. Binding and unbinding go through one
 * monitor. It guards the current CacheData (the key map and the task key index), the memory total
 * and the generation counter. Unbinding an entry also unbinds every entry recorded as its
 * dependent. The service lifecycle must run init, then config, then start: init builds the
 * counters and the cache processor, config fetches the watchdog, cluster service and server info,
 * and start registers with them; the watchdog then calls process.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.cache.api.watch.CacheProcessor;
import de.elvotec.liveserver.cache.api.watch.CacheWatchContext;
import de.elvotec.liveserver.cache.api.watch.CacheWatchable;
import de.elvotec.liveserver.cache.impl.watch.CacheWatchDog;
import de.elvotec.liveserver.cache.impl.watch.DefaultCacheProcessor;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.IdentityHashSet;
import de.elvotec.util.discovery.AbstractDefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@RevisionInfo(
        revision = "$Revision: 65647 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractCache extends AbstractDefaultService implements CacheWatchable, MessageListener, CacheMXBean, Cache {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

    /**
     * Bytes per megabyte, used to turn the configured minimum memory into bytes.
     */
    public static final long MB = 1048576L;

    /**
     * Lock for every change to the entry map, the task key index, the memory total and the
     * generation counter.
     */
    private final Object monitor = new Object();

    /**
     * Generation number of the current entry map; resetEntries increments it so that incUsedMemory
     * ignores memory updates tagged with an older generation.
     */
    private long namedObjectsId;

    /**
     * Minimum memory in bytes, set by reconfig from a value given in megabytes.
     */
    private long minMemory;

    private String name;

    /**
     * Sum of the sizes of all bound entries, whether valid or invalidated.
     */
    private AtomicLong usedMemory;

    private AtomicLong bindCount;

    private AtomicLong lookupCount;

    private AtomicLong hitCount;

    private AtomicLong mishitCount;

    private CacheProcessor cacheProcessor;

    private ClusterCommunicationService dsClusterCommunicationService;

    private CacheWatchDog cacheWatchDog;

    private ServerInfo serverInfo;

    /**
     * Time of the last clear done because the server was isolated; it is zero until the first one,
     * so the first isolated check clears at once.
     */
    private long lastShunnedProcessed;
    /**
     * Current generation of contents, replaced as a whole by resetEntries.
     */
    private CacheData cacheData;


    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        cacheData = new CacheData(name);
        this.minMemory = 0l;
        this.name = getClass().getName();
        this.namedObjectsId = 1L;
        this.usedMemory = new AtomicLong();
        this.bindCount = new AtomicLong();
        this.lookupCount = new AtomicLong();
        this.hitCount = new AtomicLong();
        this.mishitCount = new AtomicLong();
        this.cacheProcessor = buildCacheProcessor();
        cacheProcessor.init(initcontext);
    }

    public String[] getKeyValues() {
        return new String[]{"type=cache"};
    }

    public String getServiceName() {
        return getName();
    }

    @Override
    public int getEntrySize() {
        CacheData data = getCacheData();
        return data.getNamedObjects().size();
    }

    public abstract String getMinMemKey();

    public abstract Logger getLogger();

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, CacheEntry<?>> getNamedObjects() {
        CacheData data = getCacheData();
        return data.getNamedObjects();
    }

    public long getMinMemory() {
        return minMemory;
    }

    public void setMinMemory(long minMemory) {
        this.minMemory = minMemory;
    }

    @Override
    public long getUsedMemory() {
        return usedMemory.get();
    }

    /**
     * Applies delta only when id matches the current generation. After a reset, a change tagged
     * with the old id (say 1, once the id is 2) changes nothing.
     */
    public void incUsedMemory(long id, long delta) {
        synchronized (getMonitor()) {
            if (id == namedObjectsId) {
                usedMemory.addAndGet(delta);
                long maxMem = 0;
                // A positive value from the watchdog acts as a limit, and exceeding it wakes the
                // watchdog early; with zero or no watchdog the check is skipped.
                if (cacheWatchDog != null) {
                    maxMem = cacheWatchDog.getWatcherUsedMem();
                }
                if (maxMem > 0) {
                    if (usedMemory.get() > maxMem) {
                        cacheWatchDog.awake();
                    }
                }
                // Clamps a negative total to zero only when no entries remain. For example, 100
                // minus 150 with an empty map gives 0, while with entries left the negative value
                // stays.
                if (usedMemory.get() < 0 && getCurrentNumberOfEntries() == 0) {
                    usedMemory.set(0);
                }
            }
        }
    }

    public CacheProcessor getCacheProcessor() {
        return cacheProcessor;
    }

    public Object getMonitor() {
        return monitor;
    }

    public void clearAllCaches() {
        resetEntries();
    }

    @Override
    public void resetEntries() {
        synchronized (getMonitor()) {
            // References are destroyed from a snapshot of the old map before that map is dropped.
            destroyValueReferences();
            if (logger.isInfoEnabled()) {
                logEntry("resetEntries", null);
            }
            // Swapping in a new CacheData drops the key map and the task key index together.
            cacheData = new CacheData(name);
            // Brings the total to zero while the old generation id still matches; the id is
            // incremented last.
            incUsedMemory(getNamedObjectsId(), -usedMemory.get());
            usedMemory.set(0l);
            namedObjectsId++;
        }
    }

    /**
     * Overridable factory; the default processor is bound to this cache.
     */
    public CacheProcessor buildCacheProcessor(){
        DefaultCacheProcessor result = new DefaultCacheProcessor();
        result.setCache(this);
        return result;
    }
    /**
     * Copies the entries first so that destroying references does not iterate the live map; null
     * entries and entries without a reference are skipped.
     */
    private void destroyValueReferences() {
        List<CacheEntry<?>> cacheEntries = new ArrayList<CacheEntry<?>>(getCacheData().getNamedObjects().size());
        addCacheEntries(cacheEntries);
        for (final CacheEntry<?> entry : cacheEntries) {
            if (entry != null) {
                final CacheEntryValueReference<?> ref = entry.getReferenceValue();
                if (ref != null) {
                    ref.destroyReference();
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }





    public int invalidateTaskKey(String taskKey) {
        return invalidateTaskKey(taskKey, null);
    }

    /**
     * Invalidates the entry whose key equals taskKey, counting 1 if it exists even when it is
     * already invalid. Then it invalidates every still-valid entry indexed under taskKey that
     * shouldInvalidate accepts. With an entry named A and two valid entries tagged A, the result
     * is 3. The entries stay bound and keep their memory.
     */
    public int invalidateTaskKey(String taskKey, Object params) {
        int result;
        synchronized (getMonitor()) {
            result = (invalidate(taskKey) == null) ? 0 : 1;
            final Set<CacheEntry<?>> taskKeySet = getCacheData().getTaskKeys().get(taskKey);
            if (taskKeySet != null && !taskKeySet.isEmpty()) {
                for (CacheEntry<?> taskKeyEntry : taskKeySet) {
                    // An entry named taskKey that is also tagged with it was just made invalid, so
                    // it is not counted twice.
                    if (taskKeyEntry != null && (taskKeyEntry.isValid()) && shouldInvalidate(taskKeyEntry, params)) {
                        taskKeyEntry.setValid(false);
                        result++;
                        logger.trace("Cache Component invalidate one entry ", new Object[]{});
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hook for subclasses to filter by params; the base accepts every entry.
     */
    protected boolean shouldInvalidate(CacheEntry<?> taskKeyEntry, Object params) {
        boolean result = true;
        return result;
    }

    public int getCurrentNumberOfEntries() {
        return getCacheData().getNamedObjects().size();
    }

    @Override
    public long getBindCount() {
        return bindCount.get();
    }

    @Override
    public long getLookupCount() {
        return lookupCount.get();
    }

    public void incLookupCount() {
        lookupCount.incrementAndGet();
    }

    @Override
    public long getHitCount() {
        return hitCount.get();
    }

    @Override
    public long getMishitCount() {
        return mishitCount.get();
    }

    public void incMishitCount() {
        mishitCount.incrementAndGet();
    }

    public void incHitCount() {
        hitCount.incrementAndGet();
    }

    public void incBindCount() {
        bindCount.incrementAndGet();
    }

    public CacheEntry<?> bindEntry(final String key, final CacheEntry<?> entry) {
        return bindEntry(key, entry, (List<CacheEntry<?>>) null);
    }

    public CacheEntry<?> bindEntry(String key, CacheEntry<?> entry, CacheEntry<?> parentEntry) {
        // A null parent fails containsEntry, so the new entry is then stored as invalid.
        List<CacheEntry<?>> parentEntries = new ArrayList<CacheEntry<?>>();
        parentEntries.add(parentEntry);
        return bindEntry(key, entry, parentEntries);
    }

    @Override
    public void changeUsedMemory(SmallCacheEntry entry, long newSize) {
        long oldSize = entry.getSize();
        synchronized (getMonitor()) {
            if (getCacheData().getNamedObjects().get(entry.getKey()) == entry) {
                incUsedMemory(namedObjectsId, -oldSize + newSize);
                CacheEntry<?> cacheEntry = (CacheEntry<?>) entry;
                cacheEntry.setSize(newSize);
            }
        }
    }

    /**
     * Any entry already bound under key is unbound first, along with its dependents, and returned.
     * If the new entry is invalid nothing is stored, so the key ends up empty. A null key or entry
     * throws NullPointerException.
     */
    public CacheEntry<?> bindEntry(final String key, final CacheEntry<?> entry, final List<CacheEntry<?>> parentEntries) {
        if (key == null) {
            throw new NullPointerException("Cache=" + getName() + " ***Cannot bind with null key");
        }
        if (entry == null) {
            throw new NullPointerException("Cache=" + getName() + " key=" + key + " ***Cannot bind null object");
        }
        CacheEntry<?> previousEntry;
        synchronized (getMonitor()) {
            previousEntry = internUnbind(key);
            if (entry.isValid()) {
                // The size is read before the entry is linked, and the same value is added to the
                // total.
                long newSize = entry.getSize();
                getCacheData().getNamedObjects().put(key, entry);
                entry.setKey(key);
                entry.setCache(this);
                if (parentEntries != null && !parentEntries.isEmpty()) {
                    for (CacheEntry<?> parentEntry : parentEntries) {
                        // A parent that is not bound or not valid makes the new entry invalid, but
                        // the entry stays stored and counted in memory.
                        if (containsEntry(parentEntry) && parentEntry.isValid()) {
                            entry.addParentCacheEntry(parentEntry);    //adds this entry as dependent to the parent entry
                        } else {
                            entry.setValid(false);
                        }
                    }
                }
                incUsedMemory(namedObjectsId, newSize);
                if (logger.isTraceEnabled()) {
                    logEntry("bind", entry);
                }
                // Indexes the entry under the task keys it already carries.
                addRedundantFastAccessInformations(key, entry);
                bindCount.incrementAndGet();
            }
        }
        return previousEntry;
    }

    /**
     * Does nothing when no entry is bound under cacheKey; otherwise records the tag both in the
     * index and on the entry.
     */
    public void addTaskKey(String cacheKey, String taskKey) {
        synchronized (getMonitor()) {
            @SuppressWarnings("unchecked")
            CacheEntry<?> entry = getCacheData().getNamedObjects().get(cacheKey);
            if (entry != null) {
                Set<CacheEntry<?>> taskKeyList = getCacheData().getTaskKeys().get(taskKey);
                if (taskKeyList == null) {
                    taskKeyList = new IdentityHashSet<CacheEntry<?>>();
                    getCacheData().getTaskKeys().put(taskKey, taskKeyList);
                }
                taskKeyList.add(entry);
                entry.addTaskKey(taskKey);
            }
        }
    }

    protected void addTaskKeys(String cacheKey, Set<String> taskKeysToAdd) {
        synchronized (getMonitor()) {
            CacheEntry<?> entry = getCacheData().getNamedObjects().get(cacheKey);
            addTaskKeysNoSync(entry, taskKeysToAdd);
        }
    }

    protected void addTaskKeys(CacheEntry<?> entry, Set<String> taskKeysToAdd) {
        synchronized (getMonitor()) {
            addTaskKeysNoSync(entry, taskKeysToAdd);
        }
    }

    /**
     * The caller must hold the monitor; a null entry, such as one from an unknown cacheKey, is
     * ignored.
     */
    private void addTaskKeysNoSync(CacheEntry<?> entry, Set<String> taskKeysToAdd) {
        if (entry != null) {
            for (String taskKey : taskKeysToAdd) {
                Set<CacheEntry<?>> taskKeyList = getCacheData().getTaskKeys().get(taskKey);
                if (taskKeyList == null) {
                    taskKeyList = new IdentityHashSet<CacheEntry<?>>();
                    getCacheData().getTaskKeys().put(taskKey, taskKeyList);
                }
                taskKeyList.add(entry);
                entry.addTaskKey(taskKey);
            }
        }
    }

    /**
     * Unlike addTaskKey, this only fills the index from the entry's own keys and adds no keys to
     * the entry; bindEntry calls it under the monitor.
     */
    public void addRedundantFastAccessInformations(String key, CacheEntry<?> entry) {
        Collection<String> myTaskKeys = getTaskKeys(key, entry);
        if (myTaskKeys != null && !myTaskKeys.isEmpty()) {
            for (String taskKey : myTaskKeys) {
                Set<CacheEntry<?>> taskKeyList = getCacheData().getTaskKeys().get(taskKey);
                if (taskKeyList == null) {
                    taskKeyList = new IdentityHashSet<CacheEntry<?>>();
                    getCacheData().getTaskKeys().put(taskKey, taskKeyList);
                }
                taskKeyList.add(entry);
            }
        }
    }

    /**
     * Removes the entry from each task key set it is tagged with, drops sets that become empty,
     * and destroys its value reference.
     */
    protected <T> void removeRedundantFastAccessInformations(String key, CacheEntry<T> entry) {
        if (entry != null) {
            Collection<String> myTaskKeys = getTaskKeys(key, entry);
            if (myTaskKeys != null) {
                for (String taskKey : myTaskKeys) {
                    removeTaskKeyEntry(taskKey, entry);
                }
            }
            CacheEntryValueReference<T> ref = entry.getReferenceValue();
            if (ref != null) {
                ref.destroyReference();
            }
        }
    }

    /**
     * Overridable source of an entry's task keys; the base ignores key.
     */
    public Set<String> getTaskKeys(String key, CacheEntry<?> cacheEntry) {
        return cacheEntry.getTaskKeys();
    }

    /**
     * Hook called inside the monitor after each removal from the map, receiving null when the key
     * was not bound.
     */
    public void postRemoveEntry(String key, CacheEntry<?> previousEntry) {
    }

    private void removeTaskKeyEntry(String key, CacheEntry<?> entry) {
        Set<CacheEntry<?>> taskKeySet = getCacheData().getTaskKeys().get(key);
        if (taskKeySet != null) {
            taskKeySet.remove(entry);
            if (taskKeySet.isEmpty()) {
                getCacheData().getTaskKeys().remove(key);
            }
        }
    }

    /**
     * Checks only that some entry is bound under the same key, not that it is this object.
     */
    public <T> boolean containsEntry(CacheEntry<T> entry) {
        return (entry != null && getCacheData().getNamedObjects().containsKey(entry.getKey()));
    }

    public <T> CacheEntry<T> lookupEntry(String key) {
        return lookupEntry(key, true);
    }

    public <T> CacheEntry<T> lookupEntry(String key, boolean validOnly) {
        return lookupEntry(key, validOnly, true);
    }

    /**
     * With validOnly, an invalid entry counts as a miss. So does one whose direct value is null
     * while its reference value exists but is invalid. With doStatistics, each call adds one
     * lookup and then either one hit (also on the entry) or one miss.
     */
    protected <T> CacheEntry<T> lookupEntry(String key, boolean validOnly, boolean doStatistics) {
        CacheEntry<?> entry;
        // May be we should synchronise following statement to guarantee that
        // each thread receive all of the writes by a notifying thread prior to releasing the same monitor
        entry = getCacheData().getNamedObjects().get(key);
        if (entry != null && validOnly) {
            if (!entry.isValid()
                    || (entry.getValueMember() == null && entry.getReferenceValue() != null && !entry.getReferenceValue().isValid())) {
                entry = null;
            }
        }
        if (doStatistics) {
            lookupCount.incrementAndGet();
            if (entry != null) {
                hitCount.incrementAndGet();
                entry.incHitCount();
            } else {
                mishitCount.incrementAndGet();
            }
        }
        return (CacheEntry<T>) entry;
    }

    /**
     * Raw read with no validity check and no statistics.
     */
    public CacheEntry<?> getEntry(String key) {
        return getCacheData().getNamedObjects().get(key);
    }

    @Override
    public <T> T lookup(String key) {
        return lookup(key, true);
    }

    public <T> T lookup(String key, boolean validOnly) {
        return lookup(key, validOnly, true);
    }

    /**
     * Returns null on a miss.
     */
    public <T> T lookup(String key, boolean validOnly, boolean doStatistics) {
        CacheEntry<T> entry = lookupEntry(key, validOnly, doStatistics);
        return (entry == null) ? null : entry.getValue();
    }

    public void addCacheEntries(Collection<CacheEntry<?>> cacheEntries) {
        // The emptiness check runs without the lock as a fast path; the copy itself is made under
        // the monitor.
        if (!getCacheData().getNamedObjects().isEmpty()) {
            synchronized (getMonitor()) {
                for (CacheEntry<?> entry : getCacheData().getNamedObjects().values()) {
                    cacheEntries.add(entry);
                }
            }
        }
    }

    public Iterator<String> keyIterator() {
        Iterator<String> result;
        if (!getCacheData().getNamedObjects().isEmpty()) {
            synchronized (getMonitor()) {
                // Returns an iterator over a copy of the keys, so later binds do not affect it and
                // removing through it changes nothing in the cache.
                result = new HashSet(getCacheData().getNamedObjects().keySet()).iterator();
            }
        } else {
            result = new HashSet().iterator();
        }
        return result;
    }

    public <T> SmallCacheEntry unbind(CacheEntry<T> entry) {
        return unbind(entry.getKey());
    }

    @Override
    public SmallCacheEntry unbind(String key) {
        return internUnbind(key);
    }

    /**
     * Under the monitor it removes the entry, calls the postRemoveEntry hook, subtracts the size,
     * marks the entry invalid, takes it out of the task key index and destroys it. Outside that
     * block, dependents are unbound recursively by key, which also removes their own dependents.
     * Finally the entry is detached from the cache.
     */
    private <T> CacheEntry<T> internUnbind(String key) {
        CacheEntry<T> previousEntry;
        synchronized (getMonitor()) {
            previousEntry = (CacheEntry<T>) getCacheData().getNamedObjects().remove(key);
            postRemoveEntry(key, previousEntry);
            if (previousEntry != null) {
                incUsedMemory(namedObjectsId, -previousEntry.getSize());
                previousEntry.setValid(false);
                removeRedundantFastAccessInformations(key, previousEntry);
                previousEntry.destroy();
            }
        }
        if (previousEntry != null) {
            if (previousEntry.getDependentCacheEntries() != null) {
                for (CacheEntry<?> dependentEntry : previousEntry.getDependentCacheEntries()) {
                    internUnbind(dependentEntry.getKey());
                }
            }
            previousEntry.setCache(null);
        }
        if (logger.isTraceEnabled()) {
            logEntry("invalidate key=" + key, previousEntry);
        }
        return previousEntry;
    }

    /**
     * Marks the entry invalid but leaves it bound with its memory counted; validOnly lookups miss
     * it until it is rebound.
     */
    public CacheEntry<?> invalidate(String key) {
        CacheEntry<?> previousEntry;
        synchronized (getMonitor()) {
            previousEntry = getCacheData().getNamedObjects().get(key);
            if (previousEntry != null) {
                previousEntry.setValid(false);
            }
        }
        if (logger.isTraceEnabled()) {
            logEntry("invalidate key=" + key, previousEntry);
        }
        return previousEntry;
    }

    public String getReadableBestId() {
        return "Cache name=" + getName() + " hash=" + hashCode() + " usedMemory=" + getUsedMemory();
    }

    protected void logEntry(String text, CacheEntry<?> entry) {
        logger.trace("Cache {} {}{} usedMemory={}", new Object[]{getName(), text,
                (entry == null) ? "" : (" key=" + entry.getKey() + " entry=" + entry.getShortLogString()),
                getUsedMemory()});
    }

    public void logStatus(String initialText) {
        logger.info("{} usedMemory={} minMemory={} lookups={} mishit={}", new Object[]{initialText, getUsedMemory(),
                getMinMemory(), getLookupCount(), getMishitCount()});
    }

    /**
     * Directory named after this cache under the base cache directory.
     */
    public File getExternalValueDir() {
        return FileAccessUtils.createFile(FileNames.getBaseCacheDir(), getName());
    }

    public long getNamedObjectsId() {
        return namedObjectsId;
    }

    @Override
    public void start() {
        super.start();
        dsClusterCommunicationService.registerMessageListener(this);
        if (cacheWatchDog != null) {
            cacheWatchDog.registerCacheWatchable(this);
        }
        cacheProcessor.start();
    }

    @Override
    public void stop() {
        // Stops the processor first and unregisters in the reverse order of start.
        cacheProcessor.stop();
        if (cacheWatchDog != null) {
            cacheWatchDog.unregisterCacheWatchable(this);
        }
        if (dsClusterCommunicationService != null) {
            dsClusterCommunicationService.unregisterMessageListener(this);
        }
        super.stop();
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // Services are looked up here, before start, and the processor receives the same context.
        cacheWatchDog = context.getService(CacheWatchDog.class);
        dsClusterCommunicationService = context.getService(DSClusterCommunicationService.class);
        serverInfo = context.getService(ServerInfo.class);
        cacheProcessor.config(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // The value is in megabytes with a default of 0, so 5 becomes 5242880 bytes; the key comes
        // from the subclass.
        setMinMemory(context.getLong(getMinMemKey(), 0) * MB);
        getLogger().info("Cache minMem={}", Long.toString(getMinMemory()) + " cache=" + getName());
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
        cacheProcessor.reconfig(context);
    }

    public void process(CacheWatchContext cacheWatchContext) {
        // While the server is isolated, clears everything at most once per ten MIN units of
        // BasicStringTool.Times and skips the processor for that call. Between such clears, and
        // whenever the server is not isolated, the processor runs.
        if (serverInfo.getLockServerStatus() == ServerInfo.LockServerStatus.ISOLATED
                && lastShunnedProcessed + 10 * BasicStringTool.Times.MIN.getValue() < System.currentTimeMillis()) {
            getLogger().info("Cache.process: {} ISOLETED clear cache", getName());
            lastShunnedProcessed = System.currentTimeMillis();
            resetEntries();
            return;
        }
        cacheProcessor.process(cacheWatchContext);
    }

    public NotificationResult handleNotification(Notification notification) {
        // Only RPC notifications are invoked against this cache; every other type gets the ignore
        // result.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.RPC) {
            RPCMessage rCPMessage = (RPCMessage) notification;
            result = ClusterCommunicationUtils.invoke(rCPMessage, this, logger);
        }
        return result;
    }

    private CacheData getCacheData() {
        // Reads the field once so that a caller works on one CacheData even if resetEntries swaps
        // it meanwhile.
        CacheData result = cacheData;
        return result;
    }

    /**
     * Counts valid entries only, so it can be lower than the used memory total: a valid entry of
     * 10 plus an invalidated one of 20 gives 10 here and 30 there.
     */
    public long calculateTotalSize() {
        long result = 0;
        synchronized (getMonitor()) {
            for (CacheEntry<?> entry : getCacheData().getNamedObjects().values()) {
                if (entry.isValid()) {
                    result += entry.getSize();
                }
            }
        }
        return result;
    }

    @Override
    public List<CacheEntryBean> getCacheEntries() {
        List<CacheEntryBean> result = new ArrayList<CacheEntryBean>();
        List<CacheEntry<?>> cacheEntries = new ArrayList<CacheEntry<?>>();
        addCacheEntries(cacheEntries);
        result.addAll(cacheEntries);
        return result;
    }

    /**
     * Only removes the map entry; unlike unbind, it leaves the memory total, the task key index,
     * dependents and the entry itself untouched.
     */
    public void forceRemove(String key) {
        synchronized (getMonitor()) {
            getCacheData().getNamedObjects().remove(key);
        }
    }

    @Override
    public String toString() {
        return "Cache{" +
                "name=" + name +
                ", usedMemory=" + usedMemory +
                ", bindCount=" + bindCount +
                ", lookupCount=" + lookupCount +
                ", hitCount=" + hitCount +
                ", mishitCount=" + mishitCount +
                '}';
    }

    @Override
    public boolean isExtendsCache() {
        return true;
    }


}
