package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Proxy http response from portal application
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalApplicationResponse {

}
