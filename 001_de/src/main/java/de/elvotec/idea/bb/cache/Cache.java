/*
 * Minimal cache contract: remove an entry by key, look up a value by key, and adjust the recorded
 * memory of a bound entry.
 */
package de.elvotec.idea.bb.cache;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface Cache extends Service {
    SmallCacheEntry unbind(String key);

    <T> T lookup(final String key);

    void changeUsedMemory(SmallCacheEntry entry, long newSize);
}
