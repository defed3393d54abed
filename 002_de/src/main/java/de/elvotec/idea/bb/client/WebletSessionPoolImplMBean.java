/*
 * Management interface of the weblet session pool: session counts plus creating, finding,
 * replacing and removing sessions and clearing the pool. Only the first three counters carry
 * @PublicElement.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.PublicElement;

@RevisionInfo(revision = "$Revision: 65573 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface WebletSessionPoolImplMBean {
    @PublicElement
    int getSessionCount();

    @PublicElement
    int getAnonymousSessionCount();

    @PublicElement
    int getActiveSessionCount();

    int getInvalideSessionCount();

    /**
     * Declared to throw TooManySessionsException when a new session cannot be created.
     */
    String createSession() throws TooManySessionsException;

    String getSessionIdFromLogin(WebletSessionPoolType webletSessionPoolType, String login, boolean create, String authenticationContext);

    WebletSession getWebletSession(WebletSessionPoolType webletSessionPoolType, String sessionId);

    void replaceWebletSession(WebletSession session);

    void removeWebletSession(WebletSessionPoolType webletSessionPoolType, String sessionId);

    void clearPool();
}
