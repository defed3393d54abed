package de.elvotec.liveserver.placeholder;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.bb.weblet.MasterWeblet;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestContextHandler;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestResponseHandlers;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68353 $")
public class PlaceholderTokenControllerFactory {
	private PlaceholderTokenControllerFactory() {
		super();
	}

	/**
	 * returns true if severalies conditions met 
	 * @param session
	 * @param request
	 * @return true if cookies are enabled, has path sessionid.
	 */
	private static boolean removeUrlPathSessionIds(Session session, WebletRequest request) {
		// The project id is read from the request and used to look up the project's session-cookie
		// setting.
		String projectName = request.getParameter("rdeProjectID");
		// The cast assumes every request is a DSWebletRequest; other request types throw
		// ClassCastException.
		DSWebletRequest requestImpl = (DSWebletRequest) request; 
		// All four must hold: the client accepts cookies, the project uses session-id cookies, the
		// request's session id matches this session, and that id came from a cookie. Only then are
		// path session ids removed from URLs.
		return BasicStringTool.isPositive(session.getValue("rdeClientCookies")) && 
				ProjectPropertyUtils.isSessionIDCookieEnabled(projectName) && 
				session.getId().equals(requestImpl.getSessionId()) && 
				requestImpl.isSessionIdFromCookie();
	}

	/*
	 * returns a placeholdercontrollerinstance without additional placeholderhandlers
	 * @param session
	 * @param context
	 * @return {@link PlaceholderTokenController}
	 */
	public static PlaceholderTokenController newInstance(Session session, WebletRequestContext context) {
		// creates parameterhandler for a session and request context
		ParameterHandlers parameterHandlers = new SessionRequestContextHandler(session, context);
		// creates a placeholderTokenController for the project system objects
		PlaceholderTokenController result = new PlaceholderTokenController(parameterHandlers, null, null, false, session.isPublicId());

        return result;
	}

	/**
	 * Creates a PlaceholderTokenController for cms files and project system objects<br>
	 * it adds following placeholderhandlers to the PlaceholderTokenController<br>
     * report, function, inlinefunction, url, otds, otcsticket, ssoticket
	 * 
	 * @param session
	 * @param request
	 * @return {@link PlaceholderTokenController}
	 */
	public static PlaceholderTokenController newInstance(Session session, WebletRequest request, WebletResponse response, 
			String oldSessionId, UrlPlaceholderController urlPlaceholderController) {
		// Determine if remove sessionids in url
		boolean removeUrlPathSessionIds = removeUrlPathSessionIds(session, request);
		// creates parameterhandler for a session, request and response
		ParameterHandlers parameterHandlers = new SessionRequestResponseHandlers(session, request, response);
		// creates a placeholderTokenController for the cms and project system
		// objects
		PlaceholderTokenController result = new PlaceholderTokenController(parameterHandlers, 
				request.getParameter("rdeSessionID"), oldSessionId, removeUrlPathSessionIds, session.isPublicId());
		// adds the placeholderhandlers
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.REPORT, new ReportPlaceholder(session, request));
		// These casts require a WebletSession and a DSWebletRequest; other implementations throw
		// ClassCastException.
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.FUNCTION, new FunctionPlaceholder((WebletSession) session, (DSWebletRequest) request));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.INLINEFUNCTION, new InlineFunctionHandler());
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.URL, new UrlPlaceholder((WebletSession) session, (DSWebletRequest) request, urlPlaceholderController));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.OTDS, new OtdsPlaceholder((WebletSession) session, (DSWebletRequest) request));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.OTCSTICKET, new OTCSTICKETPlaceholder((WebletSession) session, (DSWebletRequest) request));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.SSOTICKET, new SSOTICKETPlaceholder((WebletSession) session, (DSWebletRequest) request));
		// return back to call
		return result;
	}

	/*
	 * Creates a PlaceholderTokenController for cms files and project system objects
	 */
	public static PlaceholderTokenController newInstance(MasterWeblet masterWeblet, String oldSessionId, UrlPlaceholderController urlPlaceholderController) {
		// get session, request and response from weblet
		WebletSession session = masterWeblet.getSession();
		DSWebletRequest request = masterWeblet.getRequest();
		DSWebletResponse response = masterWeblet.getResponse();
		PlaceholderTokenController result;
		// The PSX and WEBLET handlers below are added on top of the base set. REPORT, FUNCTION and
		// INLINEFUNCTION are registered again, and whether the new handler replaces the old one
		// depends on addPlaceholderHandler.
		result = newInstance(session, request, response, oldSessionId, urlPlaceholderController);
		String defaultLocale = null;
		// Default Locale
		if (masterWeblet.getItsWeblet() instanceof InternalWeblet) {
			InternalWeblet internalWeblet = (InternalWeblet) masterWeblet.getItsWeblet();
			defaultLocale = internalWeblet.getLocaleString(session, request);
		}
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.PSX, new PSXPlaceholder(masterWeblet, defaultLocale));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.WEBLET, new WebPlaceholder(session, request, response));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.REPORT, new ReportPlaceholder(session, request));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.FUNCTION, new FunctionPlaceholder(session, request));
		result.addPlaceholderHandler(PlaceholderConstants.TokenType.INLINEFUNCTION, new InlineFunctionHandler());
		return result;
	}
}
