/*
 * Interface extending DSHelper that hands out iolet sessions by pool type or by name and accepts
 * them back. It also supplies a weblet session for a pool type and a Requestor for a given iolet
 * session.
 */
package de.elvotec.util;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/** This helper delivers Requestor and sessions
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface MaintenanceSessionPoolHelper extends DSHelper {
	
	public IoletSession getIoletSession(WebletSessionPoolType sessionPoolType);

	public void returnIoletSession(IoletSession session);
	
	public IoletSession newIoletSession(String name);
	
	public IoletSession newIoletSession(WebletSessionPoolType type);
	
	public WebletSession getWebletSession(WebletSessionPoolType type);
	
	public Requestor getRequestor(IoletSession session);

}
