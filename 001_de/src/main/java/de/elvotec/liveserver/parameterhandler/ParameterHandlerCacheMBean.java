package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheMXBean;

/**
 * Management bean for cache service.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ParameterHandlerCacheMBean extends CacheMXBean {

}
