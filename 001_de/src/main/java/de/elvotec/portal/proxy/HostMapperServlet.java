/*
 * Maps each incoming request onto the processing servlet found at the configured absolute prefix.
 * For each call it first registers the thread. It then wraps the request in HostMapperRequest,
 * which resolves the session and application ids and checks that the session is alive. Cookies are
 * written when the ids came from query parameters, and the wrapped request and response are
 * forwarded through a request dispatcher. A mapping failure or any other exception is answered
 * with status 503.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.PortalConstants;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@RevisionInfo(revision = "$Revision: 1.22 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class HostMapperServlet extends HttpServlet implements PortalConstants {

	private static final long	serialVersionUID		= -2768417207352801950L;

	private static Logger		portal_applicationLogger	= LoggerFactory.getLogger(BasicLoggerConstants.PORTAL_APPLICATION);

	public static final String	SERVLET_ENGINE				= "javax.servlet.engine.name";

	public String getServletInfo() {
		return "RedDot HostMapperServlet - $Revision: 1.22 $";
	}


	public String getShortServletInfo() {
		return "HostMapperServlet $Revision: 1.22 $";
	}


	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException {

		// Paired with unregisterThread in the finally block, which runs on success and after
		// either catch branch.
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SERVLET, new RequestorImpl("SID-HOSTMAPPER", "service", Requestor.RequestorType.SERVICE));

		try {

			ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] { "HostMapperServlet.service" });

			// map request
			HostMapperRequest mapperRequest = new HostMapperRequest(req);

			// create response object around original response
			// for writing cookies
			HostMapperResponse mapperResponse = new HostMapperResponse(resp, mapperRequest.getApplication(), mapperRequest.getSessionId());

			// write cookies if necessary
			if (mapperRequest.mustWriteCookies()) {
				// Cookies are added before the forward, while the response headers can still
				// change.
				mapperResponse.writeCookies();
			}

			// pass mapped request and response to processing servlet
			req.getRequestDispatcher(Startup.getDiscoverSingleton().get(ServerInfo.class).getRdeAbsolutePrefix()).forward(mapperRequest, mapperResponse);

			// Reached only when the mapping and the forward return normally.
			ResponseTimer.endTransaction(rtt);

		} catch (HostMapperRequest.HostMapperException e) {
			// Mapping failures are logged at info level with only their message: no session id,
			// expired session, no user, or a failed pool lookup. Other exceptions are logged at
			// warn level with the exception.
			portal_applicationLogger.info("HostMapperServlet.service: {}", new Object[] { e.toString() });
			resp.setStatus(503);
			return;
		} catch (Exception ex) {
			portal_applicationLogger.warn("HostMapperServlet.service", ex);
			resp.setStatus(503);
			return;
		} finally {
			ThreadCenter.getInstance().unregisterThread();
		}
	}
}
