/*
 * Read-only management attributes of the invalid entry handler: a size, the set of keys, an
 * operation count, a memory figure and an extends-cache flag.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.ServiceMBean;

import java.util.Set;

@RevisionInfo(revision = "$Revision: 62788 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InvalidEntryHandlerMXBean extends ServiceMBean {

    int getSize();
    Set<String> getKeys();
    long getOperationCount();
    long getUsedMemory();
    boolean isExtendsCache();

}
