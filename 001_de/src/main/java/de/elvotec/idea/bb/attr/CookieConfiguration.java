/*
 * Builds one project's cookie settings from the "cookies.*" parameters of a ParameterHandler. The
 * constructor first resets the switches, names and paths, then reads the switches, HttpOnly and
 * Secure settings, name patterns, paths and the auth cookie max age. Derived state is kept in step
 * with the switches: the bit mask in cookieHandlingFlags is recomputed after loading and whenever
 * the auth switch changes, and the session id path string is split into domain/path pairs. Callers
 * turn the stored name patterns into concrete cookie names through replaceCookieNamePatterns,
 * which fills in the project and user placeholders.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.xmaps.project.CommonProjectConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Holds data concerning the several cookies handled by the rde project.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65570 $")
public class CookieConfiguration implements CookieConstants, CommonProjectConstants {

	/**
	 * Project id given to the constructor; it supplies the {project} placeholder value and the
	 * suffix of the default auth cookie name.
	 */
	private String source;

	private boolean allowWriteCookiesFromAttributeDynaMent;
	private boolean allowCookieAuthentication;
	private boolean allowCookieSessionId;
	private boolean allowCookieSso;

	private String namepatternSessionIdCookie;
	private String pathSessionIdCookie;
	/**
	 * Pairs of {domain, path} parsed from pathSessionIdCookie; the domain is null when a segment
	 * gives only a path. Reset installs a fresh empty list.
	 */
	private List<String[]> domainPathListForSessionId = null;

	private String path;
	private String namepatternAuthCookie;
	private String pathAuthCookie;

	/**
	 * Defaults to 864000 (10 × 24 × 3600), both in reset and as the fallback passed to
	 * StringUtils.toInt in init.
	 */
	private int maxAgeAuthCookie;
	/** a combination of the flags qualifying the cookie handling (attribute, sso, auth, sessionid) */
	int cookieHandlingFlags;

	private boolean authenticationCookieHttpOnly;
	private boolean sessionIdCookieHttpOnly;
	private boolean httpOnly;

	private boolean authenticationCookieSecure;
	private boolean sessionIdCookieSecure;
	private boolean secure;

	private boolean useSystemConfiguration;

	public CookieConfiguration(String projectId, ParameterHandler handler) {
		reset();
		init(projectId, handler);
	}

	/**
	 * Rebuilds the bit mask from the four switches: 1 session id, 2 authentication, 4 attribute
	 * cookie writes, 8 SSO. For example, authentication plus SSO gives 2 | 8 = 10. It must run
	 * after any switch changes, as init and setAllowCookieAuthentication do.
	 */
	private void handleFlags() {
		cookieHandlingFlags = 0;
		if (allowWriteCookiesFromAttributeDynaMent) {
			cookieHandlingFlags |= 4;
		}
		if (allowCookieAuthentication) {
			cookieHandlingFlags |= 2;
		}
		if (allowCookieSso) {
			cookieHandlingFlags |= 8;
		}
		if (allowCookieSessionId) {
			cookieHandlingFlags |= 1;
		}
	}

	/**
	 * The HttpOnly, Secure and useSystemConfiguration fields are not touched here, so on a new
	 * instance they keep Java's false default until init reads them.
	 */
	private void reset() {
		source = null;
		allowWriteCookiesFromAttributeDynaMent = false;
		allowCookieAuthentication = false;
		allowCookieSessionId = false;
		allowCookieSso = false;

		namepatternSessionIdCookie = null;
		pathSessionIdCookie = null;
		domainPathListForSessionId = new ArrayList<String[]>();

		path = null;
		namepatternAuthCookie = null;
		pathAuthCookie = null;
		maxAgeAuthCookie = 864000;
	}

	private void init(String projectId, ParameterHandler handler) {
		source = projectId;

		// Settings are read only when the handler has children under the root key; otherwise the
		// reset defaults stay, and cookieHandlingFlags remains 0 because handleFlags is not
		// called.
		if (handler.hasChildren("")) {

			useSystemConfiguration = StringUtils.isPositive(handler.getParameter("cookies.useSystemConfiguration"));

			allowWriteCookiesFromAttributeDynaMent = StringUtils.isPositive(handler.getParameter("cookies.enabled"));
			allowCookieAuthentication = StringUtils.isPositive(handler.getParameter("cookies.auth-cookie"));
			authenticationCookieHttpOnly = StringUtils.isPositive(handler.getParameter("cookies.auth-httponly-cookie"));
			authenticationCookieSecure = StringUtils.isPositive(handler.getParameter("cookies.auth-secure-cookie"));
			allowCookieSso = StringUtils.isPositive(handler.getParameter("cookies.auth-sso-cookie"));
			allowCookieSessionId = StringUtils.isPositive(handler.getParameter("cookies.sessionid-cookie"));
			sessionIdCookieHttpOnly = StringUtils.isPositive(handler.getParameter("cookies.sessionid-httponly-cookie"));
			sessionIdCookieSecure = StringUtils.isPositive(handler.getParameter("cookies.sessionid-secure-cookie"));
			// Flags are derived right after the switches are read so they reflect the values just
			// loaded.
			handleFlags();

			namepatternSessionIdCookie = handler.getParameter("cookies.sessionid-cookie-format");
			ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);

			// Path fallback order is the configured value, then the server's absolute prefix, then
			// "/", so initDomainPathList always receives a non-empty string.
			pathSessionIdCookie = handler.getParameter("cookies.sessionid-cookie-path");
			if (BasicStringTool.isEmptyString(pathSessionIdCookie)) {
				pathSessionIdCookie = serverInfo.getRdeAbsolutePrefix();
			}
			if (BasicStringTool.isEmptyString(pathSessionIdCookie)) {
				pathSessionIdCookie = "/";
			}
			// Must follow the path resolution above, since it splits the final value of
			// pathSessionIdCookie.
			initDomainPathList();

			path = handler.getParameter("cookies.cookie-path");

			httpOnly = StringUtils.isPositive(handler.getParameter("cookies.httponly"));
			secure = StringUtils.isPositive(handler.getParameter("cookies.secure"));

			namepatternAuthCookie = handler.getParameter("cookies.auth-cookie-format");
			// Without a configured format, the auth cookie name is the fixed prefix plus the
			// project id, or the bare prefix when the id is null.
			if (BasicStringTool.isEmptyString(namepatternAuthCookie)) {
				namepatternAuthCookie = "reddot.cis.user." + (source != null ? source : "");
			}

			pathAuthCookie = handler.getParameter("cookies.auth-cookie-path");
			// Unlike the session id path there is no "/" fallback, so this can stay empty when the
			// server prefix is empty too.
			if (BasicStringTool.isEmptyString(pathAuthCookie)) {
				pathAuthCookie = serverInfo.getRdeAbsolutePrefix();
			}

			maxAgeAuthCookie = StringUtils.toInt(handler.getParameter("cookies.auth-cookie-maxage"), 864000);
		}
	}

	/**
	 * Replaces "{project}" with prjID (empty when null) and "{user}" with the session user's
	 * login; with no session or no user, "{user}" stays in the name. The result, even when the
	 * pattern is null, is then passed through StringTool.convertToRfc2109Name. Example: pattern
	 * "sid.{project}" with prjID "shop" becomes "sid.shop" before that conversion.
	 */
	public static String replaceCookieNamePatterns(String cookieNamePattern, String prjID, WebletSession session,
			WebletRequest request) {
		String result = cookieNamePattern;
		if (cookieNamePattern != null) {
			result = StringTool.replace(cookieNamePattern, "{project}", prjID == null ? "" : prjID);

			if (session != null && result != null && result.indexOf("{user}") != -1) {
				if (session.getSessionUserData().getUser() != null) {
					result = StringTool.replace(result, "{user}", session.getSessionUserData().getUser().getLogin());
				}
			}
		}
		result = StringTool.convertToRfc2109Name(result);
		return result;
	}

	/**
	 * Splits pathSessionIdCookie on ";" and each segment on ","; two tokens give {domain, path},
	 * one token gives {null, path}, and tokens after the second are ignored. Example:
	 * "a.example,/app;/other" gives {"a.example", "/app"} and {null, "/other"}.
	 */
	private void initDomainPathList() {
		StringTokenizer st = new StringTokenizer(pathSessionIdCookie, ";");
		while (st.hasMoreTokens()) {
			String domainPath = st.nextToken();
			if (domainPath != null) {
				StringTokenizer st1 = new StringTokenizer(domainPath, ",");

				String domain = null;
				String token = null;
				if (st1.hasMoreTokens()) {
					token = st1.nextToken().trim();
					if (st1.hasMoreTokens()) { // 2 tokens means we got a domain for this path
						domain = token;
						token = st1.nextToken().trim();
					}
				}

				if (token != null) {
					domainPathListForSessionId.add(new String[] { domain, token });
				}
			}
		}
	}

	/**
	 * Iterates over the internal list directly, so removing through this iterator changes the
	 * configuration itself.
	 */
	public Iterator<String[]> getDomainPathIterator() {
		return domainPathListForSessionId.listIterator();
	}

	public boolean isAllowCookieAuthentication() {
		return allowCookieAuthentication;
	}

	/**
	 * Recomputes the flags so that getCookieHandlingFlags matches the new switch value.
	 */
	public void setAllowCookieAuthentication(boolean allowCookieAuthentication) {
		this.allowCookieAuthentication = allowCookieAuthentication;
		handleFlags();
	}

	public boolean isAllowCookieSessionId() {
		return allowCookieSessionId;
	}

	public boolean isAllowCookieSso() {
		return allowCookieSso;
	}

	public boolean isAllowWriteCookiesFromAttributeDynaMent() {
		return allowWriteCookiesFromAttributeDynaMent;
	}

	public String getNamepatternSessionIdCookie() {
		return namepatternSessionIdCookie;
	}

	public boolean isSessionIdCookieHttpOnly() {
		return sessionIdCookieHttpOnly;
	}

	public boolean isAuthenticationCookieHttpOnly() {
		return authenticationCookieHttpOnly;
	}

	/**
	 * Resolves the session id cookie name for the given session, using this configuration's
	 * project id for {project}.
	 */
	public String getNameSessionIdCookie(WebletSession session, WebletRequest request) {
	    return replaceCookieNamePatterns(namepatternSessionIdCookie, source, session, request);
	}

	public String getPathSessionIdCookie() {
		return pathSessionIdCookie;
	}

	public String getSource() {
		return source;
	}

	public int getCookieHandlingFlags() {
		return cookieHandlingFlags;
	}

	public String getPath() {
		return path;
	}

	public String getNamepatternAuthCookie() {
		return namepatternAuthCookie;
	}

	public String getPathAuthCookie() {
		return pathAuthCookie;
	}

	public int getMaxAgeAuthCookie() {
		return maxAgeAuthCookie;
	}

	public boolean isHttpOnly() {
		return httpOnly;
	}

	public boolean isSessionIdCookieSecure() {
		return sessionIdCookieSecure;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isAuthenticationCookieSecure() {
		return authenticationCookieSecure;
	}

	public boolean isUseSystemConfiguration() {
		return useSystemConfiguration;
	}

}
