/*
 * Discoverable service whose only operation hands out a URNService.
 */
package de.elvotec.idea.urn.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.util.discovery.Service;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface URNServiceFactory extends Service {

    public URNService getService();

}
