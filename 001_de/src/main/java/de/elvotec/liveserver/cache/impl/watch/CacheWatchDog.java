package de.elvotec.liveserver.cache.impl.watch;

import de.elvotec.idea.bb.cache.CacheMXBean;
import de.elvotec.liveserver.cache.api.ConstraintsHolderCache;
import de.elvotec.liveserver.cache.api.watch.CacheWatchContext;
import de.elvotec.liveserver.cache.api.watch.CacheWatchable;
import de.elvotec.liveserver.cache.api.watch.CacheWatcher;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The service (CACHEWATCHDOG) that keeps the caches small: it processes each registered cache
 * periodically, and at once when a cache grows over the size allowed
 * ({@link #getWatcherUsedMem()}). A cache is then reduced to the minimum size.
 * <p/>
 * Settings: "reddot.idea.appserver.cache.watchdog.interval" (seconds, default 60),
 * "reddot.idea.appserver.cache.watchdog.maxmem" and ".minmem" (MB per cache; default a quarter and
 * a fifth of the heap).
 * <p/>
 * Its MBean (name=CacheWatchWorker) shows these sizes and the memory the watched caches use.
 */
public class CacheWatchDog extends DefaultWorker implements CacheWatchDogMBean {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);
    private static final long MB = 1024L * 1024L;

    /**
     * Caches registered directly; they are merged with the CacheWatcher register on each run. The
     * copy-on-write set lets caches register while a run iterates.
     */
    private final Set<CacheWatchable> watchables = new CopyOnWriteArraySet<CacheWatchable>();
    private volatile long sleepingTime = 60000L;
    /**
     * Defaults until configured: a quarter and a fifth of the maximum heap, e.g. a 1024 MB heap
     * gives 256 MB and about 204.8 MB.
     */
    private volatile long watcherUsedMem = Runtime.getRuntime().maxMemory() / 4;
    private volatile long minMem = Runtime.getRuntime().maxMemory() / 5;
    private volatile boolean forceNext;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        interConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        interConfig(context);
    }

    private void interConfig(ServiceConfiguration context) {
        // The interval is read in seconds and kept in milliseconds: 60 gives 60000.
        sleepingTime = context.getLong("reddot.idea.appserver.cache.watchdog.interval", 60L) * 1000L;
        long heap = Runtime.getRuntime().maxMemory();
        // Read in MB and kept in bytes; the default is whole MB of a quarter heap, e.g. a 1000 MB
        // heap gives 250 MB.
        watcherUsedMem = context.getLong("reddot.idea.appserver.cache.watchdog.maxmem", heap / 4 / MB) * MB;
        // minMem never exceeds watcherUsedMem, e.g. maxmem 100 and minmem 200 give 100 MB for
        // both.
        minMem = Math.min(watcherUsedMem, context.getLong("reddot.idea.appserver.cache.watchdog.minmem", heap / 5 / MB) * MB);
    }

    public void registerCacheWatchable(CacheWatchable watchable) {
        watchables.add(watchable);
    }

    public void unregisterCacheWatchable(CacheWatchable watchable) {
        watchables.remove(watchable);
    }

    /**
     * @return the size in bytes a cache may grow to before it is processed at once
     */
    public long getWatcherUsedMem() {
        return watcherUsedMem;
    }

    public long getWatcherMinMem() {
        return minMem;
    }

    /**
     * Only caches that are a CacheMXBean or a ConstraintsHolderCache count; any other cache adds
     * nothing to the total.
     */
    public long getTotalUsedMemory() {
        long result = 0;
        for (CacheWatchable watchable : getAllWatchables()) {
            if (watchable instanceof CacheMXBean) {
                result += ((CacheMXBean) watchable).getUsedMemory();
            } else if (watchable instanceof ConstraintsHolderCache) {
                result += ((ConstraintsHolderCache) watchable).getUsedMemory();
            }
        }
        return result;
    }

    public String[] getKeyValues() {
        return null;
    }

    /**
     * @return the name of the MBean, as the thread monitor reads it
     */
    public String getServiceName() {
        return "CacheWatchWorker";
    }

    /**
     * Processes the caches at once, as forced run.
     */
    @Override
    public void awake() {
        // The flag is set before the worker is woken so that the run it triggers sees it.
        forceNext = true;
        super.awake();
    }

    @Override
    public String getThreadName() {
        return "CacheWatchDog";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public long getSleepingTime() {
        return sleepingTime;
    }

    @Override
    public void process(WorkerProcessContext context) {
        // Read and reset at the start, so one awake() forces one run; an awake() during the run
        // forces the next one.
        boolean force = forceNext;
        forceNext = false;
        // This watch dog always has valid entries checked as well.
        CacheWatchContext watchContext = new CacheWatchContext(logger, minMem, force, true);
        for (CacheWatchable watchable : getAllWatchables()) {
            // A failing cache is logged and skipped so the remaining caches are still processed;
            // only RuntimeExceptions are caught.
            try {
                watchable.process(watchContext);
            } catch (RuntimeException e) {
                logger.warn("processing cache " + watchable.getName() + " failed", e);
            }
        }
        context.setProcessed(false);
    }

    /**
     * @return the registered caches and those of the {@link CacheWatcher}
     */
    private Set<CacheWatchable> getAllWatchables() {
        // The directly registered caches come first; a cache in both sets is processed only once
        // (by equals).
        Set<CacheWatchable> result = new LinkedHashSet<CacheWatchable>(watchables);
        result.addAll(CacheWatcher.getWatchables());
        return result;
    }
}
