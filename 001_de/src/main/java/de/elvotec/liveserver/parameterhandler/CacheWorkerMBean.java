package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.PublicElement;

/**
 * Management bean for cache worker service.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface CacheWorkerMBean {

	/**
	 * @return amount of performed aggregation rules
	 */
	@PublicElement
	long getFlushAggregationRulesCount();

	/**
	 * @return amount of performed content flushes
	 */
	@PublicElement
	long getFlushContentCount();
}
