/*
 * Holds one cached value fixed at construction: the constructor sets the leasing time, stores the
 * value via the superclass setter because the overriding setter ignores every call, then records
 * an estimated size.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.DRPCacheEntry;

@RevisionInfo(revision = "$Revision: 63986 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ObjectNamingServiceEntry extends DRPCacheEntry<Object> {

    public ObjectNamingServiceEntry(Object aValue, long aLeasingTime) {
        super();
        setLeasingTime(aLeasingTime);
        super.setValue(aValue);
        setSize(genSize(aValue));
    }

    /**
     * cache size estimation
     */
    private long genSize(Object anObject) {
        // Base 100 plus the object's reported cache size or two per character, e.g. a 10-character
        // string gives 120; any other object gets a flat 30000.
        long result = 100;
        if (CacheSizeHelper.isCacheSizeAware(anObject)) {
            result += CacheSizeHelper.getCacheSize(anObject, this);
        } else if (anObject instanceof String) {
            result += 2 * ((String) anObject).length();
        } else {
            result = 30000;
        }
        return result;
    }

    @Override
    public void setValue(Object aValue) {
    }
}
