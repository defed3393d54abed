package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.uuid.UUIDFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for weblet requests: the standard parameters, the URL prefix of weblets, session ids
 * in URLs and the parameters as query string.
 */
public final class WebletRequestUtils {

	/** flag of {@link #getParametersAsString}: leave out standard parameters */
	public static final int NO_STANDARDPARAMETER = 0x1;
	/** flag: write only the first value of a parameter */
	public static final int NO_MULTIVALUES = 0x2;
	/** flag: repeat the name for each further value (p=1&amp;p=2) instead of p=1,2 */
	public static final int REPEAT_MULITIVALUE_NAMES = 0x4;
	/** flag: URL-encode the names */
	public static final int NAME_ENCODED = 0x8;
	/** flag: URL-encode the values */
	public static final int VALUE_ENCODED = 0x10;
	/** flag: leave out parameters whose name starts with "rde" */
	public static final int NO_PREFIX_RDE = 0x40;
	/** flag: leave out the locale attribute parameter */
	public static final int NO_RDELOCALEATTR = 0x80;

	/** the parameter that holds the locale attribute */
	public static final String VALUE_RDE_LOCALE_ATTR = "rdeLocaleAttr";

	/** the parameter that names the button a form was sent with */
	public static final String PARAM_BUTTON = "button";

	/**
	 * Read by config; both settings default to "none".
	 */
	private static final String SYSPROP_DECODE_GET = "reddot.idea.request.parameter.decode.get";
	private static final String SYSPROP_DECODE_POST = "reddot.idea.request.parameter.decode.post";

	/** how the parameters of GET requests are decoded ("none" or "guess"), see RequestDataImpl */
	public static String paramDecodeMethodGet = "none";

	/** how the parameters of POST requests are decoded ("none" or "guess") */
	public static String paramDecodeMethodPost = "none";

