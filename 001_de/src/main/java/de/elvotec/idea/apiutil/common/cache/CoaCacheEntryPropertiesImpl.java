/*
 * Collects cache dependencies in the order they are added and holds a cache scope set separately;
 * the scope stays null until setCacheScope is called.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaCacheEntryPropertiesImpl implements CoaCacheEntryProperties {


    private CacheScope scope;
    /**
     * Raw list with no checks: duplicates and nulls are kept, and nothing removes or clears
     * entries.
     */
    private List dependencies = new ArrayList();

	/* (non-Javadoc)
     * @see de.elvotec.api.common.cache.CoaCacheEntryProperties#addCoaCacheDependency(de.elvotec.api.common.cache.CoaCacheEntryDependency)
	 */
    @Override
    public void addCoaCacheDependency(CoaCacheEntryDependency dependency) {
		dependencies.add(dependency);
	}


    public Iterator dependenciesIterator() {
		// Iterates the live list, so adding a dependency during iteration makes the ArrayList
		// iterator throw ConcurrentModificationException.
		return dependencies.iterator();
	}


    public void setCacheScope(CacheScope scope) {
        this.scope = scope;
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.cache.CoaCacheEntryProperties#getCacheScope()
     */
    @Override
    public CacheScope getCacheScope() {
        return scope;
    }
}
