package de.elvotec.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.AbstractSession;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerBroker;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * Class is responsible for retrieving (new) session objects.
 * 
 */
@RevisionInfo(revision="$Revision: 1.33 $", name="$Name: 11.0.0.329_201201102318 $")
public class SessionHelper {

	private SessionHelper() {
		super();
	}

	private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.USER);

	private static final String CACHETYPE = "rde.session.cachetype";

	/**
	 * The pool holds one stack per cache type. Only IDEA and XMAPS get a stack here, so returning
	 * or taking a session of any other type finds no stack.
	 */
	private static final Map<WebletSessionPool.WebletSessionPoolType, Stack<IoletSession>> ioletSessions = new EnumMap<WebletSessionPool.WebletSessionPoolType, Stack<IoletSession>>(
		WebletSessionPool.WebletSessionPoolType.class);

	/**
	 * This counts created maintenance sessions and is only used for the log message. It is
	 * incremented outside the pool lock.
	 */
	private static int ioletSessionCounter = 0;

	static {
		ioletSessions.put(WebletSessionPool.WebletSessionPoolType.IDEA, new Stack<IoletSession>());
		ioletSessions.put(WebletSessionPool.WebletSessionPoolType.XMAPS, new Stack<IoletSession>());
		ioletSessionCounter = 0;
	}

	/**
	 * Returns the real session of the given iolet session as requestor.
	 * 
	 * @param session
	 *            the iolet session, may be <code>null</code>.
	 * @return the requestor, or <code>null</code> if no session was given.
	 */
	public static Requestor getRequestor(IoletSession session) {

		Requestor requestor = null;

		if (session != null) {
			AbstractSession abstractSession = (AbstractSession) session;
			requestor = abstractSession.getRealSession();
		}

		return requestor;
	}

	/**
	 * Returns the WebletSession of the current thread's requestor.
	 * 
	 * @return WebletSession, or <code>null</code> if there is none.
	 */
	public static WebletSession getWebletSession(WebletSessionPool.WebletSessionPoolType cacheType) {

		ThreadInfo info = ThreadCenter.getInstance().getThreadInfo();
		WebletSession session = null;

		if (info != null) {
			Requestor requestor = info.getRequestor();
			if (requestor != null && requestor.getId() != null) {
				session = (WebletSession) WebletSessionPool.getInstance().getWebletSession(cacheType, requestor.getId(), true);
			}
		}
		return session;
	}

	/**
	 * Returns an iolet session with administrator rights. If the current weblet session has none, a pooled or newly created
	 * maintenance session is used and set as requestor of the current thread.
	 * 
	 * @param cacheType
	 * @return IoletSession
	 */
	public static IoletSession getIoletSession(WebletSessionPool.WebletSessionPoolType cacheType) {

		IoletSession result = null;

		WebletSession webletSession = getWebletSession(cacheType);
		if (webletSession != null) {
			result = webletSession.getIoletSession();
		}

		// A session is kept only if it already has administrator or project administrator rights.
		// In every other case a pooled or new maintenance session replaces it.
		if (result == null || !result.getSessionUserData().isIdeaAdministratorSession() && !result.getSessionUserData().isIdeaProjectAdministratorSession()) {

			// take last or n+1 session
			synchronized (ioletSessions) {
				// The check and the pop happen under the same lock, so two threads cannot pop the
				// same pooled session.
				if (!ioletSessions.get(cacheType).empty()) {
					result = ioletSessions.get(cacheType).pop();
				}
			}

			// A popped session is checked again. If it lacks administrator rights, it is dropped
			// and a new one is built.
			if (result == null || !result.getSessionUserData().isIdeaAdministratorSession() && !result.getSessionUserData().isIdeaProjectAdministratorSession()) {

				result = newIoletSession(ThreadCenter.getInstance().getThreadInfo().getRequestor().getId(), null);
				result.putValue(CACHETYPE, (cacheType));
				
				// The login "SessionAdmin" is what returnIoletSession uses to recognise pooled
				// sessions. If it changes here, it must change there as well.
				User administrator = BAO.User().newUser("SessionAdmin");
				administrator.setName("SessionAdmin " + SessionHelper.class.getName());
				// TODO work with generic role 
				administrator.addRole("IdeaAdministrator");

				// The administrator user is wrapped around the existing user data rather than
				// replacing it.
				result.setSessionUserData(new SessionFixUserData(administrator, result.getSessionUserData()));
				result.getSessionUserData().setRequestorType(Requestor.RequestorType.TEMP);
				ioletSessionCounter++;

				logger.info("SessionHelper create new internal maintenance-session nr={}", new Object[] { Integer.valueOf(ioletSessionCounter) });
			}

			// remember the previous thread-requestor and set the session as requestor
			ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
			// The previous requestor is stored on the session so that returnIoletSession can
			// restore it. This requires thread info to exist; without it a NullPointerException is
			// thrown.
			result.putValue("xmaps.previousRequestor", threadInfo.getRequestor());
			threadInfo.setRequestor(result);
		}

		return result;
	}

	/**
	 * Puts a maintenance session back into its pool and restores the thread's previous requestor.
	 * Any session whose login is not "SessionAdmin" is ignored.
	 */
	public static void returnIoletSession(IoletSession session) {

		if (session != null && "SessionAdmin".equals(session.getSessionUserData().getUser().getLogin())) {
			// The stack is chosen by the cache type stored on the session. The push is not
			// synchronized on ioletSessions, unlike the pop in getIoletSession.
			ioletSessions.get(session.getValue(CACHETYPE)).push(session);

			// restore the previous thread-requestor
			ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
			threadInfo.setRequestor((Requestor) session.getValue("xmaps.previousRequestor"));
		}
	}

	public static IoletSession newIoletSession(WebletSessionPool.WebletSessionPoolType cacheType) {

		IoletSession result = null;
		WebletSession webletSession = getWebletSession(cacheType);

		if (webletSession != null) {
			result = webletSession.getIoletSession();
		}

		if (result == null) {
			// This requires a thread requestor; with no thread info or requestor it throws a
			// NullPointerException.
			result = newIoletSession(ThreadCenter.getInstance().getThreadInfo().getRequestor().getId(), null);
			// The cache type is recorded only on newly created sessions. A session reused from the
			// weblet session does not get it here.
			result.putValue(CACHETYPE, (cacheType));
		}
		return result;
	}

	public static IoletSession newIoletSession(String sessionId, Locale locale) {

		IoletSession session = null;

		ServerBroker serverBroker = new ServerBroker(sessionId, locale, null);
		serverBroker.init();
		session = serverBroker.getIoletSession();
		// Every session created here is marked TEMP.
		session.getSessionUserData().setRequestorType(Requestor.RequestorType.TEMP);

		return session;
	}
}