	/**
	 * Exact names; isStandardParameterName also accepts any name starting with "rde" or "idea", so
	 * of these only cpssessionid and cpsapplication need the set.
	 */
	private static final Set<String> STANDARD_PARAMETER_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"rde-rd:path-info", "rde-rd:query-string", "rdePrefix", "rdeAbsolutePrefix", "rdeContextRoot",
			"rdeServletMapping", "rde-rd:dynament-result", "rdeHttpsServer", "rdeHttpServer", "rdeServletServer",
			"rdeInternalCaller", "rde-rd:contentname", "cpssessionid", "cpsapplication")));

	/** the parameter that holds the dialog token of a form */
	private static final String PARAM_DIALOG_TOKEN = "txDialogToken";

	/**
	 * Set by config; serverInfo() throws IllegalStateException while it is null.
	 */
	private static volatile ServerInfo serverInfo;

	/**
	 * Set by config; buildTempSession throws IllegalStateException while it is null.
	 */
	private static volatile UUIDFactory uuidFactory;

	private WebletRequestUtils() {
	}

	/**
	 * Reads the settings: the decode methods of GET and POST parameters.
	 */
	public static void config(ServiceConfigContext context) {
		// Every config call replaces all four values.
		serverInfo = context.getService(ServerInfo.class);
		uuidFactory = context.getService(UUIDFactory.class);
		paramDecodeMethodGet = context.getProperty(SYSPROP_DECODE_GET, "none");
		paramDecodeMethodPost = context.getProperty(SYSPROP_DECODE_POST, "none");
	}

	/**
	 * @return whether the name is one the infrastructure sets (rde..., idea..., cps session)
	 */
	public static boolean isStandardParameterName(String aName) {
		// Null is never standard; the prefix match is case-sensitive, so "Rdex" is not standard.
		return aName != null && (STANDARD_PARAMETER_NAMES.contains(aName) || aName.startsWith("rde") || aName.startsWith("idea"));
	}

	/**
	 * Writes the parameters of the request as query string.
	 *
	 * @param flags a combination of NO_STANDARDPARAMETER, NO_MULTIVALUES, REPEAT_MULITIVALUE_NAMES,
	 *            NAME_ENCODED, VALUE_ENCODED, NO_PREFIX_RDE, NO_RDELOCALEATTR
	 */
	public static String getParametersAsString(DSWebletRequest request, int flags) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			// NO_PREFIX_RDE is narrower than NO_STANDARDPARAMETER: it drops only "rde..." names
			// and keeps "idea..." and the cps names.
			if (((flags & NO_PREFIX_RDE) > 0 && name.startsWith("rde"))
					|| ((flags & NO_STANDARDPARAMETER) > 0 && isStandardParameterName(name))
					|| ((flags & NO_RDELOCALEATTR) > 0 && VALUE_RDE_LOCALE_ATTR.equals(name))) {
				continue;
			}
			String[] values = request.getParameterValues(name);
			// A name without values is left out entirely, not written as "name=".
			if (values == null || values.length == 0) {
				continue;
			}
			if ((flags & NO_MULTIVALUES) > 0) {
				// With only the first value kept, the loop below writes nothing more.
				values = new String[] {values[0]};
			}
			String nameText = (flags & NAME_ENCODED) > 0 ? URIHelper.encode(name) : name;
			// The '&' goes before every written parameter but the first; skipped names do not
			// count.
			if (!first) {
				sb.append('&');
			}
			first = false;
			sb.append(nameText).append('=').append(value(values[0], flags));
			for (int i = 1; i < values.length; i++) {
				// e.g. p with values 1 and 2 gives "p=1&p=2" with the flag, else "p=1,2".
				if ((flags & REPEAT_MULITIVALUE_NAMES) > 0) {
					sb.append('&').append(nameText).append('=');
				} else {
					sb.append(',');
				}
				sb.append(value(values[i], flags));
			}
		}
		return sb.toString();
	}

	private static String value(String value, int flags) {
		// Applied to each value on its own, so the ',' and '&' that join values are never encoded.
		return (flags & VALUE_ENCODED) > 0 ? URIHelper.encode(value) : value;
	}

	/**
	 * @return the absolute URL path weblets are called under, e.g. "/cps/rde/xchg"; the weblet
	 *         name follows it
	 */
	public static String getAbsolutePath(String webletAlias) {
		// Taken from the configured ServerInfo; throws IllegalStateException before config.
		return serverInfo().getRdeAbsolutePrefix();
	}

	/**
	 * Removes scheme, host and the absolute prefix from a weblet URL, so that it starts with the
	 * weblet name.
	 */
	public static String removeAbsolutePrefix(String url) {
		if (url == null) {
			return null;
		}
		String result = url;
		int scheme = result.indexOf("://");
		// Only a "://" after index 0 counts as a scheme; anything else is taken as a path already.
		if (scheme > 0) {
			int path = result.indexOf('/', scheme + 3);
			result = path < 0 ? "/" : result.substring(path);
		}
		return serverInfo().removePrefix(result);
	}

	/**
	 * @param token a session token of a URL ("SID-..." or "XID-...")
	 * @return the session id; an XID token gives the SID form
	 */
	public static String getSessionId(String token) {
		if (token != null && token.startsWith("XID-")) {
			// Replaces only the leading X, e.g. "XID-abc" gives "SID-abc"; any other token, null
			// included, comes back as is.
			return "S" + token.substring(1);
		}
		return token;
	}

	/**
	 * @return the action the request calls: the first element of the query remainder, else the
	 *         button name
	 */
	public static String getMethodName(DSWebletRequest request) {
		String remainder = request.getQueryRemainder();
		if (remainder != null) {
			// One leading slash is dropped, e.g. "/save/3" gives "save"; an empty first element,
			// as in "/" or "//x", falls back to the button name.
			String trimmed = remainder.startsWith("/") ? remainder.substring(1) : remainder;
			int end = trimmed.indexOf('/');
			String first = end < 0 ? trimmed : trimmed.substring(0, end);
			if (first.length() > 0) {
				return first;
			}
		}
		return request.getButtonName();
	}

	/**
	 * Makes the request one for the given weblet.
	 */
	public static void setWebletName(String webletAlias, DSWebletRequest request) {
		// The name is pushed even when no weblet of that alias exists; the weblet is then set to
		// null.
		request.getRequestData().pushWebletName(webletAlias);
		request.getRequestData().setWeblet(webletAlias == null || !WebletCache.existWeblet(webletAlias) ? null
				: WebletCache.getWeblet(webletAlias, true));
	}

	/**
	 * Takes the button name from the parameter "button" of the request.
	 */
	public static void setButtonNameFromParam(DSWebletRequest request) {
		String button = request.getParameter(PARAM_BUTTON);
		// A missing or empty parameter leaves any button name set before in place.
		if (button != null && button.length() > 0) {
			request.getRequestData().setButtonName(button);
		}
	}

	/**
	 * Binds the request to the session: its id and, as standard parameters, rdeSessionID and its
	 * path form rdeUrlPathSessionID ("/" + id).
	 */
	public static void setSession(WebletSession session, DSWebletRequest request) {
		request.setSession(session);
		// A null session is still set on the request, but no id or parameter changes.
		if (session != null) {
			request.setSessionId(session.getId());
			request.setParameter("rdeSessionID", session.getId());
			// e.g. id "SID-1" gives "/SID-1", ready to append to a URL path.
			request.setParameter("rdeUrlPathSessionID", "/" + session.getId());
		}
	}

	/**
	 * Sets the session id the request belongs to.
	 */
	public static void updateSessionId(DSWebletRequest request, String sessionId) {
		request.setSessionId(sessionId);
	}

	/**
	 * Reads an HTTP request into a weblet request: parameters, path (weblet, session id, query
	 * remainder) and cookies; the standard parameters of the server (rdePrefix, rdeAbsolutePrefix,
	 * rdeContextRoot, rdeServletMapping, rdeHttpServer, rdeHttpsServer), the request's own server as
	 * rdeServletServer and the weblet alias as rdeWeblet are set.
	 */
	public static DSWebletRequest scanRequest(ThreadId threadId, HttpServletRequest httpRequest) {
		RequestDataImpl requestData = new RequestDataImpl(threadId, httpRequest);
		ServerInfo server = serverInfo();
		// The scan runs first, since rdeWeblet below reads the weblet name from the request data.
		requestData.scan(server);
		DSWebletRequestImpl result = new DSWebletRequestImpl(requestData);
		// Built from the wrapping request, so the wrapper has to exist before the cookie map.
		requestData.setCookieMap(CookieHandler.buildCookieMap(result));
		// Set after the scan, from the server settings rather than from the request.
		result.setParameter("rdePrefix", server.getRdePrefix());
		result.setParameter("rdeAbsolutePrefix", server.getRdeAbsolutePrefix());
		result.setParameter("rdeContextRoot", server.getContextRoot());
		result.setParameter("rdeServletMapping", server.getRdeServletMapping());
		result.setParameter("rdeHttpServer", server.getHttpServer());
		result.setParameter("rdeHttpsServer", server.getHttpsServer());
		result.setParameter("rdeServletServer", httpRequest.getScheme() + "://" + httpRequest.getServerName()
				+ (httpRequest.getServerPort() != -1 ? ":" + httpRequest.getServerPort() : ""));
		result.setParameter("rdeWeblet", requestData.getWebletName());
		return result;
	}

	/**
	 * Returns the parameters of the request a weblet needs to find its dialog again when it is
	 * called back by a URL: all parameters except the standard ones, the button and the dialog
	 * token. A parameter with one value maps to a String, one with several values to a String[].
	 */
	public static Map<String, Serializable> getInternalUrlParameters(DSWebletRequest request) {
		// LinkedHashMap keeps the order in which getParameterNames returns the names.
		Map<String, Serializable> result = new LinkedHashMap<String, Serializable>();
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			if (isStandardParameterName(name) || PARAM_BUTTON.equals(name) || PARAM_DIALOG_TOKEN.equals(name)) {
				continue;
			}
			String[] values = request.getParameterValues(name);
			if (values == null || values.length == 0) {
				continue;
			}
			if (values.length == 1) {
				result.put(name, values[0]);
			} else {
				result.put(name, values);
			}
		}
		return result;
	}

	/**
	 * Opens the content selection (weblet "xselcont") of a project. A fresh query is stored in the
	 * session for it; the selection calls the return URL with the chosen content.
	 *
	 * @param contentType the content type(s) to offer, e.g. "xml"
	 * @param dialogForm the code of the selection dialog; a code starting with "3" also restricts
	 *            the selectable types to contentType
	 * @param returnUrl the URL the selection returns to
	 */
	public static void callSelectContentWeblet(WebletSession session, DSWebletRequest request, WebletResponse response,
			String project, String contentType, String dialogForm, String returnUrl) throws IOException {
		ContentQueryImpl query = new ContentQueryImpl(project);
		query.setShowProjectCondition(true);
		if (contentType != null) {
			query.setType(contentType);
		}
		query.setSmallTable(true);
		query.setDialogForm(dialogForm);
		// Both conditions must hold; otherwise the content types key in the session is not
		// touched.
		if (dialogForm != null && dialogForm.startsWith("3") && contentType != null) {
			session.putValue("xmaps.selcont.content.types", contentType);
		}
		query.setReturnUrl(returnUrl);
		// Replaces the query of any earlier selection; its folio and select box state is removed
		// next.
		session.putValue("xmaps.selcont.query", query);
		session.removeValue("xmaps.selcont.folios");
		session.removeValue("xmaps.selcont.select.box");
		// Called last, once the session holds the new query.
		WebletResponseUtils.callWeblet(session, request, response, "xselcont", "search");
	}

	/**
	 * Creates a session for an internal request of this node (e.g. a rendering in the background):
	 * a delivery (XMAPS) session of the anonymous user with a new id that is kept in no session
	 * pool.
	 */
	public static WebletSession buildTempSession() {
		UUIDFactory factory = uuidFactory;
		// Fails before any session is built while config has not run.
		if (factory == null) {
			throw new IllegalStateException("WebletRequestUtils is not configured");
		}
		// Each call draws a new session id.
		WebletSession session = WebletSessionImpl.newInstance(WebletSessionPoolType.XMAPS, factory.nextSessionId());
		DSHelperProvider.get(WebletSessionHelper.class).setAnonymousUser(session);
		session.getSessionUserData().setRequestorType(Requestor.RequestorType.TEMP);
		return session;
	}

	/**
	 * Creates a request of an internal call that no HTTP request belongs to: it carries the given
	 * parameters, the project as rdeProjectID (unless the parameters name one) and the session.
	 *
	 * @param parameters the parameters of the request, may be null
	 * @param project the project, may be null
	 */
	public static DSWebletRequest buildDummyRequest(WebletSession session, ThreadId threadId, ParameterHandler parameters,
			String project) {
		// An internal instance without HTTP request; each parameter is copied with all its values.
		DSWebletRequestImpl request = DSWebletRequestImpl.newInternalInstance(new RequestDataImpl(threadId));
		if (parameters != null) {
			for (String name : parameters) {
				request.setParameter(name, parameters.getParameterValues(name));
			}
		}
		// A project named in the parameters wins over the argument.
		if (project != null && request.getParameter("rdeProjectID") == null) {
			request.setParameter("rdeProjectID", project);
		}
		// The session comes last, so its rdeSessionID and rdeUrlPathSessionID are set after the
		// copied parameters.
		setSession(session, request);
		return request;
	}

	/**
	 * Splits the query remainder of an exchange URL, "/project/stylesheet/content", into project,
	 * stylesheet and content. For a project without unique names the stylesheet and content are
	 * paths that each end with the stylesheet/content separator segment.
	 *
	 * @param queryRemainder the query remainder, with or without leading "/"
	 * @param xslXmlSeparator the separator segment, null for the one of the project (none for a
	 *            project with unique names)
	 * @return project, stylesheet and content; missing parts are null
	 */
	public static String[] parseExchangeQueryRemainder(String queryRemainder, String xslXmlSeparator) {
		String[] result = new String[3];
		// Always three slots; null input, "" or "/" gives null, null, null.
		if (queryRemainder == null) {
			return result;
		}
		// StringTokenizer skips empty segments, so "//p" reads like "/p".
		StringTokenizer tokens = new StringTokenizer(queryRemainder, "/");
		if (!tokens.hasMoreTokens()) {
			return result;
		}
		result[0] = tokens.nextToken();
		String separator = xslXmlSeparator;
		// A null separator takes the project's one, and only for a project without unique names.
		if (separator == null && !ProjectPropertyUtils.getProjectUniquess(result[0])) {
			separator = ProjectPropertyUtils.getXslXmlSeparator();
		}
		if (separator != null) {
			// A leading slash is dropped so the separator can equal a path segment.
			separator = BasicStringTool.removeStartingSlash(separator);
		}
		for (int part = 1; part < 3 && tokens.hasMoreTokens(); part++) {
			// Without separator each part is one segment, e.g. "/p/s/c" gives p, s, c; further
			// segments are ignored.
			if (BasicStringTool.isEmptyString(separator)) {
				result[part] = tokens.nextToken();
			} else {
				StringBuilder path = new StringBuilder();
				while (tokens.hasMoreTokens()) {
					String token = tokens.nextToken();
					// The separator closes a part and is not kept, e.g. with "x", "/p/a/b/x/c/d"
					// gives p, "a/b", "c/d"; the last part needs no closing separator.
					if (separator.equals(token)) {
						break;
					}
					if (path.length() > 0) {
						path.append('/');
					}
					path.append(token);
				}
				result[part] = path.toString();
			}
		}
		return result;
	}

	private static ServerInfo serverInfo() {
		// Read once into a local, so the check and the return see the same value even if config
		// runs meanwhile.
		ServerInfo result = serverInfo;
		if (result == null) {
			throw new IllegalStateException("WebletRequestUtils is not configured");
		}
		return result;
	}
}
