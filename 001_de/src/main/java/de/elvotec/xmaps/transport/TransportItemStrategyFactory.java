package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

/**
 * The interface for all factories that want to be registered within the {@link TransportItemStrategyAbstractFactory}.
 *
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public interface TransportItemStrategyFactory
{
   /**
    * Return the TransportItemStrategy
    *
    * @param strategyType Strategy type
    * @return null by errors
    */
   TransportItemStrategy getStrategy(String strategyType);

}
