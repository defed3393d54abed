/*
 * Builds and resolves URNs for CoaContent objects by unwrapping each one to its underlying content
 * and handing that to a StandardContentURNStrategy. Creating a URN from a string id and checking
 * existence pass straight through to the same delegate.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.content.StandardContentURNStrategy;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentURNStrategy implements URNStrategy {
    /**
     * One delegate per instance, shared by every method here.
     */
    private StandardContentURNStrategy standardContentURNStrategy = new StandardContentURNStrategy();

    /**
     * {@inheritDoc}
     */
    @Override
    public StandardContentURN createURN(Object object) {
		// instanceof is false for null, so null input also ends in IllegalArgumentException.
		if (object instanceof CoaContent) {
			// Passing the unwrapped content means the URN equals the one the standard strategy
			// would give for that content directly.
			Object o = CoaControllerHelper.getRealContent((CoaContent) object);
			return standardContentURNStrategy.createURN(o);
		} else {
			throw new IllegalArgumentException("An object of class " + CoaContent.class.getName() + " is required. Got " + object);
		}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoaContent getObject(URN u) {
    	CoaContent coaContent = null;
    	standardContentURNStrategy.getObject(u);
        return coaContent;
    }

    @Override
    public StandardContentURN createURN(String id) {
        return standardContentURNStrategy.createURN(id);
    }

    @Override
    public boolean existsObject(URN urn) {
        return standardContentURNStrategy.existsObject(urn);
    }
}
