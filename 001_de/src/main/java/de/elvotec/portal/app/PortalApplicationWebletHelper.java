/*
 * Forwards a portal application request to the remote application server and writes the result
 * into the weblet response. handleContextRequest looks up the application instance for the
 * session, builds an inline function parser and can derive a login URL, then calls connect.
 * connect prepares the URL and request headers, sends the request, and acts on the status class:
 * it follows redirects recursively, retries with basic authentication, streams binary bodies
 * unchanged, or decodes text bodies and runs them through a configured filter. One RequestChecker
 * travels through the whole chain and can veto the URL, headers or content, or abort later steps.
 * Hex helpers convert between byte arrays and space-separated hex text for trace dumps and
 * HEX-delimited URL segments.
 */
package de.elvotec.portal.app;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.AbstractSessionUserData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletResponseProxy;
import de.elvotec.idea.hotdeploy.XLetUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DefaultHtmlParserCallBack;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.portal.PortalApplicationException;
import de.elvotec.portal.proxy.IPortalApplicationFilter;
import de.elvotec.util.Requestor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * This class contains handling of Portal Applications general for all protocols.
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class PortalApplicationWebletHelper {
	/**
	 * Receives failures that the helpers catch and swallow, such as errors while writing debug
	 * files or logging headers.
	 */
	private static final Logger					logLogger									= LoggerFactory
																									.getLogger(LoggerConstants.LOG);

	/**
	 * Logger for all portal application tracing; its trace level also turns on body capture in
	 * pumpData and the writing of debug files.
	 */
	private static final Logger					portal_applicationLogger					= LoggerFactory
																									.getLogger(LoggerConstants.PORTAL_APPLICATION);

	/**
	 * Bytes per hex dump line; each byte takes three characters (a space and two hex digits), so
	 * CHARS_PER_LINE is 48.
	 */
	private static final int					HEX_PER_LINE								= 16;
	private static final int					CHARS_PER_LINE								= HEX_PER_LINE * 3;

	/**
	 * Read limit of 4,194,304 bytes passed to every body read here, both for trace capture and for
	 * text bodies that are filtered.
	 */
	private static final long					SIZELIMIT									= 4 * 1024 * 1024;

	/**
	 * Only private Constructor, because this class is constant
	 */
	private PortalApplicationWebletHelper() {
	}

	/**
	 * Internal helper method, convert String array to Byte array
	 * @param strings hex string array
	 * @return Byte array
	 */
	public static byte[] stringsToBytes(String[] strings) {
		ByteArrayOutputStream baos = DSIOMonitorUtils.newByteArrayOutputStream();
		// Each line is split on spaces and each token is parsed as base 16; write(int) keeps only
		// the low eight bits, so the line "0a ff" gives the two bytes 0x0a and 0xff. An empty line
		// adds nothing, and a token that is not valid hex throws NumberFormatException.
		for (String line : strings) {
			StringTokenizer st = new StringTokenizer(line, " ");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				int value = Integer.parseInt(token, 16);
				baos.write(value);
			}
		}
		return baos.toByteArray();
	}

	/**
	 * @param bytes Byte array
	 * @return hexdump String array
	 */
	public static String[] bytesToString(byte[] bytes) {
		// Reserves three characters per byte plus a little slack, because every byte is written as
		// a leading space and two lowercase hex digits.
		final StringBuilder sb = new StringBuilder(bytes.length * 3 + 4);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(' ');
			int val = bytes[i];
			// Java bytes are signed, so -1 is shifted to 255 and prints as "ff" rather than "-1".
			if (val < 0) {
				val = 256 + val;
			}
			String str = Integer.toString(val, 16);
			// Single-digit values get a zero in front, so 0x0a prints as "0a" and every byte takes
			// exactly three characters, which the fixed-width split below relies on.
			if (str.length() == 1) {
				sb.append('0');
			}
			sb.append(str);
		}

		// Ceiling division of the text length by 48: 20 bytes make 60 characters, so (59/48)+1
		// gives 2 lines, one of 48 characters and one of 12. An empty array gives (-1/48)+1 = 1
		// line, and substring(0,0) makes that line an empty string.
		String[] lines = new String[(sb.length() - 1) / CHARS_PER_LINE + 1];
		for (int i = 0; i < lines.length; i++) {
			// Every line starts with its separating space, so a line reads " 0a ff 10 ..." with up
			// to 16 values.
			final int p1 = i * CHARS_PER_LINE;
			final int p2 = Math.min(sb.length(), CHARS_PER_LINE * (i + 1));
			lines[i] = sb.substring(p1, p2);
		}
		return lines;
	}

	/**
	 * @param text prefix trace message
	 * @param bytes byte array
	 */
	public static void logBytes(String text, byte[] bytes) {
		// The dump is built only when trace is enabled, so nothing is converted otherwise; each
		// line is logged with its index between the begin and end markers.
		if (portal_applicationLogger.isTraceEnabled()) {
			portal_applicationLogger.trace("{}HEX: begin", text);
			String[] content = bytesToString(bytes);
			for (int i = 0; i < content.length; i++) {
				portal_applicationLogger.trace("{}HEX line {}:{}", text, i, content[i]);
			}
			portal_applicationLogger.trace("{}HEX: end", text);
		}
	}

	/**
	 * @param str url string with HEX or HEX%3A
	 * @return url string without HEX or HEX%3A
	 */
	public static String replaceHexs(String str) {
		// Runs the literal colon delimiter first and then its percent-encoded form %3A, so
		// segments in either shape are rewritten.
		str = replaceHexs(str, ":");
		str = replaceHexs(str, "%3A");
		return str;
	}

	/**
	 * @param str url string with HEX or HEX:endHEX
	 * @return url string without HEX or HEX:endHEX
	 */
	public static String replaceHexs(String str, String endChar) {
		String result = str;
		// Looks for segments of the form HEX<end>hex bytes<end>HEX. With ":" as the delimiter,
		// "aHEX:41+42:HEXb" has the hex part "41+42", whose "+" becomes a space. The segment is
		// then replaced by the two bytes 0x41 and 0x42, decoded with the platform default charset,
		// and "a" and "b" are kept around it.
		int pos = str.indexOf("HEX" + endChar);
		if (pos > -1) {
			final StringBuilder sb = new StringBuilder();
			int before = 0;
			while (pos > -1) {
				// Copies the text between the end of the previous segment, or the start, and the
				// current opening marker unchanged.
				sb.append(str.substring(before, pos));
				int endPos = str.indexOf(endChar + "HEX", pos);
				// Points just past the closing marker: endPos, plus the three letters of HEX, plus
				// the length of the delimiter.
				before = endPos + 3 + endChar.length();
				if (endPos > -1) {
					final String hexPart = str.substring(pos + 3 + endChar.length(), endPos);
					final String hexString = StringTool.replace(hexPart, "+", " ");
					final byte[] bytes = stringsToBytes(new String[] { hexString });
					sb.append(new String(bytes));
					// The search resumes at the closing marker, so the next segment must begin
					// after the current one.
					pos = str.indexOf("HEX" + endChar, endPos);
				}
				else {
					// An opening marker with no closing marker ends the scan.
					pos = -1;
				}
			}
			// Adds the remainder after the last segment.
			sb.append(str.substring(before));
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Create an InlineFunctionParser for the Portal Application
	 *
	 * @param session Current session
	 * @param context Current request context
	 * @param alias Portal application alias name
	 * @return instance
	 */
	public static InlineFunctionParser createInlineFunctionParser(Session session, ValueContext context, String alias) {
		// Exposes the server's context root, servlet mapping, prefixes and the application alias
		// as named parameters. Inline expressions in application properties (URLs, header names
		// and values, attribute names) can then refer to them. The parser combines these
		// parameters with session and request data.
		ParameterHandler parameterHandler = new MapParameterHandler();
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		parameterHandler.setParameter("contextRoot", serverInfo.getContextRoot());
		parameterHandler.setParameter("servletMapping", serverInfo.getRdeServletMapping());
		parameterHandler.setParameter("prefix", serverInfo.getRdePrefix());
		parameterHandler.setParameter("absolutePrefix", serverInfo.getRdeAbsolutePrefix());
		parameterHandler.setParameter("alias", alias);

		BasicInlineFunctionParserDatas basicParserDatas = new BasicInlineFunctionParserDatas(session, context);
		return InlineFunctionUtils.createInlineFunctionParser(new ContextData(basicParserDatas, parameterHandler));
	}

	/**
	 * Log pattern used whenever a connect failure is reported together with the alias.
	 */
	private static final String												_PAPP_ALIAS								= "papp alias={}";
	/**
	 * Prefix of every portal application log text built in this class.
	 */
	private static final String												PAPP_									= "papp ";

	/**
	 * Handle a context (path) of a request of Portal Application
	 *
	 * @param session Current session
	 * @param context Current request context
	 * @param resp response
	 * @param applicationAlias Portal Application alias name
	 * @param appUrl Portal Application URL to request
	 * @param tryAuthenticationIfNeeded Try authentication before read URL
	 * @param doPrepareUrl Prepare the URL
	 * @throws Exception by error
	 */
	public static void handleContextRequest(Session session, WebletRequestContext context, WebletResponseProxy resp,
			String applicationAlias, String appUrl, boolean doPrepareUrl, boolean tryAuthenticationIfNeeded) throws Exception {

		// The log text is built only at trace level, because the string concatenation is done
		// before logging.
		if (portal_applicationLogger.isTraceEnabled()) {
			String logString = PAPP_ + applicationAlias + " appUrl=" + appUrl //$NON-NLS-1$ //$NON-NLS-2$
					+ " doPrepareUrl=" + doPrepareUrl + " tryAuthenticationIfNeeded=" + tryAuthenticationIfNeeded; //$NON-NLS-1$ //$NON-NLS-2$
			portal_applicationLogger.trace("{}", logString); //$NON-NLS-1$
		}
		// The timer block covers the whole handling, and setReadingPoint tags the response time
		// transaction with the alias.
		try (TimerLogger.TimerBlock timer = TimerLogger.enterDebug(portal_applicationLogger,
				"PortalApplicationWebletHelper.handleContextRequest", "alias={}, url={}", applicationAlias, appUrl)) { //$NON-NLS-1$ //$NON-NLS-2$
			timer.getResponseTimeTransaction().setReadingPoint("PortalApplicationWebletHelper.handleContextRequest", //$NON-NLS-1$
					applicationAlias);
			// Asks the session's portal application data for the instance matching the alias and
			// the servlet server stored in the context; a null result leads to the logoff redirect
			// branch below.
			IPortalApplicationInstance appInst = ((AbstractSessionUserData) session.getSessionUserData()).getSessionPortalApplicationData().requestPortalApplicationInstance(session,
					applicationAlias,
					(String) context.getValue("rdeServletServer"), //$NON-NLS-1$
					true, context.getRequest());
			if (appInst != null) {
				InlineFunctionParser inp = createInlineFunctionParser(session, context, appInst.getName());
				String authBaseUrl = null;
				String authBaseUrlLog = null;
				// A login URL is built when authentication is requested, when no URL was given, or
				// when the URL is the "rdeBase" acronym. Two variants are made: one with the real
				// password for the request and one with the password masked, used only for logs.
				if (tryAuthenticationIfNeeded || appUrl == null || "rdeBase".equals(appUrl)) { //$NON-NLS-1$
					authBaseUrl = getBaseAuthUrl(inp, session, appInst, false);
					authBaseUrlLog = getBaseAuthUrl(inp, session, appInst, true);
				}

				if (doPrepareUrl) {
					appUrl = getEffectiveApplicationUrl(appInst, inp, appUrl);
				}

				if (portal_applicationLogger.isDebugEnabled()) {
					String text = PAPP_ + appInst.getName() + " handle url=" + appUrl; //$NON-NLS-1$
					portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
				}
				// A null or empty URL means nothing is requested and the response is left
				// unchanged.
				if (appUrl != null && appUrl.length() > 0) {
					try {
						// One checker is shared by both connect calls, so an abort during the
						// first request also stops the login request.
						RequestChecker checker = new StandardRequestChecker();
						checker.init(appInst, inp, session, resp);
						// When a login URL follows, the first request is made with a null
						// response: its body is not written, but cookies read by
						// appInst.readCookies are kept. The login request then writes the
						// response.
						PortalApplicationWebletHelper.connect(appInst, appUrl, appUrl, doPrepareUrl, session, context,
								authBaseUrl == null ? resp : null, inp, null, checker);

						if (authBaseUrl != null && !checker.isAborted()) {
							if (portal_applicationLogger.isDebugEnabled()) {
								String text = PAPP_ + appInst.getName() + " handle authBaseUrl=" + authBaseUrlLog; //$NON-NLS-1$
								portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
							}
							// The login request uses POST only when app-auth-login-method is
							// "app-auth-login-method-post", and GET otherwise.
							String method = appInst.getDeclaredPropertyAsString("app-auth-login-method"); //$NON-NLS-1$
							if ("app-auth-login-method-post".equals(method)) { //$NON-NLS-1$
								context.forceMethod("POST"); //$NON-NLS-1$
							} else {
								context.forceMethod("GET"); //$NON-NLS-1$
							}
							PortalApplicationWebletHelper.connect(appInst, authBaseUrl, authBaseUrlLog, true, session, context, resp, inp, null, checker);
						}
					} catch (URL.TimeoutException e) {
						context.setErrorMessage("connect TimeoutException is occurs:" + e.toString()); //$NON-NLS-1$
						portal_applicationLogger.info(_PAPP_ALIAS, e, applicationAlias);
						resp.sendRedirect(appInst.getErrorRedirectUrl(session, inp, "application_timeout")); //$NON-NLS-1$
					} catch (PortalApplicationException e) {
						context.setErrorMessage("connect PortalApplicationException is occurs:" + e.toString()); //$NON-NLS-1$
						portal_applicationLogger.info(_PAPP_ALIAS, e, applicationAlias);
						resp.sendRedirect(appInst.getErrorRedirectUrl(session, inp, e.getErrorType()));
					} catch (Throwable e) {
						context.setErrorMessage("connect Throwable is occurs:" + e.toString()); //$NON-NLS-1$
						portal_applicationLogger.info(_PAPP_ALIAS, e, applicationAlias);
						resp.sendRedirect(appInst.getErrorRedirectUrl(session, inp, "")); //$NON-NLS-1$
					}
				}
			} else {
				// With no instance, the response is redirected to the system property
				// reddot.papp.logoff.redirect when it is set, and left untouched otherwise; the
				// debug text is prefixed with "***" when the property is missing.
				String logoffRedirectUrl = SysProp.getProperty("reddot.papp.logoff.redirect"); //$NON-NLS-1$
				if (portal_applicationLogger.isDebugEnabled()) {
					String text = (logoffRedirectUrl == null ? "*** " : "") + PAPP_ + applicationAlias //$NON-NLS-1$ //$NON-NLS-2$
							+ " no PortalApplicationInstance, redirect reddot.papp.logoff.redirect=" + logoffRedirectUrl; //$NON-NLS-1$
					portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
				}
				if (logoffRedirectUrl != null) {
					resp.sendRedirect(logoffRedirectUrl);
				}
			}
		} catch (Throwable e) {
			// Any throwable that escapes is logged at debug and rethrown. Throwables that are not
			// Exceptions, such as Errors, are wrapped in a new Exception that carries only their
			// toString text.
			portal_applicationLogger.debug("*** Portal Application alias={} handleContextRequest", e, applicationAlias); //$NON-NLS-1$
			if (e instanceof Exception) {
				throw (Exception) e;
			} else {
				throw new Exception(e.toString());
			}
		}
	}

	/**
	 * Builds a URL only for applications whose app-auth-type is "app-auth-type-url" and that
	 * declare a non-empty app-auth-loginurl; otherwise it returns null. Inline expressions are
	 * expanded first. Then "{user}" and "{password}" are replaced with URI-encoded values from the
	 * session user's parameters, looked up under the expanded names in app-userattr-login and
	 * app-userattr-password. If either value is empty, the expanded URL is returned with its
	 * placeholders still in it.
	 */
	private static String getBaseAuthUrl(InlineFunctionParser inp, Session session, IPortalApplicationInstance appInst, boolean forLogging) {
		String authBaseUrl = null;
		if ("app-auth-type-url".equals(appInst.getDeclaredProperty("app-auth-type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			String authUrl = appInst.getDeclaredPropertyAsString("app-auth-loginurl"); //$NON-NLS-1$
			if (authUrl != null && authUrl.length() > 0) {
				authUrl = inp.replaceInlineExpression(authUrl);
				authBaseUrl = authUrl;
				String userAttrName = appInst.getDeclaredPropertyAsString("app-userattr-login"); //$NON-NLS-1$
				String pwdAttrName = appInst.getDeclaredPropertyAsString("app-userattr-password"); //$NON-NLS-1$
				if (userAttrName != null && pwdAttrName != null) {
					userAttrName = inp.replaceInlineExpression(userAttrName);
					pwdAttrName = inp.replaceInlineExpression(pwdAttrName);
					ParameterHandler userParameterHandler = session.getUserParameterHandler();
					String userParameter = userParameterHandler.getParameter(userAttrName);
					String pwdParameter = userParameterHandler.getParameter(pwdAttrName);
					if (!StringUtils.isEmptyString(userParameter) && !StringUtils.isEmptyString(pwdParameter)) {
						authUrl = StringTool.replace(authUrl, "{user}", URIHelper.encode(userParameter)); //$NON-NLS-1$
						if (forLogging) {
							// For logging, "login?u={user}&p={password}" becomes
							// "login?u=u1&p=*****", so the password never reaches a log text.
							authBaseUrl = StringTool.replace(authUrl, "{password}", "*****"); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							authBaseUrl = StringTool.replace(authUrl, "{password}", URIHelper.encode(pwdParameter)); //$NON-NLS-1$
						}
					}
				}
			}
		}
		return authBaseUrl;
	}

	private static String getEffectiveApplicationUrl(IPortalApplicationInstance appInst, InlineFunctionParser inp, String appUrl) {
		String url = appInst.expandCisUrlAcronyms(inp, appUrl);
		if (appUrl.equals(url)) {
			// expandCisUrlAcronyms does not replace any acronyms
			String mapUrl = appInst.getURLMapper().getUrl(url);
			if (mapUrl != null) {
				url = mapUrl;
			}
			if (!url.startsWith("http://") && !url.startsWith("https://")) { //$NON-NLS-1$ //$NON-NLS-2$
				String rdeAcronym = appInst.expandCisUrlAcronyms(inp, "rdeProtocolHostPort"); //$NON-NLS-1$
				if (!url.startsWith("/")) { //$NON-NLS-1$
					url = rdeAcronym + "/" + url; //$NON-NLS-1$
				} else {
					url = rdeAcronym + url;
				}
			}
		}
		return url;
	}

	/**
	 * Connect a Portal Application by URL
	 *
	 * @param appInst Portal Application information
	 * @param appUrl URL to open (maybe contains RDE acronyms)
	 * @param appUrlLog URL to open (maybe contains RDE acronyms) for logging
	 * @param doPrepareUrl Prepare the URL
	 * @param session Current session
	 * @param context Current request context
	 * @param resp weblet response
	 * @param inp InlineFunctionParser for externing RDE acronyms
	 * @param authType type of authentication
	 * @param checker the request checker
	 * @throws IOException by communication error
	 * @throws PortalApplicationException by other problems
	 * @throws URL.TimeoutException if timeout occurred during communication
	 */
	private static void connect(IPortalApplicationInstance appInst, String appUrl, String appUrlLog, boolean doPrepareUrl, Session session,
			WebletRequestContext context, WebletResponseProxy resp, InlineFunctionParser inp, String authType, RequestChecker checker)
			throws IOException, PortalApplicationException, URL.TimeoutException {
		// Each request gets its own response time transaction; the recursive calls for redirects
		// and basic authentication open nested ones.
		try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("PortalApplicationWebletHelper.connect")) { //$NON-NLS-1$
			if (portal_applicationLogger.isDebugEnabled()) {
				String text = PAPP_ + appInst.getName() + " connect doPrepareUrl=" + doPrepareUrl + " authType=" + authType + " url=" + appUrlLog; //$NON-NLS-3$
				portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
			}
			// The request URL and its log variant are prepared separately, so a password in appUrl
			// stays out of urlLog. Because prepareURL also copies query parameters into the
			// context, preparing both repeats the same putValue calls.
			String url = doPrepareUrl ? prepareURL(appUrl, context, appInst) : appUrl;
			String urlLog = doPrepareUrl ? prepareURL(appUrlLog, context, appInst) : appUrlLog;

			// The request is made only when testUrl returns false; a true result ends connect
			// without any output.
			if (!checker.testUrl(url)) {
				// "!~" escapes are decoded before inline expressions are expanded, and the result
				// is opened with the application's connection type.
				url = decodeUrl(url);
				url = inp.replaceInlineExpression(url);
				RdeURL url_connection = new RdeURL(url);
				URLConnection connection = url_connection.openConnection(appInst.getConnectionType());
				if (portal_applicationLogger.isTraceEnabled()) {
					String text = PAPP_ + appInst.getName() + " connect opened class=" + connection.getClass().getName() + " url=" + urlLog;
					portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
				}
				// Set where the raw body must be streamed unchanged: for connections that are not
				// HTTP, and for status codes outside the 2xx to 5xx classes.
				boolean mustPumpData = false;
				if (url_connection.isHttpConnection()) {
					HttpURLConnection httpConnection = (HttpURLConnection) connection;
					prepareHttpURLConnection(appInst, session, context, httpConnection, inp, authType);
					int responseStatus;
					// A failed status read is treated as 404 and therefore ends in
					// "application_not_found"; cookies are read only after a successful status
					// read.
					try {
						responseStatus = httpConnection.getResponseCode();
						appInst.readCookies(httpConnection);
					} catch (IOException e) {
						context.setErrorMessage("connect IOException is occurs:" + e.toString()); //$NON-NLS-1$
						portal_applicationLogger.debug("*** papp connect IOException url={}", e, url); //$NON-NLS-1$
						responseStatus = 404;
					}
					// The label lets the 4xx branch and the unknown-status branch leave the whole
					// read block with break readResponse, which skips the header and body handling
					// below.
					readResponse:
					try (ResponseTimeTransaction rtt2 = ResponseTimer.beginTransaction("PortalApplicationWebletHelper.connect", "read") //$NON-NLS-1$ //$NON-NLS-2$
					) {
						String contentType = httpConnection.getContentType();
						String contentEncoding = httpConnection.getContentEncoding();
						if (portal_applicationLogger.isTraceEnabled()) {
							String text = PAPP_ + appInst.getName() + " connect opened status=" + responseStatus + " contentType=" + contentType + " contentEncoding=" + contentEncoding + " url=" + url;
							if (portal_applicationLogger.isTraceEnabled()) {
								portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
								logHeader(httpConnection, appInst.getName(), " response");
							}
						}
						boolean doPumpData = false;
						boolean doRedirect = false;
						// Sorts the status by its hundreds digit: 2xx copies the response, 3xx may
						// redirect, 4xx and 5xx end in exceptions or error redirects, and anything
						// else is streamed raw.
						switch (responseStatus / 100) {
							case 2:
								// All is fine
								break;
							case 3:
								doRedirect = true;
								// 304 sets both flags; the copy branch below checks for 304
								// explicitly and transfers headers but reads no body.
								if (responseStatus == 304) {
									if (resp != null) {
										resp.setStatus(responseStatus);
									}
									// not modified, we send headers but do not send content
									doPumpData = true;
									break;
								}
								// For any other 3xx, doPumpData is true unless app-noredirects is
								// positive. True makes connect follow the Location header itself;
								// false passes the redirect status and headers on to the client.
								doPumpData = !BasicStringTool.isPositive(
										appInst.getDeclaredProperty("app-noredirects")); //$NON-NLS-1$
								if (!doPumpData && resp.hasWebletResponse()) {
									resp.setStatus(responseStatus);
								}
								break;
							case 4:
								switch (responseStatus) {
									// 403 and 404 become a PortalApplicationException with the
									// status line (header field 0) and an error type;
									// handleContextRequest uses that type for its error redirect.
									case 403:
										throw new PortalApplicationException(httpConnection.getHeaderField(0), "application_forbidden"); //$NON-NLS-1$
									case 404:
										throw new PortalApplicationException(httpConnection.getHeaderField(0), "application_not_found"); //$NON-NLS-1$
									default:
										// For other 4xx codes, an application of type
										// "app-auth-type-htmlbasic" whose call is not yet a
										// basic-auth retry is asked again with that auth type,
										// which adds an Authorization header. A successful retry
										// suppresses the error redirect. Any other exception from
										// the retry is only logged, and the error redirect
										// follows.
										boolean forAuthentication = true;
										if (portal_applicationLogger.isTraceEnabled()) {
											try {
												String content = URL.getContentAsString(httpConnection, SIZELIMIT);
												if (portal_applicationLogger.isTraceEnabled()) {
													writeContentForDebug("unk." + appInst.getName(), appUrlLog, content, true);
													portal_applicationLogger.trace("status={} content={}", responseStatus, content); //$NON-NLS-1$
												}
											} catch (Throwable t) {
												logLogger.info("", t);
											}
										}
										if (!"app-auth-type-htmlbasic".equals(authType)) { //$NON-NLS-1$
											if ("app-auth-type-htmlbasic".equals(appInst.getDeclaredProperty("app-auth-type"))) { //$NON-NLS-1$ //$NON-NLS-2$
												try {
													if (portal_applicationLogger.isDebugEnabled()) {
														String text = PAPP_ + appInst.getName() + " connect for http basic authentication"; //$NON-NLS-1$
														portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
													}
													PortalApplicationWebletHelper.connect(appInst, appUrl, appUrl, doPrepareUrl, session, context, resp, inp, "app-auth-type-htmlbasic", checker); //$NON-NLS-1$
													forAuthentication = false;
												} catch (PortalApplicationException e) {
													throw e;
												} catch (Exception e) {
													context.setErrorMessage("connect.sendHtmlBasicAuthentication IOException is occurs:" + e.toString()); //$NON-NLS-1$
													if (portal_applicationLogger.isDebugEnabled()) {
														String text = "*** " + PAPP_ + "connect for http basic authentication"; //$NON-NLS-1$
														if (portal_applicationLogger.isTraceEnabled()) {
															portal_applicationLogger.trace("{}", e, text); //$NON-NLS-1$
														} else {
															portal_applicationLogger.debug("{}{}", text, e.getMessage());
														}
													}
												}
											}
										} else {
											// Inside a basic-auth retry, 401 raises
											// "application_unauthorized" instead of retrying
											// again, so the recursion stops after one extra
											// attempt.
											if (responseStatus == 401) {
												throw new PortalApplicationException(httpConnection.getHeaderField(0), "application_unauthorized"); //$NON-NLS-1$
											}
										}
										if (forAuthentication) {
											if (portal_applicationLogger.isDebugEnabled()) {
												String text = "*** " + PAPP_ + "connect send errorRedirectUrl"; //$NON-NLS-1$
												portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
											}
											if (resp != null) {
												resp.sendRedirect(appInst.getErrorRedirectUrl(session, inp, ""));
											}
										}
										break readResponse;
								}
							// Every 5xx status becomes "application_server_error"; control only
							// reaches this case through the 5xx class, because the 4xx branch
							// always throws or breaks out of the block.
							case 5:
								throw new PortalApplicationException(httpConnection.getHeaderField(0), "application_server_error"); //$NON-NLS-1$
							// Other codes, such as the -1 that HttpURLConnection returns for an
							// unparseable status line, are streamed raw after the content type is
							// copied.
							default:
								{
									resp.setContentType(URIHelper.validateHeaderValue(contentType));
									mustPumpData = true;
									if (portal_applicationLogger.isDebugEnabled()) {
										String text = "*** " + PAPP_ + "connect not supported, pumpData: responseStatus:" + responseStatus; //$NON-NLS-1$ //$NON-NLS-1$
										portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
									}
								}
								break readResponse;
						}
						// Copies the response to the client for 2xx, for a 3xx passed on to the
						// client, and for 304. A 3xx that should be followed, or any case with a
						// null response, goes to the branches below.
						if (resp != null && (!doRedirect || !doPumpData || responseStatus == 304)) {
							// A true result from testHeader means the checker took over; the body
							// is then only read for trace capture.
							if (!checker.testHeader(httpConnection)) {
								resp.setContentType(URIHelper.validateHeaderValue(contentType));
								// For 304, the content encoding and the body are skipped because a
								// not-modified reply carries no body.
								if (responseStatus != 304) {
									resp.setContentEncoding(contentEncoding);
								}
								transferPortalResponseHeaderFieldsToLSResponse(appInst, httpConnection, resp);
								if (responseStatus != 304) {
									// Text types are read fully, up to the size limit, so that
									// they can be filtered; all other types are streamed
									// unchanged.
									if (isFilterTextType(contentType)) {
										// Here we change the content, we can't
										// stream it
										String encoding = null;
										String content = null;
										ByteBuffer bb = URL.getContentAsByteBuffer(session, httpConnection, 0, false, appInst.getTimeout(), SIZELIMIT);
										// The encoding is detected from the content type and the
										// bytes, falls back to ISO-8859-1, and honours the
										// application's encoding flags. The buffer is rewound
										// because detection consumed it.
										encoding = EncodingHelper.determineBestEncoding(null, contentType, bb, false, false, "ISO-8859-1", appInst.getSubTypeDeclarationFlag(), appInst.getGuessUTF_8Flag(), appInst.getForceEncodingType()); //$NON-NLS-1$
										bb.rewind();
										content = Charset.forName(encoding).decode(bb).toString();
										// A true result from testContent stops processing, so this
										// request writes no body.
										if (!checker.testContent(content)) {
											if (portal_applicationLogger.isTraceEnabled()) {
												// At trace level, the original text and a re-parsed
												// copy are written as debug files before filtering.
												writeContentForDebug("orig." + appInst.getName(), appUrlLog, content, false);
												HtmlParser parser = new HtmlParser();
												DefaultHtmlParserCallBack cb = new DefaultHtmlParserCallBack();
												parser.parse(content, cb);
												writeContentForDebug("fil." + appInst.getName(), appUrlLog, cb.getContent(), false);
											}
											content = filterContent(url_connection, session, context, appInst, content, contentType, checker);
											// An abort raised inside the filter keeps the filtered
											// content out of the response.
											if (!checker.isAborted()) {
												// With a direct weblet response, the filtered string
												// becomes the body. Without one, the string is only
												// stored on the response, and the request URL is
												// remembered as the instance's "lasturl" runtime
												// property.
												if (resp.hasWebletResponse()) {
													if (portal_applicationLogger.isTraceEnabled()) {
														String text = PAPP_ + appInst.getName() + " connect stream content string"; //$NON-NLS-1$
														portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
														writeContentForDebug("snd." + appInst.getName(), appUrlLog, content, true);
													}
													// Example: a declared length of 1000 for a page
													// whose filter adds 20 single-byte characters
													// becomes 1020 once the string is encoded.
													int length = httpConnection.getContentLength();
													if (length > -1) {
														// if a content length was declared, recompute it for the filtered content
														if (encoding != null && Charset.isSupported(encoding)) {
															resp.setContentLength(content.getBytes(encoding).length);
														}
													}
													// need content encoding
													resp.setContentEncoding(encoding);
													resp.setWebModuleResultString(content);
													resp.setParam("write.webmodulresultstring", "true"); //$NON-NLS-1$ //$NON-NLS-2$
												} else {
													if (portal_applicationLogger.isTraceEnabled()) {
														String text = PAPP_ + appInst.getName() + " connect note the content string for embedded mode" + " lastUrl=" + url; //$NON-NLS-1$
														portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
													}
													resp.setWebModuleResultString(content);
													resp.setContentEncoding(encoding);
													appInst.setRuntimeProperty("lasturl", url); //$NON-NLS-1$
												}
											}
										}
									} else {
										// No text type, we stream the content
										if (resp.hasWebletResponse()) {
											// Binary content gets caching header fields based on
											// the application's blob caching time.
											long duration = appInst.getBlobCachingTime();
											resp.getWebletResponseImpl().setHttpCachingHeaderfields(duration);
										}
										// try-with-resources closes both streams after the copy;
										// spyBuf is only non-null at trace level.
										try (InputStream is = DSIOMonitorUtils.getInputStream(httpConnection); OutputStream os = resp.getOutputStream()) {
											String spyBuf = pumpData(context, is, os, appInst.getTimeout());
											if (spyBuf != null && portal_applicationLogger.isTraceEnabled()) {
												writeContentForDebug("unk." + appInst.getName(), appUrlLog, spyBuf, true);
											}
										}
									}
								}
							} else {
								if (portal_applicationLogger.isTraceEnabled()) {
									String content = URL.getContentAsString(httpConnection, SIZELIMIT);
									writeContentForDebug("unk." + appInst.getName(), appUrlLog, content, true);
								}
							}
						} else if (doRedirect && (doPumpData || resp == null)) {
							// Relative Location values are made absolute against the current
							// connection. "/x" gets protocol, server and port in front of it; a
							// value that does not start with "http" additionally gets the current
							// path in front of it.
							String location = httpConnection.getHeaderField("Location"); //$NON-NLS-1$
							if (portal_applicationLogger.isTraceEnabled()) {
								String content = URL.getContentAsString(httpConnection, SIZELIMIT);
								writeContentForDebug("unk." + appInst.getName(), appUrlLog, content, true);
							}
							if (location != null) {
								// If the location is relative starting with /, convert this
								// to an absolute URL on the same server and port
								if (location.startsWith("/")) {
									location = url_connection.getProtocolServerPort() + location;
								} else if (!location.startsWith("http")) {
									location = url_connection.getProtocolServerPort() + url_connection.getPath() + location;
								}
								if (portal_applicationLogger.isDebugEnabled()) {
									String text = PAPP_ + appInst.getName() + " connect follow redirect: location=" + location; //$NON-NLS-1$
									portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
								}
								// A followed redirect is always requested with GET and without URL
								// preparation. The forced method is reset in finally, even when
								// the nested call throws, so later requests use the client's
								// method again.
								try {
									context.forceMethod("GET"); //$NON-NLS-1$
									PortalApplicationWebletHelper.connect(appInst, location, location, false, session, context, resp, inp, null, checker);
								} finally {
									context.resetForcedMethod();
								}
							} else {
								// A redirect with no Location header ends in the error redirect
								// when there is a response to write to.
								if (portal_applicationLogger.isDebugEnabled()) {
									String text = "*** " + PAPP_ + "connect follow redirect: location missing"; //$NON-NLS-1$
									portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
								}
								if (resp != null) {
									resp.sendRedirect(appInst.getErrorRedirectUrl(session, inp, ""));
								}
							}
						} else {
							// The remaining cases, such as a 2xx reply with a null response, only
							// capture the body for trace logs.
							if (portal_applicationLogger.isTraceEnabled()) {
								String content = URL.getContentAsString(httpConnection, SIZELIMIT);
								writeContentForDebug("unk." + appInst.getName(), appUrlLog, content, true);
							}
						}
					}
				} else {
					// A connection that is not HTTP has no status or headers to inspect, so its
					// body is streamed raw.
					mustPumpData = true;
					if (portal_applicationLogger.isDebugEnabled()) {
						String text = "*** " + PAPP_ + "connect not supported, pumpData: connection type=" + connection.getClass().getName(); //$NON-NLS-1$
						portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
					}
				}
				// Raw streaming needs a response to write to; with a null response the body is
				// left unread.
				if (mustPumpData && resp != null) {
					try (InputStream is = DSIOMonitorUtils.getInputStream(connection); OutputStream os = resp.getOutputStream()) {
						String spyBuf = pumpData(context, is, os, appInst.getTimeout());
						if (spyBuf != null && portal_applicationLogger.isTraceEnabled()) {
							writeContentForDebug("unk." + appInst.getName(), appUrlLog, spyBuf, true);
						}
					}
				}
			}
		}
	}

	private static String filterContent(RdeURL url, Session session, WebletRequestContext context, IPortalApplicationInstance appInst, String content,
			String contentType, RequestChecker checker) {
		// The content is returned unchanged when the filter type selects no filter.
		String newContent = content;
		try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("PortalApplicationWebletHelper.filterContent", appInst.getName(), contentType)) {
			// Start time for the elapsed milliseconds in the debug log.
			long now = System.currentTimeMillis();
			// The filter type defaults to "app-proxy-filtertype-cisjava". That type and
			// "app-proxy-filtertype-virtualhost" use fixed filter class names,
			// "app-proxy-filtertype-java" uses the class named in app-proxy-filtername, and python
			// or any unknown type leave the content unchanged.
			String filterType = appInst.getDeclaredPropertyAsString("app-proxy-filtertype");
			if (filterType == null) {
				filterType = "app-proxy-filtertype-cisjava";
			}
			String filterName = null;
			boolean doCheck = false;
			if ("app-proxy-filtertype-cisjava".equals(filterType)) {
				doCheck = true;
				filterName = "de.elvotec.portal.proxy.PortalApplicationFilter";
			} else if ("app-proxy-filtertype-java".equals(filterType)) {
				doCheck = true;
				filterName = appInst.getDeclaredPropertyAsString("app-proxy-filtername");
			} else if ("app-proxy-filtertype-python".equals(filterType)) {
				doCheck = false;
				filterName = appInst.getDeclaredPropertyAsString("app-proxy-filtername");
			} else if ("app-proxy-filtertype-virtualhost".equals(filterType)) {
				doCheck = true;
				filterName = "de.elvotec.portal.proxy.BasicFilter";
			}
			if (doCheck) {
				if (portal_applicationLogger.isDebugEnabled()) {
					String text = PAPP_ + appInst.getName() + " connect " + filterName + ".filterResponseString"; //$NON-NLS-1$
					portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
				}
				// The filter is first looked up as a hot-deployed object and otherwise created by
				// reflection from its class name. It receives the checker, so it can abort the
				// request.
				IPortalApplicationFilter proxy = (IPortalApplicationFilter) XLetUtils.getXLetFactory().getInstance(filterName, HotDeployConstants.ObjectType.PORTALAPPLICATIONFILTER);
				if (proxy == null) {
					proxy = (IPortalApplicationFilter) ReflectionHelper.newInstance("de.elvotec.portal.app.PortalApplicationWebletHelper.filterContent", filterName); //$NON-NLS-1$ //$NON-NLS-2$
				}
				newContent = proxy.filterResponseString(url, session, context, appInst, content, contentType, checker); //$NON-NLS-1$
				if (portal_applicationLogger.isTraceEnabled()) {
					// At trace level, the filter's report is written as a debug file; inc is
					// false, so it shares the current file number.
					writeContentForDebug("rep." + appInst.getName(), "", proxy.getReport(), false);
				}
				if (portal_applicationLogger.isDebugEnabled()) {
					String text = PAPP_ + appInst.getName() + " connect " + filterName //$NON-NLS-1$
							+ ".filterResponseString done time=" + (System.currentTimeMillis() - now) + " ms"; //$NON-NLS-1$ //$NON-NLS-2$
					portal_applicationLogger.debug("{}", text); //$NON-NLS-1$
				}
			}
		}
		return newContent;
	}

	private static String prepareURL(String url, WebletRequestContext context, IPortalApplicationInstance appInst) {
		// A mapped URL replaces the input before any splitting.
		String mapUrl = appInst.getURLMapper().getUrl(url);
		if (mapUrl != null) {
			url = mapUrl;
		}
		String anchor = null;
		// The fragment is cut off before query handling and added back at the end, so "p?a=1#top"
		// still ends with "#top".
		int anchorPos = url.indexOf('#');
		if (anchorPos != -1) {
			anchor = url.substring(anchorPos);
			url = url.substring(0, anchorPos);
		}
		// Query parameters are moved into the request context and the URL is cut at "?": "a=1&b"
		// stores a as "1" and b as "". They come back from the context together with the client's
		// own parameters.
		int pos = url.indexOf('?');
		if (pos > -1) {
			String params = url.substring(pos + 1);
			url = url.substring(0, pos);
			StringTokenizer st = new StringTokenizer(params, "&");
			while (st.hasMoreTokens()) {
				String param = st.nextToken();
				pos = param.indexOf('=');
				if (pos > -1) {
					String name = param.substring(0, pos);
					String val = param.substring(pos + 1);
					context.putValue(name, val);
				} else {
					context.putValue(param, "");
				}
			}
		}
		String method = context.getMethod();
		MemoryMonitorStringBuilder sb = new MemoryMonitorStringBuilder();
		sb.append(url, true);
		if ("GET".equals(method)) { //$NON-NLS-1$
			String params = context.getParametersAsString(93);
			if (params != null && params.length() > 0) {
				if (url.indexOf('?') == -1) {
					int pos2 = url.indexOf("://"); //$NON-NLS-1$
					if (pos2 != -1) {
						pos2 = url.indexOf('/', pos2 + 3);
						if (pos2 == -1) {
							sb.append("/"); //$NON-NLS-1$
						}
					}
					sb.append("?").append(params); //$NON-NLS-1$
				} else {
					sb.append("&").append(params);
				}
			}
		} else {
			String queryString = context.getQueryString();
			if (queryString != null && queryString.length() > 0) {
				if (url.indexOf('?') == -1) {
					sb.append("?"); //$NON-NLS-1$
				} else {
					sb.append("&");
				}
				sb.append(queryString);
			}
		}
		if (anchor != null) {
			sb.append(anchor);
		}
		// The finished URL is returned as an interned string.
		return sb.internString();
	}

	private static void prepareHttpURLConnection(IPortalApplicationInstance appInst, Session session, WebletRequestContext context,
			HttpURLConnection connection, InlineFunctionParser inp, String authType) throws ProtocolException {
		// The method comes from the context, which may have been forced to GET or POST. Automatic
		// redirects are turned off so that connect handles every 3xx itself.
		String method = context.getMethod();
		portal_applicationLogger.trace(PAPP_ + "{} set request method method={} isHttps={}", appInst.getName(), method, appInst.isHttps()); //$NON-NLS-1$
		connection.setRequestMethod(method);
		connection.setDoInput(true);
		connection.setInstanceFollowRedirects(false);
		// Every header set is also recorded here under its lower-case name, so the
		// mandatory-header pass can see what was already sent and the trace dump can list it.
		Map<String, String> mirror = new HashMap<>();
		appInst.setCookies(connection, mirror);
		String authorization = null;
		// A basic-auth retry builds the header from user attributes and remembers it on the
		// instance; for HTTPS applications, the remembered value is sent again on later requests.
		if ("app-auth-type-htmlbasic".equals(authType)) { //$NON-NLS-1$
			authorization = getHttpBasicAuthValue(inp, session, appInst);
			appInst.setLastAuthorizationSent(authorization);
		} else if (appInst.isHttps()) {
			// reuse the last sent authorization header for https connections
			authorization = appInst.getLastAuthorizationSent();
		}
		if (authorization != null) {
			String name = "Authorization"; //$NON-NLS-1$
			connection.setRequestProperty(name, URIHelper.validateHeaderValue(authorization));
			mirror.put(StringUtils.toLowerCase(name), authorization);
		}
		// With "app-proxy-header-fields-none", only the declared rules are sent, each with its
		// fixed value or, for "rde-rd:unknown-value", the client's header of that name. In the
		// other mode, all client headers are forwarded except those on the must-not-pass list and
		// in the donts map.
		if ("app-proxy-header-fields-none".equals(appInst.getDeclaredProperty("app-proxy-req-header-fields-type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, String> rules = appInst.getFilteredHeaders("app-proxy-req-header-fields"); //$NON-NLS-1$
			if (rules != null) {
				Set<Map.Entry<String, String>> set = rules.entrySet();
				Iterator<Map.Entry<String, String>> iter = set.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String name = entry.getKey();
					String name_ci = StringUtils.toLowerCase(name);
					if (PortalApplicationWebletConstants.mustnotPassRequestHeaders.get(name_ci) == null) {
						String value = entry.getValue();
						if ("rde-rd:unknown-value".equals(value)) { //$NON-NLS-1$
							value = context.getHeader(name);
						}
						if (value != null) {
							value = inp.replaceInlineExpression(value);
							name = inp.replaceInlineExpression(name);
							connection.setRequestProperty(URIHelper.validateHeaderName(getHeaderFieldCaseSensitiv(name)), URIHelper.validateHeaderValue(value));
							mirror.put(StringUtils.toLowerCase(name), value);
						}
					}
				}
			}
		} else {
			Map<String, String> donts = appInst.getFilteredHeaders("app-proxy-req-header-fields-donts"); //$NON-NLS-1$
			// Client headers are stored as context keys with the prefix "rde-rd:httpHeader-",
			// which is stripped off: "rde-rd:httpHeader-Accept" gives "Accept".
			Iterator<String> iter = context.keysIterator("rde-rd:httpHeader-"); //$NON-NLS-1$
			int prefixLen = "rde-rd:httpHeader-".length(); //$NON-NLS-1$
			while (iter.hasNext()) {
				String name = iter.next().substring(prefixLen);
				if (PortalApplicationWebletConstants.mustnotPassRequestHeaders.get(StringUtils.toLowerCase(name)) == null &&
						(donts == null || donts.get(StringUtils.toLowerCase(name)) == null)) {
					String value = context.getHeader(name);
					if (value != null) {
						connection.setRequestProperty(URIHelper.validateHeaderName(getHeaderFieldCaseSensitiv(name)), URIHelper.validateHeaderValue(value));
						mirror.put(StringUtils.toLowerCase(name), value);
					}
				}
			}
			// Donts entries with an explicit value, not the unknown marker, are then sent with
			// that value; the client's header of that name was skipped above.
			donts = appInst.getFilteredHeaders("app-proxy-req-header-fields-donts"); //$NON-NLS-1$
			if (donts != null) {
				Set<Map.Entry<String, String>> set = donts.entrySet();
				Iterator<Map.Entry<String, String>> entries = set.iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					String name = entry.getKey();
					String value = entry.getValue();
					if (value != null && !"rde-rd:unknown-value".equals(value)) {
						value = inp.replaceInlineExpression(value);
						name = inp.replaceInlineExpression(name);
						connection.setRequestProperty(URIHelper.validateHeaderName(getHeaderFieldCaseSensitiv(name)), URIHelper.validateHeaderValue(value));
						mirror.put(StringUtils.toLowerCase(name), value);
					}
				}
			}

		}
		// Constant headers apply in both modes and are set after the forwarded ones, so
		// setRequestProperty lets them replace values of the same name.
		Map<String, String> rules = appInst.getFilteredHeaders("app-proxy-req-header-fields-consts"); //$NON-NLS-1$
		if (rules != null) {
			Set<Map.Entry<String, String>> set = rules.entrySet();
			Iterator<Map.Entry<String, String>> iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String name = entry.getKey();
				if (PortalApplicationWebletConstants.mustnotPassRequestHeaders.get(StringUtils.toLowerCase(name)) == null) {
					String value = entry.getValue();
					if ("rde-rd:unknown-value".equals(value)) {
						value = context.getHeader(name);
					}
					if (value != null) {
						value = inp.replaceInlineExpression(value);
						name = inp.replaceInlineExpression(name);
						connection.setRequestProperty(URIHelper.validateHeaderName(getHeaderFieldCaseSensitiv(name)), URIHelper.validateHeaderValue(value));
						mirror.put(StringUtils.toLowerCase(name), value);
					}
				}
			}
		}
		// For each mandatory header, a value is computed when the header is missing from mirror,
		// or always when its type is unknown or default. Host becomes the connection's host plus
		// any explicit port, such as "h:8080"; User-Agent becomes a fixed name plus the build
		// number; others become an empty string. Names with a known case-sensitive spelling are
		// treated as "header.value.required".
		Iterator<String> iter = PortalApplicationWebletConstants.mustSendRequestHeaders.keySet().iterator();
		while (iter.hasNext()) {
			String name_ci = iter.next();
			String type = PortalApplicationWebletConstants.mustSendRequestHeaders.get(name_ci);
			String value = null;
			if (type != null) {
				String name = PortalApplicationWebletConstants.caseSensitiveHeaders.get(name_ci);
				if (name == null) {
					name = name_ci;
				} else {
					type = "header.value.required"; //$NON-NLS-1$
				}
				if (name != null) {
					boolean doRequired = true;
					if (("header.value.required".equals(type) && mirror.get(name_ci) != null) || //$NON-NLS-1$
							("header.value.required.ci".equals(type) && mirror.get(name_ci) != null)) { //$NON-NLS-1$
						doRequired = false;
					}
					if (doRequired || "header.value.unknown".equals(type) || "header.value.default".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
						if ("Host".equals(name)) { //$NON-NLS-1$
							java.net.URL urlVar = connection.getURL();
							value = urlVar.getHost();
							int port = urlVar.getPort();
							if (port != -1) {
								value = value + ":" + port; //$NON-NLS-1$
							}
						} else if ("User-Agent".equals(name)) { //$NON-NLS-1$
							value = StringUtils.getNOWHITESPACE("OpenTextDelivery Server") + BuildProperties.getBuildNumber();

						} else {
							value = ""; //$NON-NLS-1$
						}
					}
					if (value != null) {
						value = inp.replaceInlineExpression(value);
						name = inp.replaceInlineExpression(name);
						connection.setRequestProperty(URIHelper.validateHeaderName(getHeaderFieldCaseSensitiv(name)), URIHelper.validateHeaderValue(value));
						mirror.put(StringUtils.toLowerCase(name), value);
					}
				}
			}
		}
		// At trace level, every header sent is listed, with the Authorization value masked.
		if (portal_applicationLogger.isTraceEnabled()) {
			Iterator<Map.Entry<String, String>> iter2 = mirror.entrySet().iterator();
			while (iter2.hasNext()) {
				Map.Entry<String, String> entry = iter2.next();
				String name = entry.getKey();
				String value = entry.getValue();
				portal_applicationLogger.trace("{}{} {}  request header field={} value={}", PAPP_, appInst.getName(), "set", name, name != null && "Authorization".equalsIgnoreCase(name) ? "*****" : value);
			}
		}

		// A multipart POST body is copied raw from the client request with its content type.
		// Otherwise, context parameters are serialised, leaving out names already in the query
		// string that prepareURL appended to the URL, and written in the request's parameter
		// encoding.
		if ("POST".equals(method)) { //$NON-NLS-1$
			try {
				String encoding = null;
				ThreadInfo ti = ThreadCenter.getThreadInfo();
				DSWebletRequest requestImpl = (DSWebletRequest) ti.getWebletRequest();
				connection.setDoOutput(true);
				OutputStream os = null;
				try {
					String contentType = null;
					if (requestImpl != null) {
						contentType = requestImpl.getContentType();
						encoding = requestImpl.getBestParameterEncoding();
						if (contentType != null && contentType.contains("multipart")) { //$NON-NLS-1$
							connection.setRequestProperty("content-type", URIHelper.validateHeaderValue(contentType)); //$NON-NLS-1$
							connection.setRequestProperty("method", URIHelper.validateHeaderValue(method)); //$NON-NLS-1$
							portal_applicationLogger.trace(PAPP_ + "{} set request property content-type={} method={}", appInst.getName(), contentType, method); //$NON-NLS-1$
							connection.setRequestMethod(method);
							os = DSIOMonitorUtils.getOutputStream(connection);
							InputStream is = requestImpl.getInputStream(true);
							pumpData(context, is, os, appInst.getTimeout());
							os.flush();
						}
					}
					if (os == null) {
						// The query "a=1&b" excludes a and b, so parameters already in the URL are
						// not sent twice.
						Set<String> excludeParameters = null;
						String query = context.getQueryString();
						if (query != null) {
							StringTokenizer st = new StringTokenizer(query, "&");
							if (st.hasMoreTokens()) {
								excludeParameters = new HashSet<>();
								while (st.hasMoreTokens()) {
									String param = st.nextToken();
									int pos = param.indexOf('=');
									if (pos > -1) {
										param = param.substring(0, pos);
									}
									excludeParameters.add(param);
								}
							}
						}

						boolean doUrlEncoding = false;
						// Without a request encoding, the system property
						// reddot.encode.portal.default.post.parameter is used. UTF-8 with
						// reddot.encode.portal.allow.post.utf-8 positive (default "yes") sets the
						// 256 bit in the flags below and adds "; charset=UTF-8" to a content type
						// that has no charset.
						if (StringUtils.isEmptyString(encoding)) {
							encoding = SysProp.getProperty("reddot.encode.portal.default.post.parameter"); //$NON-NLS-1$
						}
						if ((encoding != null && encoding.length() > 0) && "UTF-8".equalsIgnoreCase(encoding) //$NON-NLS-1$
								&& BasicStringTool.isPositive(SysProp.getProperty("reddot.encode.portal.allow.post.utf-8", "yes"))) {
							// the parameters are sent URL encoded as UTF-8
							doUrlEncoding = true;
							if (contentType != null && !contentType.contains("charset")) { //$NON-NLS-1$
								contentType += "; charset=UTF-8"; //$NON-NLS-1$
								connection.setRequestProperty("content-type", URIHelper.validateHeaderValue(contentType)); //$NON-NLS-1$
							}
						}
						String params = context.getParametersAsString((doUrlEncoding ? 256 : 0) | 0x10 | 1 | 4 | 0x40, excludeParameters);
						if (portal_applicationLogger.isTraceEnabled()) {
							portal_applicationLogger.trace(PAPP_ + "{} transfer parameters  method={} encoding={}[{}]",
									appInst.getName(), method, encoding, requestImpl == null ? "" : requestImpl.getCharacterEncoding()); //$NON-NLS-1$
							portal_applicationLogger.trace(PAPP_ + "{} transfer parameters  params={}", appInst.getName(), params);
						}
						os = DSIOMonitorUtils.getOutputStream(connection);
						// Without any encoding, the platform default charset encodes the
						// parameters.
						os.write(encoding == null ? params.getBytes() : params.getBytes(encoding));
						os.flush();
					}
				} finally {
					// The body stream is closed quietly. Any exception while writing the body is
					// logged and swallowed, so connect still reads the response.
					IOUtils.closeQuietly(os);
				}
			} catch (Exception e) {
				logLogger.info("", e);
			}
		}
	}

	/**
	 * Returns the known spelling for a header by its lower-case name, and the name as given when
	 * none is listed.
	 */
	private static String getHeaderFieldCaseSensitiv(String name_ci) {
		String name = PortalApplicationWebletConstants.caseSensitiveHeaders.get(StringUtils.toLowerCase(name_ci));
		if (name == null) {
			name = name_ci;
		}
		return name;
	}

	/**
	 * The password is read from the user attribute named by app-userattr-password, and the login
	 * from the attribute named by app-userattr-login, falling back to the user's login when that
	 * value is empty. Without a declared login attribute name, or without a password, no header is
	 * built. The result is "Basic " plus Base64 of "login:password", encoded with the platform
	 * charset; errors are logged at trace and yield null.
	 */
	private static String getHttpBasicAuthValue(InlineFunctionParser inp, Session session, IPortalApplicationInstance appInst) {
		String authString = null;
		try {
			// user name and password are read from the attributes of the session user
			User usr = session.getSessionUserData().getUser();
			if (usr != null) {
				final String pwd;
				String pwdName = appInst.getDeclaredPropertyAsString("app-userattr-password"); //$NON-NLS-1$
				if (pwdName != null && pwdName.length() > 0) {
					pwdName = inp.replaceInlineExpression(pwdName);
					Attribute attr = BAO.User().getAttributeByNameNoEx(usr, pwdName);
					pwd = BAO.Attribute().get(attr);
				} else {
					pwd = null;
				}
				if (pwd != null) {
					String loginAccount = null;
					pwdName = appInst.getDeclaredPropertyAsString("app-userattr-login"); //$NON-NLS-1$
					if (pwdName != null && pwdName.length() > 0) {
						pwdName = inp.replaceInlineExpression(pwdName);
						Attribute attr = BAO.User().getAttributeByNameNoEx(usr, pwdName);
						loginAccount = BAO.Attribute().get(attr);
						if (loginAccount == null || loginAccount.length() == 0) {
							// fall back to the login of the user
							loginAccount = usr.getLogin();
						}
					}
					if (loginAccount != null) {
						String concatenated = loginAccount + ":" + pwd; //$NON-NLS-1$
						Base64 base64 = new Base64(concatenated.getBytes());
						authString = "Basic " + base64.getEncoded(); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception e) {
			portal_applicationLogger.trace("Portal Application", e);
		}
		return authString;
	}

	private static void logHeader(URLConnection uc, String name, String position) {
		try {
			int headerIndex = 0;
			// Index 0 is the status line, whose key is null; fields are read until getHeaderField
			// returns null.
			String key = uc.getHeaderFieldKey(headerIndex);
			String value = uc.getHeaderField(headerIndex);
			if (portal_applicationLogger.isTraceEnabled()) {
				String text = PAPP_ + name + " connect header fields " + position; //$NON-NLS-1$
				portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
			}
			while (value != null) {
				portal_applicationLogger.trace("papp {} header field {}='{}'", name, key, value);
				headerIndex++;
				key = uc.getHeaderFieldKey(headerIndex);
				value = uc.getHeaderField(headerIndex);
			}
			if (portal_applicationLogger.isTraceEnabled()) {
				String text = "done papp connect header fields " + position;
				portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
			}
		} catch (Exception e) {
			logLogger.info("", e);
		}
	}

	/**
	 * Sequence number for debug file names, shared by all threads.
	 */
	private static final AtomicInteger writeCount = new AtomicInteger();

	/** Writes the content into the configured debug directory when trace logging is enabled */
	private static void writeContentForDebug(String name, String urlLog, String content, boolean inc) {
		// Files are named "<name>.<count>.txt" and written only into an existing directory set by
		// portal.filter.debug.writecontent.path. The counter is read before it is incremented, and
		// only calls with inc advance it: orig.app.3.txt, fil.app.3.txt and snd.app.3.txt share 3,
		// and the next file gets 4. Each file holds the URL, a blank line, then the content.
		if (portal_applicationLogger.isTraceEnabled()) {
			FileWriter fw = null;
			try {
				String dir = SysProp.getProperty("portal.filter.debug.writecontent.path");
				if (dir != null && dir.length() > 0) {
					File d = new File(dir);
					if (d.exists() && d.isDirectory()) {
						try {
							fw = new FileWriter(FileAccessUtils.createFile(d, name + "." + writeCount.get() + ".txt"));
							if (inc) {
								writeCount.incrementAndGet();
							}
							fw.write(urlLog);
							fw.write("\n\n");
							fw.write(content);
							fw.flush();
						} finally {
							if (fw != null) {
								fw.close();
							}
						}
					}
				}
			} catch (Exception e) {
				logLogger.info("", e);
			}
		}
	}

	private static boolean isFilterTextType(String contentType) {
		boolean text = false;
		if (contentType != null) {
			if (contentType.startsWith("text/") || contentType.contains("/css") || contentType.contains("javascript")) { //$NON-NLS-1$
				text = true;
			}
		}
		return text;
	}

	/**
	 * Pump data from an inputstream to an outputstream.
	 * @param requestContext The current WebletRequestContext.
	 * @param is The InputStream to get the data from.
	 * @param os The OutputStream to write the data to.
	 * @param timeout Timeout
	 * @return The received data as a String. This is only supported, if logging for this method is set to TRACE. Otherwise, NULL is returned.
	 * @throws PortalApplicationException by other problems
	 * @throws URL.TimeoutException Exception if the IO system timed out
	 */
	public static String pumpData(WebletRequestContext requestContext, InputStream is, OutputStream os, long timeout) throws PortalApplicationException, URL.TimeoutException {
		// Copying is done by URL.pumpData with the thread's requestor and the timeout; the trace
		// flag asks it for a copy of the bytes. An IOException is recorded on the context and
		// ignored, giving null, while timeouts and PortalApplicationException propagate. The
		// copied bytes are decoded with the platform charset.
		byte[] spyBuf = null;
		try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("PortalApplicationWebletHelper.pumpData")) {
			try {
				Requestor requestor = ThreadCenter.getThreadInfo().getRequestor();
				spyBuf = URL.pumpData(requestor, is, os, portal_applicationLogger.isTraceEnabled(), -1, 0, timeout);
			} catch (IOException e) {
				requestContext.setErrorMessage("pumpData IOException is occurs:" + e.toString());
				portal_applicationLogger.trace("Non-Text Content-Type transit", e); //$NON-NLS-1$
				// Here we ignore
			}
		}
		return spyBuf == null ? null : new String(spyBuf);
	}

	/**
	 * @param tokens the tokens of the original request get these tokens in order to get the Portal Application alias name
	 * @return the Portal Application alias name
	 */
	public static String getAppAlias(StringTokenizer tokens) {
		// The first token is skipped and the second is the alias. If the second starts with
		// "SID-", the alias is the token after it; if it starts with "XID-", the alias is the next
		// token with its first character replaced by "S". For tokens "x", "SID-1", "app" the alias
		// is "app". With no token after a SID-/XID- token, nextToken throws
		// NoSuchElementException.
		String appAlias = null;
		if (tokens.hasMoreTokens()) {
			tokens.nextToken(); // skip the first token
			if (tokens.hasMoreTokens()) {
				String name = tokens.nextToken();
				if (name.startsWith("SID-")) { //$NON-NLS-1$
					name = tokens.nextToken();
				} else if (name.startsWith("XID-")) {
					name = "S" + tokens.nextToken().substring(1);
				}
				appAlias = name;
			}
		}
		return appAlias;
	}

	/**
	 * @param tokens the tokens of the original request get these tokens in order to get the URL
	 * @param doDecode if it is true, then URI decode
	 * @return the URL
	 */
	public static String getAppUrl(StringTokenizer tokens, boolean doDecode) {
		if (tokens.hasMoreTokens()) {
			StringBuilder buf = new StringBuilder();
			String name = tokens.nextToken();
			if (name.endsWith(":")) { //$NON-NLS-1$
				name += "/";
			}
			if (doDecode) {
				buf.append(URIHelper.decode(name));
			} else {
				buf.append(name);
			}
			while (tokens.hasMoreTokens()) {
				name = tokens.nextToken();

				buf.append("/");
				if (doDecode) {
					buf.append(URIHelper.decode(name));
				} else {
					buf.append(name);
				}
			}
			return buf.toString();
		} else {
			return null;
		}
	}

	/**
	 * Logs the header at trace level with its mode before setting it on the response.
	 */
	private static void setHeaderField(WebletResponseProxy resp, String name, String value, IPortalApplicationInstance appInst, String mode) {
		if (portal_applicationLogger.isTraceEnabled()) {
			String text = PAPP_ + appInst.getName() + " " + mode + " response header field=" + name + " value=" + value;
			portal_applicationLogger.trace("{}", text); //$NON-NLS-1$
		}
		resp.setHeader(name, value);
	}

	/**
	 * Transfer response headers from portal application webserver to LS response.
	 * @param appInst Portal Application instance
	 * @param connection connection
	 * @param response The data to write
	 */
	private static void transferPortalResponseHeaderFieldsToLSResponse(IPortalApplicationInstance appInst, HttpURLConnection connection, WebletResponseProxy response) {
		// In forward mode, response headers are copied from index 1, after the status line, until
		// a null key, skipping the must-not-pass list and the donts map. In "none" mode, only
		// declared rules are sent, taking the response's value for "rde-rd:unknown-value" entries
		// and skipping headers the response lacks.
		if (!"app-proxy-header-fields-none".equals(appInst.getDeclaredProperty("app-proxy-header-fields-type"))) { //$NON-NLS-1$ //$NON-NLS-2$
			Map<String, String> donts = appInst.getFilteredHeaders("app-proxy-header-fields-donts"); //$NON-NLS-1$
			int headerIndex = 1;
			while (true) {
				String name = connection.getHeaderFieldKey(headerIndex);
				if (name == null) {
					break;
				}
				String name_ci = StringUtils.toLowerCase(name);
				if (PortalApplicationWebletConstants.mustnotPassResponseHeaders.get(name_ci) == null && (donts == null || donts.get(name_ci) == null)) {
					String value = connection.getHeaderField(headerIndex);
					setHeaderField(response, name, value, appInst, "transfer"); //$NON-NLS-1$
				}
				headerIndex++;
			}
		} else {
			Map<String, String> rules = appInst.getFilteredHeaders("app-proxy-header-fields"); //$NON-NLS-1$
			if (rules != null) {
				Set<Map.Entry<String, String>> set = rules.entrySet();
				Iterator<Map.Entry<String, String>> iter = set.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String name = entry.getKey();
					String name_ci = StringUtils.toLowerCase(name);
					if (PortalApplicationWebletConstants.mustnotPassResponseHeaders.get(name_ci) == null) {
						String value = entry.getValue();
						// "value" is here just a flag to provide the declared value
						// instead of reading it from the response header field
						boolean isTransfer = false;
						if ("rde-rd:unknown-value".equals(value)) { //$NON-NLS-1$
							isTransfer = true;
							value = connection.getHeaderField(name);
						}
						if (value != null) {
							setHeaderField(response, name, value, appInst, isTransfer ? "transfer" : "set to declared"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
		}
	}

	/**
	 * Each "!~...!" section is replaced by decodeFromHexHex applied to the text between the
	 * exclamation marks, including the leading "~". The search restarts from the beginning after
	 * each replacement, so decoded text that contains "!~" is decoded again. A "!~" without a
	 * closing "!" ends decoding.
	 */
	private static String decodeUrl(String url) {
		String out = url;
		int doinit = url.indexOf("!~"); //$NON-NLS-1$
		while (doinit > -1) {
			while (doinit > -1) {
				int pos2 = out.indexOf('!', doinit + 1);
				if (pos2 > -1) {
					StringBuilder sb = new StringBuilder(out.subSequence(0, doinit));
					sb.append(StringUtils.decodeFromHexHex(out.substring(doinit + 1, pos2), '~'));
					sb.append(out.substring(pos2 + 1));
					out = sb.toString();
					doinit = out.indexOf("!~"); //$NON-NLS-1$
				} else {
					doinit = -1;
				}
			}
		}
		return out;
	}
}
