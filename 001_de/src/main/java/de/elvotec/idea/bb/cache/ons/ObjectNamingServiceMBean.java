/*
 * Declares no members of its own, only extending the cache management bean interface.
 */
package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheMXBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ObjectNamingServiceMBean extends CacheMXBean {

}
