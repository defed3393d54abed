package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.portal.PortalConstants;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps an incoming request so the forwarded target sees it under a papp path. Path info becomes
 * /papp/<session id>/<application><original URI>, and the request URI also gets the server's
 * absolute prefix in front.
 */
@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HostMapperRequest extends HttpServletRequestWrapper implements PortalConstants {

	private String	portalApplication;
	private String	sessionId;
	private String	pathInfo;
	private String	requestUri;
	private boolean	mustWriteCookies	= false;

	public HostMapperRequest(HttpServletRequest request) throws HostMapperException {
		super(request);
		portalApplication = getPortalApplication(request);
		sessionId = getSessionId(request);
		// Runs before the paths are built. A missing or dead session throws, so no instance exists
		// without a live session and a user.
		checkSessionId(sessionId);
		// Example: session "abc", application "app1" and original URI "/x/y" give
		// "/papp/abc/app1/x/y".
		pathInfo = "/papp/" + sessionId + "/" + portalApplication + request.getRequestURI();
		requestUri = Startup.getDiscoverSingleton().get(ServerInfo.class).getRdeAbsolutePrefix() + pathInfo;
	}

	/**
	 * Override - return changed request URI.
	 */
	@Override
	public String getRequestURI() {
		return requestUri;
	}

	/**
	 * Override - return changed path info.
	 */
	@Override
	public String getPathInfo() {
		return pathInfo;
	}

	/**
	 * Returns the RedDot-application id.
	 */
	private String getPortalApplication(HttpServletRequest request) {
		String result = null;

		// first we look for a query parameter
		result = request.getParameter("cpsapplication");

		// if the parameter is not available
		if (result == null) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				// Stops at the first cookie named APPLICATION. Later duplicates are ignored.
				for (int i = 0; result == null && i < cookies.length; i++) {
					if (cookies[i].getName().equals("APPLICATION")) {
						result = cookies[i].getValue();
					}
				}
			}
		} else {
			mustWriteCookies = true;
		}

		return result;
	}

	/**
	 * Returns the RedDot-session id.
	 */
	private String getSessionId(HttpServletRequest request) {
		String result = null;

		// first we look for a query parameter
		result = request.getParameter("cpssessionid");

		// if the parameter is not available
		if (result == null) {
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				// Stops at the first cookie named SESSIONID. Later duplicates are ignored.
				for (int i = 0; result == null && i < cookies.length; i++) {
					if (cookies[i].getName().equals("SESSIONID")) {
						result = cookies[i].getValue();
					}
				}
			}
		} else {
			mustWriteCookies = true;
		}

		return result;
	}

	/**
	 * Checks whether the session is alive.
	 */
	private void checkSessionId(String sessionId) throws HostMapperException {
		if (sessionId == null) {
			throw new HostMapperException("no session id found");
		}

		WebletSession webletSession = null;
		// The catch below also takes the "session is expired" exception thrown here, so the caller
		// sees it rewrapped with the "An exception occured:" prefix.
		try {
			webletSession = Startup.getDiscoverSingleton().get(WebletSessionPool.class).getWebletSession(sessionId);
			if (webletSession == null) {
				throw new HostMapperException("session is expired");
			}
		} catch (Exception e) {
			throw new HostMapperException("An exception occured:" + e.toString());
		}

		User user = webletSession.getSessionUserData().getUser();
		if (user == null) {
			throw new HostMapperException("no user found");
		}
	}

	/**
	 * Returns the RedDot application id.
	 */
	public String getApplication() {
		return portalApplication;
	}

	/**
	 * Returns the RedDot session id.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Exception if request could not map.
	 */
	@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
	public class HostMapperException extends Exception {

		private static final long	serialVersionUID	= -1339058262611224693L;

		/**
		 * Private, so only HostMapperRequest can raise it; callers only catch it.
		 */
		private HostMapperException(String message) {
			super(message);
		}
	}

	/**
	 * Returns true if cookies must be written for this request.
	 */
	public boolean mustWriteCookies() {
		return mustWriteCookies;
	}
}
