/*
 * Management view of the weblet session pool that reports its session count and creates a session,
 * which can throw TooManySessionsException.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface WebletSessionPoolMBean {

	int getSessionCount();

	String createSession() throws TooManySessionsException;
}
