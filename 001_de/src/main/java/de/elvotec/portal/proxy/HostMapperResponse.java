/*
 * Wraps an HTTP response so that, when asked, it adds a SESSIONID cookie and an APPLICATION cookie
 * holding the ids given to the constructor. HostMapperRequest falls back to reading these same
 * cookie names when the query parameters are absent.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.portal.PortalConstants;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HostMapperResponse extends HttpServletResponseWrapper implements PortalConstants {

	/**
	 * Kept so that writeCookies adds the cookies directly to the wrapped response.
	 */
	private HttpServletResponse	response;
	private String				application;
	private String				sessionId;

	public HostMapperResponse(HttpServletResponse response, String application, String sessionId) {
		super(response);
		this.response = response;
		this.application = application;
		this.sessionId = sessionId;
	}

	public void writeCookies() {

		// writes out the session id cookie
		Cookie sessionIdCookie = new Cookie("SESSIONID", sessionId);
		// Path "/" makes the browser send the cookie for every path on the host, not only under
		// the current request's path.
		sessionIdCookie.setPath("/");
		response.addCookie(sessionIdCookie);

		// writes out the application cookie
		Cookie applicationCookie = new Cookie("APPLICATION", application);
		applicationCookie.setPath("/");
		response.addCookie(applicationCookie);
	}
}
