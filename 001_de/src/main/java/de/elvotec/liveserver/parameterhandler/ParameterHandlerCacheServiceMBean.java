package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Management bean for cache service. Management interface doesn't provide operations or attributes.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ParameterHandlerCacheServiceMBean {

}
