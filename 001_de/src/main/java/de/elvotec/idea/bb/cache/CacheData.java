/*
 * Holds one generation of cache contents: the key-to-entry map and an index from each task key to
 * the set of entries tagged with it. The cache replaces the whole object on reset.
 */
package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class CacheData {
    private final Map<String, Set<CacheEntry<?>>> taskKeys;

    private final Map<String, CacheEntry<?>> namedObjects;

    /**
     * Both maps are registered with MemoryManager, the index under the cache name plus the suffix
     * TaskKeys.
     */
    public CacheData(String name) {
        this.namedObjects = MemoryManager.register(name, new HashMap<String, CacheEntry<?>>());
        this.taskKeys = MemoryManager.register(name + "TaskKeys", new HashMap<String, Set<CacheEntry<?>>>());
    }

    public Map<String, CacheEntry<?>> getNamedObjects() {
        return namedObjects;
    }

    public Map<String, Set<CacheEntry<?>>> getTaskKeys() {
        return taskKeys;
    }
}
