package de.elvotec.idea.bb.client;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The pool of the weblet sessions of this node, kept apart by {@link WebletSessionPoolType}
 * (service {@code SingletonEnum.WEBLETSESSIONPOOL}). Implemented by {@link WebletSessionPoolImpl}.
 */
public interface WebletSessionPool {

	/**
	 * Needs the pool type; the one-argument overload searches every type.
	 */
	WebletSession getWebletSession(WebletSessionPoolType cacheType, String aSessionId);

	/**
	 * Pass false to look a session up without counting it as an access.
	 */
	WebletSession getWebletSession(WebletSessionPoolType cacheType, String aSessionId, boolean updateLastAccessedTime);

	/**
	 * @return the session of the id in any pool type, or null
	 */
	WebletSession getWebletSession(String aSessionId);

	/**
	 * With ignoreSessionMaximum false, hitting the maximum ends in TooManySessionsException; true
	 * creates the session anyway.
	 */
	WebletSession createWebletSession(WebletSessionPoolType cacheType, HttpServletRequest req, String sid,
			boolean ignoreSessionMaximum) throws TooManySessionsException;

	/**
	 * @return the session of the id, a new one when there is none (or a floating/weblet specific
	 *         session the request may use)
	 */
	WebletSession getOrCreateWebletSession(WebletSessionPoolType cacheType, String sid, WebletRequest req,
			boolean ignoreSessionMaximum, boolean checkFloatingSessions) throws TooManySessionsException;

	List<WebletSession> getSessionTableCopy();

	int getSessionCount();

	/**
	 * Removes the sessions that timed out or are marked as invalid.
	 *
	 * @return true when the check ran
	 */
	boolean checkWebletSessions();

	/**
	 * Logs the user of the session out and leaves it an anonymous session.
	 */
	void anonymizeSession(WebletSession aSession);

	void closeSessionUser(WebletSession aSession);

	/**
	 * Returns the id; getSessionFromLogin makes the same search and returns the session. The
	 * session of ignoreSessionId is passed over.
	 */
	String getSessionIdFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions,
			String ignoreSessionId);

	WebletSession getSessionFromLogin(WebletSessionPoolType cacheType, String login, boolean ignoreServiceSessions,
			String ignoreSessionId);

	void replaceWebletSession(WebletSession webletSession);

	/**
	 * The id alone is not enough, since each pool type keeps its own sessions.
	 */
	void removeWebletSession(WebletSessionPoolType cacheType, String sessionId);

	void freeReferencedRessources(WebletSession aSession);

	/**
	 * @return the object to synchronize on for changes of the pool of the type
	 */
	Object getMonitor(WebletSessionPoolType poolType);

	void prepareXmapsSession(HttpServletRequest req, WebletSession session);
}
