/*
 * Runs one sweep over a cache. It gathers the cache's entries into a set ordered by the LRU
 * comparator and unbinds every entry the variant helper rejects. While the running size stays
 * above a memory floor, it externalizes or unbinds the remaining entries according to their
 * creation penalty. In passes that check external files, it records the file names referenced by
 * entries and deletes every file in the cache's external value directory that no entry refers to.
 * setCache and config must both run before process, which reads the cache and the variant helper.
 * The check interval is held in milliseconds.
 */
package de.elvotec.liveserver.cache.impl.watch;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.CacheEntryLRUComparator;
import de.elvotec.idea.bb.cache.CacheEntryValueReference;
import de.elvotec.idea.bb.cache.SmallCacheEntry;
import de.elvotec.idea.bb.cache.VariantCacheHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.cache.api.watch.CacheProcessor;
import de.elvotec.liveserver.cache.api.watch.CacheWatchContext;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.util.discovery.AbstractDefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SubService;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Default cache processor implementation 
 */
@RevisionInfo(revision = "$Revision: 63986 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultCacheProcessor extends AbstractDefaultService implements SubService, CacheProcessor {
    /**
     * Orders the entries of each pass. As the TreeSet comparator it also decides which entries
     * count as duplicates, since entries it compares as equal are kept only once in the set.
     */
    private final Comparator<SmallCacheEntry> standardEntryComparator;

    /**
     * Time in milliseconds of the last completed external file check; 0 means none has run yet, so
     * the next valid-entry pass checks files.
     */
    private long lastRefChecktime = 0L;

    /**
     * Milliseconds between external file checks; init sets 30 minutes and internConfig derives it
     * from a value in minutes.
     */
    private long externalCheckInterval;

    private AbstractCache cache;

    /**
     * Decides whether an entry's variant is still valid; it is looked up in config, so process
     * depends on config having run.
     */
    private VariantCacheHelper variantCacheHelper;

    public DefaultCacheProcessor() {
        standardEntryComparator = new CacheEntryLRUComparator();
    }

    public void setCache(AbstractCache cache) {
        this.cache = cache;
    }

    public long getExternalCheckInterval() {
        return externalCheckInterval;
    }

    public void setExternalCheckInterval(long externalCheckInterval) {
        this.externalCheckInterval = externalCheckInterval;
    }

    /**
     * Recomputes the size from all entries and compares it with the tracked used memory under the
     * cache monitor, so both reads see the same state. On a mismatch it logs both values and
     * prints the cache name with the difference; for example, tracked 5000 against computed 4800
     * prints name:200.
     */
    private void checkSize(CacheWatchContext cacheWatchContext) {
        synchronized (cache.getMonitor()) {
            long currentSize = cache.calculateTotalSize();
            long totalSize = cache.getUsedMemory();
            if (currentSize != totalSize) {
                Logger log = cacheWatchContext.getLogger();
                log.critical("DefaultCacheProcessor.checkSize: name={}, cacheSize={}, target size={}", new Object[] { cache.getName(),
                        Long.valueOf(totalSize), Long.valueOf(currentSize) });
                Console.out.println(cache.getName() + ":" + (totalSize - currentSize));
            }
        }
    }

    @Override
    public void process(CacheWatchContext cacheWatchContext) {
        Logger log = cacheWatchContext.getLogger();

        // External file check runs only in passes that handle valid entries (they collect the
        // referenced names), and then when forced, on the first pass (lastRefChecktime still 0) or
        // once the interval has passed; with the default 30 minutes that is 1,800,000 ms after the
        // last check.
        boolean checkExternalFiles = cacheWatchContext.handleValidEntries() && (cacheWatchContext.isForce() || lastRefChecktime == 0L || (lastRefChecktime + externalCheckInterval) < System.currentTimeMillis());
        // Maps a bare file name to the entry referencing it; it is filled only when
        // checkExternalFiles is true and read by the directory sweep at the end.
        Map<String, CacheEntry> filenames = new HashMap<String, CacheEntry>(100);

        if (log.isInfoEnabled()) {
            log.info("process:" + cache.getName() + " checkExternal:" + checkExternalFiles + ";force=" + cacheWatchContext.isForce(), new Object[0]);
        }

        // The loop walks this locally built set rather than the cache itself, and entries are
        // visited in comparator order.
        Collection<CacheEntry<?>> cacheEntries = new TreeSet<CacheEntry<?>>(standardEntryComparator);
        cache.addCacheEntries(cacheEntries);

        // Running estimate: each unbind subtracts the entry's size, so the floor check below stops
        // freeing once enough is released, without recomputing the total.
        long totalCacheSize = cache.getUsedMemory(); // get cache size easily
        long minMem = cacheWatchContext.getMinMem();
        long releasedSize = 0L;

        // A positive per-cache minimum overrides the context's floor; 0 or less keeps the context
        // value.
        if (cache.getMinMemory() > 0L) { // handle special min memory size for freeing cache
            minMem = cache.getMinMemory();
        }

        // Counts only entries released by the STALE/UNKNOWN branch; entries removed for an invalid
        // variant add to releasedSize but not to count.
        long count = 0;
        for (CacheEntry<?> entry : cacheEntries) {
            if (log.isTraceEnabled()) {
                log.trace("CacheProcessor.process: " + cache.getName() + " entry=" + entry, new Object[0]);
            }

            try {
                // This check runs in every pass, including when handleValidEntries is false, and a
                // rejected entry skips the rest of the loop body.
                if (!variantCacheHelper.isVariantEntryValid(entry)) {
                    // remove invalid entries belonging to non existing variants
                    totalCacheSize -= entry.getSize();
                    releasedSize += entry.getSize();
                    cache.unbind(entry);
                    continue;
                }

                if (cacheWatchContext.handleValidEntries()) {
                    // handle valid versions
                    if (checkExternalFiles) {
                        // Only entries whose reference holds a file are recorded, keyed by the
                        // file's name without its directory. A second entry with the same file
                        // name replaces the first in the map.
                        CacheEntryValueReference ref = entry.getReferenceValue();
                        if (ref != null && ref.getId() != null) {
                            File file = ref.getId();

                            String fileName = file.getName();
                            filenames.put(fileName, entry);
                        }
                    }

                    // Frees only while the running size is above the floor, only entries still in
                    // the cache, and only entries without an external reference. Example: size 120
                    // MB, floor 100 MB, UNKNOWN entries of 15 MB each; the first two are unbound,
                    // leaving 90 MB, and later entries stay.
                    if (totalCacheSize > minMem && cache.containsEntry(entry) && entry.getReferenceValue() == null) {
                        // The IMPOSSIBLE branch does not lower totalCacheSize, so later entries
                        // still see the same size.
                        switch (entry.getCreationPenalty()) {
                            case IMPOSSIBLE:
                                // cannot be recreated, so move the value to external storage
                                entry.externalizeValue();
                                break;
                            case STALE:
                            case UNKNOWN:
                                // An entry that is being rebuilt is kept; any other entry is
                                // marked invalid before it is unbound.
                                if (!entry.isRebuildingEntry()) {
                                    totalCacheSize -= entry.getSize();
                                    releasedSize += entry.getSize();
                                    entry.setValid(false);
                                    cache.unbind(entry);
                                    count++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable per entry logs a failure on one entry and moves on to the
                // next.
                log.critical("process: unexpected Exception occurs", t);
            }
        }

        // A system event is written only when something was invalidated or released.
        if (count > 0 || releasedSize > 0) {
            SystemEventLogger.info("cache.{}: time={}; invalid.entries={}; released.size={}", new Object[] { cache.getName(), System.currentTimeMillis(), count,
                    releasedSize });
        }

        if (log.isInfoEnabled()) {
            // The released size is logged in KB by integer division, so 1536 bytes shows as 1.
            log.info("process: entries=" + cacheEntries.size() + ", invalid entries=" + count + ", cache=" + cache.getName() + " released(" + (releasedSize / 1024)
                    + ")", new Object[0]);
        }

        if (checkExternalFiles) {
            // handle external files
            File dir = cache.getExternalValueDir();
            // If the directory is missing or the listing fails, no file is deleted, but
            // lastRefChecktime is still updated below.
            if (dir != null && dir.exists()) {
                File[] files = FileHandler.decorate(dir).listFiles();
                if (files != null) {
                    for (File file : files) {
                        String filename = file.getName();
                        // A listed file whose name was recorded is kept and its key removed; any
                        // other file in the directory is deleted.
                        if (filenames.containsKey(filename)) {
                            filenames.remove(filename);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("CacheProcessor.process: " + cache.getName() + " delete file=" + file, new Object[0]);
                            }

                            file.delete();
                        }
                    }
                }
            }
            // Set after the sweep, so the next interval counts from the end of this check.
            lastRefChecktime = System.currentTimeMillis();
        }
    }

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // Default of 30 minutes in milliseconds until config supplies a value.
        externalCheckInterval = 30L * 60L * 1000L;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        // Resolved in config rather than init; process calls it for every entry.
        variantCacheHelper = DSHelperProvider.get(VariantCacheHelper.class);

        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // The configured value is in minutes and defaults to 30; for example, 5 gives 5*60*1000 =
        // 300000 ms.
        externalCheckInterval = context.getLong("reddot.cache.external.checkinterval", 30L) * 60L * 1000L;
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        // reconfig rereads only the interval; the variant helper obtained in config is kept.
        internConfig(context);
    }

}
