package de.elvotec.idea.urn.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.util.discovery.Service;

/**
 * Chooses the URN strategy either from a namespace and class name pair or from an existing URN.
 */
@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface URNStrategyFactory extends Service {

    /**
     * returns the corresponding URNStrategy for the given namespace and object class
     * @param aNamespace
     * @param aClassname
     * @return the corresponding URNStrategy
     */
    public URNStrategy getURNStrategy(String aNamespace, String aClassname);


    /**
     * returns the corresponding URNStrategy for the given {@link URN}
     * @param aUrn
     * @return the corresponding URNStrategy
     */
    public URNStrategy getURNStrategy(URN aUrn);


}
