package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionURN;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerBroker;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 1.64 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class ClientBroker {

	private static Logger frameworkLogger = LoggerFactory.getLogger(BasicLoggerConstants.FRAMEWORK);

	private WebletSession itsWebletSession;
	private ServerBroker serverBroker;

	/**
	 * Initialisierung.
	 *
	 * @param webletSession Referenz auf WebletSession
	 */
	public ClientBroker(WebletSession webletSession) {
		itsWebletSession = webletSession;
		serverBroker = new ServerBroker(itsWebletSession.getId(), itsWebletSession.getLocale(), webletSession.getSessionUserData());
	}

	/**
	 * Vor der ersten Benutzung muss der Broker initialisiert werden.
	 */
	public void init() {
		serverBroker.init();
	}

	/**
	 * Gibt die Session-id weder.
	 *
	 * @return Die Session-id
	 */
	public String getSessionId() {
		return itsWebletSession.getId();
	}

	/**
	 * @param request IoLet-Requestobjekt
	 * @return eine Response oder null, wenn die Session keine Id hat
	 *         NOTE: Eine Exception kann von den IoLets geworfen werden.
	 * @throws Exception
	 */
	public IoletResponseImpl handleRequest(IoletRequestImpl request) throws Exception {
		IoletResponseImpl result = null;
		if (itsWebletSession.getId() != null) {
			boolean isSynchronized;
			SessionURN sessionURN = new SessionURN(itsWebletSession);
			try {
				// Holds a write lock on the session for the whole request; if it is not granted,
				// the request still runs but is marked unsynchronized.
				LocalLockService.getInstance().lock(sessionURN, LockType.WRITE);
				isSynchronized = true;
			} catch (LockNotGrantedException e) {
				isSynchronized = false;
				// Cleared so the finally block does not unlock a lock that was never taken.
				sessionURN = null;
			}
			try {
				result = handleRequestUnsynchronized(request, isSynchronized);
			} finally {
				if (sessionURN != null) {
					LocalLockService.getInstance().unlock(sessionURN);
				}
			}
		}
		return result;
	}

	public IoletResponseImpl handleRequestUnsynchronized(IoletRequestImpl request) throws Exception {
		return handleRequestUnsynchronized(request, false);
	}

	/**
	 * @param request        IoLet-Requestobjekt
	 * @param isSynchronized ob die Session gesperrt wurde
	 * @return die Response des Servers
	 *         NOTE: Eine Exception kann von den IoLets geworfen werden.
	 * @throws Exception
	 */
	public IoletResponseImpl handleRequestUnsynchronized(IoletRequestImpl request, boolean isSynchronized)
		throws Exception {
		// Debug ID
 		long debugId = System.currentTimeMillis();
		if (frameworkLogger.isDebugEnabled()) {
			frameworkLogger.debug("ClientBroker id={}Call", debugId);
			if (frameworkLogger.isTraceEnabled()) {
				itsWebletSession.log();
			}
		}


		// A pending timeout is handed to the server once and removed so it is not sent again.
		String timeoutToBeSet = (String) itsWebletSession.getAttribute("rde-rd:timeoutToBeSet");
		if(timeoutToBeSet != null) {
			request.setParameter("rde-rd:timeoutToBeSet", timeoutToBeSet);
			itsWebletSession.removeAttribute("rde-rd:timeoutToBeSet");
		}

		//check for nested call
		ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo();
		// The depth kept on the thread detects re-entry; a nested call is logged as critical
		// unless the thread is a test run.
		Integer previousDepth = (Integer) threadInfo.getParameter(ThreadInfo.ParameterType.CLIENTBROKER);
		Integer depth = 1;
		if (previousDepth != null) {
			if (!(Boolean.TRUE.equals(threadInfo.getParameter(ThreadInfo.ParameterType.TESTRUN)))) {
				frameworkLogger.critical("ClientBroker.handleRequestUnsynchronized",
						new Exception("nested clientBroker calls not allowed"));
			}
			depth = previousDepth + 1;
		}

		IoletResponseImpl response;
		request.setValue("REQUEST_FROM_WEBSERVER", "yes");
		// Set depth of calling to get nested calls from this point.
		threadInfo.setParameter(ThreadInfo.ParameterType.CLIENTBROKER, depth);
		try {
			request.setValue("REQUEST_SESSIONGUIDSTRING", itsWebletSession.getGuidString());
			request.setValue("REQUEST_SYNCHRONIZED", isSynchronized ? "yes" : "no");
			request.setValue("broker.synch.sessionvalues", (Serializable) itsWebletSession.getValues());
			request.setValue("broker.synch.sessionvaluesThread", itsWebletSession.getSessionThreadValues());
			request.setValue("broker.synch.sessionvaluesCache", itsWebletSession.getCache());

			// Ruft den eigentlichen Server auf, dabei kann eine Exception geworfen werden
			response = serverBroker.handleRequest(request);

			frameworkLogger.debug("ClientBroker id={}Response", debugId);

			String value = (String) response.getParameter("rde-rd:timeoutToBeSet");
			if(value != null ) {
				// The server can return a new session timeout; a non-numeric value throws
				// NumberFormatException here.
				itsWebletSession.setTimeout(Integer.parseInt(value));
			}

		} finally {
			//reset to prob. existing nested call or NULL
			threadInfo.setParameter(ThreadInfo.ParameterType.CLIENTBROKER, previousDepth);
		}

		if (response.isException()) {
			frameworkLogger.info("ClientBroker throw remote exception ");
			// A remote exception arrives as the response value and is thrown again here, after the
			// depth has been reset.
			throw (Exception) response.getValue();
		}

		return response;
	}

	/**
	 * Zerstört die SessionId und weitere Broker-Daten
	 *
	 * @throws Exception
	 */
	public void destroySession() throws Exception {
		serverBroker.destroySession();
		itsWebletSession = null;
	}

	/**
	 * @return Die IoletSession des ServerBrokers
	 */
	public IoletSession getIoletSession() {
		return serverBroker.getIoletSession();
	}
}
