package de.elvotec.liveserver.cache.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.liveserver.cache.api.watch.CacheWatchContext;
import de.elvotec.liveserver.cache.api.watch.CacheWatchable;
import de.elvotec.liveserver.cache.api.watch.CacheWatcher;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This class provides a constraints cache based on the GDA memsensitive-maps
 * <p/>
 * It hold a set of instances of ConstraintsHolder. This is a cache that
 * should be used to get ConstraintsHolder for a StandardContents to guarantee a singleton and save memory.
 *
 * (!) This cache can be called by several threads. It's synchronized by locking constraintsHolderMap
 *
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConstraintsHolderCache extends DefaultService implements CacheWatchable {

    /**
     * Set by init(). It is null until the service has been initialised.
     */
    private static ConstraintsHolderCache instance;

    /**
     * Estimated bytes per cached holder. All memory figures here are counts multiplied by this
     * value.
     */
    private static final int CONSTRAINTSHOOLDER_SIZE = 1024;

    private int maxConstraintsMem;

    public static ConstraintsHolderCache getInstance() {
        return instance;
    }

    /**
     * Weak keys let unused holders drop out of the map. The value is a WeakReference because a
     * strong value pointing to its own key would keep the entry alive forever in a WeakHashMap.
     */
    private final Map<ConstraintsHolder, WeakReference<ConstraintsHolder>> constraintsHolderMap =
            MemoryManager.register(getClass().getName() + "constraintsHolderMap", new WeakHashMap<ConstraintsHolder,
                    WeakReference<ConstraintsHolder>>());

    public String getName() {
        return "constraintsHolder";
    }

    /**
     * init variables to call the cache everywhere
     *
     * @param initcontext the init context
     */
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        instance = this;
    }

    public void config(ServiceConfigContext context) {
        super.config(context);
        // The configured entry count is converted to bytes: the default 5000 gives 5000 * 1024 =
        // 5,120,000.
        maxConstraintsMem = context.getInt("reddot.idea.appserver.cache.constraintmap.max", 5000) *
                CONSTRAINTSHOOLDER_SIZE;
    }

    public void start() {
        super.start();
        //Register in CacheWatcher
        CacheWatcher.register(this);
    }

    public void stop() {
        CacheWatcher.unregister(this);
        super.stop();
    }

    /**
     * force to clear cache's data.
     */
    public void destroy() {
        super.destroy();
        constraintsHolderMap.clear();
    }

    /**
     * This method retrieves a constraint holder from the cache based on holder itself
     * or instantiates a new constraint holder for the given content holder and stores that in the cache.
     *
     * @param dbConstraintsHolder The content holder in DB to retrieve or initialize the ConstraintsHolder from.
     * @return The constraints holder.
     */
    public ConstraintsHolder get(ConstraintsHolder dbConstraintsHolder, boolean mustReplicate) {
        ConstraintsHolder result = null;
        // Lookup and creation happen under one lock, so equal holders resolve to a single shared
        // instance.
        synchronized (constraintsHolderMap) {
            WeakReference<ConstraintsHolder> weakRef = constraintsHolderMap.get(dbConstraintsHolder);
		
            // A cleared weak reference is treated like a missing entry.
            result = (weakRef == null) ? null : weakRef.get();
            if (result == null) {
                StandardContent content = dbConstraintsHolder.getContent();

                // Replication works on a copy. The full path is read from the original first and
                // forced onto the copy afterwards.
                if (mustReplicate) {
                    String contentPath = BAO.StandardContent().getFullPath(content);
                    content = DBReplicationVisitor.replicate(dbConstraintsHolder.getContent(),
                            19);
                    BAO.StandardContent().forceContentPath(content, contentPath);
                }

                result = new ConstraintsHolder(content, mustReplicate);
                // Key and value are the same object, so the next get with an equal holder returns
                // this instance.
                constraintsHolderMap.put(result, new WeakReference<ConstraintsHolder>(result));
            }
        }
        return result;
    }
    /**
     * This method processes the cache based on the CacheWatchContext provided
     *
     * @param cacheWatchContext the context providing the memory limits
     */
    public void process(CacheWatchContext cacheWatchContext) {
    	ConstraintsHolder[] constraintHolders = null;
    	
    	// Only the snapshot is taken under the lock. Sorting and rebuilding run outside it so
    	// get() is not blocked.
    	synchronized (constraintsHolderMap) {
	        if ((long) constraintsHolderMap.size() * CONSTRAINTSHOOLDER_SIZE > maxConstraintsMem) {
	            constraintHolders = constraintsHolderMap.keySet().toArray(new
	            		ConstraintsHolder[constraintsHolderMap.size()]);
	        }
	    }
        if (constraintHolders != null) {
            // Sorted with the holder's LRU comparator, and the first entries in that order are the
            // ones kept.
            Arrays.sort(constraintHolders, new ConstraintsHolder.ConstraintsHolderLRU());
	
            Map<ConstraintsHolder, WeakReference<ConstraintsHolder>> newConstraintsHolderMap = MemoryManager.register(
                getClass().getName() + "constraintsHolderMap", new WeakHashMap<ConstraintsHolder,
                        WeakReference<ConstraintsHolder>>());
	
	
            // The number kept is minMem / 1024, capped at the snapshot size. For example, minMem
            // 2,560,000 keeps 2500 holders.
            int max = Math.min((int) (cacheWatchContext.getMinMem() / CONSTRAINTSHOOLDER_SIZE), constraintHolders
                    .length);
            int i = 0;
            while (max > 0) {
            	ConstraintsHolder constraint = constraintHolders[i];
                newConstraintsHolderMap.put(constraint, new WeakReference<ConstraintsHolder>(constraint));
                max--;
                i++;
            }
            // The swap replaces the whole content, so holders added by get() after the snapshot
            // are dropped from the map.
            synchronized (constraintsHolderMap) {
                constraintsHolderMap.clear();
                constraintsHolderMap.putAll(newConstraintsHolderMap);
            }
    	}
    }


    public void setMaxMemory(long maxMemory) {
        //  nothing to do
    }

    public void setMinMemory(long minMemory) {
        //  nothing to do
    }

    public long getMinMemory() {
        // Reported minimum is half of the configured maximum.
        return maxConstraintsMem / 2;
    }

    public long getUsedMemory() {
    	long usedmemory = 0;
        // Only approximate, but sufficient.
        synchronized (constraintsHolderMap) {
            usedmemory = (long) constraintsHolderMap.size() * CONSTRAINTSHOOLDER_SIZE;
        }
    	return usedmemory;
	}

    public void incUsedMemory(long id, long delta) {
        // nothing to do
    }

    public long getHitCount() {
        // -1 signals that hits are not counted.
        return -1;
    }

    public long getMishitCount() {
        return -1;
    }
}
