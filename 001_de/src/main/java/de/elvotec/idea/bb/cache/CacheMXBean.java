/*
 * Management interface for a cache, built on ServiceMBean: it exposes counters for lookups, hits,
 * binds and mishits, used memory and entry count, plus the cache name, a reset of its entries and
 * a list of entry beans.
 */
package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceMBean;

import java.util.List;

@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface CacheMXBean extends ServiceMBean {
    
    @PublicElement
    long getLookupCount();
  
    @PublicElement
    long getHitCount();
   
    @PublicElement
    long getBindCount();

    @PublicElement
    long getMishitCount(); 

    String getName();

    @PublicElement
    long getUsedMemory();

    @PublicElement
    int getEntrySize();

    void resetEntries();

    List<CacheEntryBean> getCacheEntries();

    boolean isExtendsCache();
}
