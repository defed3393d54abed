/*
 * Writes a debug dump of a weblet request and its servlet request to the request-details logger. A
 * single instance is built and initialised in a static block. init reads from system properties an
 * optional trigger parameter name, semicolon-separated allow-lists of parameter and header names,
 * and a set of characters to hex-encode. The static log method asks doLog whether this request
 * qualifies, and only then calls logRequest, which writes grouped trace lines between a debug
 * start marker and a debug end marker.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(revision = "$Revision: 67278 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletRequestDebugLogger {
	/**
	 * Debug level on this logger decides whether any dump happens; all detail lines are written
	 * with trace.
	 */
	private static Logger request_detailsLogger = LoggerFactory.getLogger(LoggerConstants.REQUEST_DETAILS);

	/**
	 * Names the system property holding the request parameter that switches dumping on; when the
	 * property is unset, every request is dumped while debug is enabled.
	 */
	private static final String TRIGGER_PARAMETERNAME_KEY = "reddot.weblet.trigger.parametername";      //$NON-NLS-1$
	/**
	 * Both list properties are split on ';' in init; an unset property leaves its set empty, which
	 * disables that filter.
	 */
	private static final String PARAMETERLIST_KEY = "reddot.weblet.request.parameter.list";            //$NON-NLS-1$
	private static final String HEADERFIELDLIST_KEY = "reddot.weblet.request.headerfield.list";        //$NON-NLS-1$

	private static WebletRequestDebugLogger instance;

	static {
		// init must run before log is used, because doLog and logRequest read the fields it fills;
		// it is public, so calling it again rebuilds them from the current properties.
		instance = new WebletRequestDebugLogger();
		instance.init();
	}

	private WebletRequestDebugLogger() {
	}

	public static WebletRequestDebugLogger getInstance() {
		return instance;
	}

	private String triggerParameter;
	/**
	 * Empty means no filter: every parameter name is logged.
	 */
	private Collection<String> parameterList;
	private Collection<String> headerFieldList;
	/**
	 * Passed to encodeToHexHex with every logged parameter and header value.
	 */
	private BitSet encodeChars;

	public void init() {
		triggerParameter = SysProp.getProperty(TRIGGER_PARAMETERNAME_KEY);
		parameterList = new HashSet<String>();
		headerFieldList = new HashSet<String>();

		String parameterListValue = SysProp.getProperty(PARAMETERLIST_KEY);
		if (parameterListValue != null) {
			// StringTokenizer drops empty tokens and does not trim, so "a;;b" yields a and b,
			// while "a; b" yields " b", which never matches a parameter named b.
			StringTokenizer tokenizer = new StringTokenizer(parameterListValue, ";"); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				parameterList.add(tokenizer.nextToken());
			}
		}

		String headerFieldListValue = SysProp.getProperty(HEADERFIELDLIST_KEY);
		if (headerFieldListValue != null) {
			StringTokenizer tokenizer = new StringTokenizer(headerFieldListValue, ";"); //$NON-NLS-1$
			while (tokenizer.hasMoreTokens()) {
				headerFieldList.add(tokenizer.nextToken());
			}
		}

		encodeChars = new BitSet();
		// The end index is exclusive, so this sets bits 0 to 31: tab (9) is set, space (32) is
		// not.
		encodeChars.set(0, ' ', true);
		encodeChars.set('?');
		// Sets bits 128 to 255, the range above ASCII.
		encodeChars.set(128, 256, true);
	}

	public static void log(DSWebletRequest request) {
		if (instance.doLog(request)) {
			instance.logRequest(request);
		}
	}

	private boolean doLog(DSWebletRequest request) {
		boolean result = request_detailsLogger.isDebugEnabled();
		if (result) {
			// With trigger "dbg", a request carrying dbg=1 is dumped; one without dbg, or with a
			// value isEmptyString reports as empty, is skipped.
			result = triggerParameter == null ||
					!BasicStringTool.isEmptyString(request.getHttpServletRequest().getParameter(triggerParameter));
		}
		return result;
	}

	/**
	 * Fields are grouped a few per trace line; a null value appears as the text "null", since
	 * StringBuilder.append(null) writes it that way.
	 */
	private void logRequest(DSWebletRequest request) {
		HttpServletRequest httpServletRequest = request.getHttpServletRequest();
		StringBuilder logText;
		request_detailsLogger.debug("WebletRequestDebugLogger details:start"); //$NON-NLS-1$

		logText = new StringBuilder();
		logText.append("AuthType=") //$NON-NLS-1$
				.append(httpServletRequest.getAuthType());
		logText.append(";ContextPath=") //$NON-NLS-1$
				.append(httpServletRequest.getContextPath());
		logText.append(";CharacterEncoding=") //$NON-NLS-1$
				.append(httpServletRequest.getCharacterEncoding());
		logText.append(";ContentLength=") //$NON-NLS-1$
				.append(httpServletRequest.getContentLength());
		logText.append(";ContentType=") //$NON-NLS-1$
				.append(httpServletRequest.getContentType());
		logText.append(";Locale=") //$NON-NLS-1$
				.append(httpServletRequest.getLocale());
		request_detailsLogger.trace("HttpServletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		logText.append(";Method=") //$NON-NLS-1$
				.append(httpServletRequest.getMethod());
		logText.append(";PathInfo=") //$NON-NLS-1$
				.append(httpServletRequest.getPathInfo());
		logText.append(";PathTranslated=") //$NON-NLS-1$
				.append(httpServletRequest.getPathTranslated());
		logText.append(";Protocol=") //$NON-NLS-1$
				.append(httpServletRequest.getProtocol());
		logText.append(";QueryString=") //$NON-NLS-1$
				.append(httpServletRequest.getQueryString());
		logText.append(";RemoteAddr=") //$NON-NLS-1$
				.append(httpServletRequest.getRemoteAddr());
		// The address from HttpServletUtils.getRemoteAddressFromRequest is written in the same
		// line as the raw RemoteAddr, so both appear together.
		logText.append(";XForwarForRemoteAddr=") //$NON-NLS-1$
				.append(HttpServletUtils.getRemoteAddressFromRequest(httpServletRequest));
		logText.append(";RemoteHost=") //$NON-NLS-1$
				.append(httpServletRequest.getRemoteHost());
		logText.append(";RemoteUser=") //$NON-NLS-1$
				.append(httpServletRequest.getRemoteUser());
		request_detailsLogger.trace("HttpServletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		logText.append(";RequestURI=") //$NON-NLS-1$
				.append(httpServletRequest.getRequestURI());
		logText.append(";RequestedSessionId=") //$NON-NLS-1$
				.append(httpServletRequest.getRequestedSessionId());
		logText.append(";Scheme=") //$NON-NLS-1$
				.append(httpServletRequest.getScheme());
		logText.append(";ServerName=") //$NON-NLS-1$
				.append(httpServletRequest.getServerName());
		logText.append(";ServerPort=") //$NON-NLS-1$
				.append(httpServletRequest.getServerPort());
		logText.append(";ServletPath=") //$NON-NLS-1$
				.append(httpServletRequest.getServletPath());
		logText.append(";RequestedSessionIdFromCookie=") //$NON-NLS-1$
				.append(httpServletRequest.isRequestedSessionIdFromCookie());
		logText.append(";toString=") //$NON-NLS-1$
				.append(httpServletRequest.toString());
		request_detailsLogger.trace("HttpServletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		// From here the weblet request's own values are logged, so fields such as
		// CharacterEncoding and ContentLength appear once from each request object.
		logText.append("BestParameterEncoding=") //$NON-NLS-1$
				.append(request.getBestParameterEncoding());
		logText.append(";ButtonName=") //$NON-NLS-1$
				.append(request.getButtonName());
		logText.append(";CharacterEncoding=") //$NON-NLS-1$
				.append(request.getCharacterEncoding());
		logText.append(";Charset=") //$NON-NLS-1$
				.append(request.getCharset());
		logText.append(";ContentLength=") //$NON-NLS-1$
				.append(request.getContentLength());
		request_detailsLogger.trace("WebletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		logText.append(";ContentType=") //$NON-NLS-1$
				.append(request.getContentType());
		logText.append(";CoqId=") //$NON-NLS-1$
				.append(request.getCoqId());
		logText.append(";HostAddress=") //$NON-NLS-1$
				.append(request.getHostAddress());
		logText.append(";Method=") //$NON-NLS-1$
				.append(request.getMethod());
		logText.append(";MethodName=") //$NON-NLS-1$
				.append(WebletRequestUtils.getMethodName(request));
		request_detailsLogger.trace("WebletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		logText.append(";Name=") //$NON-NLS-1$
				.append(request.getName());
		logText.append(";QueryRemainder=") //$NON-NLS-1$
				.append(request.getQueryRemainder());
		logText.append(";QueryString=") //$NON-NLS-1$
				.append(request.getQueryString());
		logText.append(";RequestURI=") //$NON-NLS-1$
				.append(request.getRequestURI());
		logText.append(";SessionId=") //$NON-NLS-1$
				.append(request.getSessionId());
		request_detailsLogger.trace("WebletRequest details:{}", logText.toString()); //$NON-NLS-1$

		logText = new StringBuilder();
		// These settings are read anew on every dump rather than cached in init.
		String paramDecodeMethod = SysProp.getProperty("reddot.decoding.httpReqParams.method.get");//$NON-NLS-1$
		logText.append("reddot.decoding.httpReqParams.method.get=") //$NON-NLS-1$
				.append(paramDecodeMethod);
		String fileEncoding = System.getProperty("file.encoding"); //$NON-NLS-1$
		logText.append("; fileEncoding=").append(fileEncoding); //$NON-NLS-1$
		request_detailsLogger.trace("System details:{}", logText.toString()); //$NON-NLS-1$

		// For each allowed parameter name, the servlet value and the weblet request value (after
		// "LS:") share one line, both hex-encoded with encodeChars. getParameter yields only the
		// first value of a repeated parameter.
		Enumeration parameterNames = httpServletRequest.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			String name = (String) parameterNames.nextElement();
			// The allow-list check uses HashSet.contains, so matching is exact and case-sensitive.
			if (!parameterList.isEmpty() && !parameterList.contains(name)) {
				continue;
			}
			logText = new StringBuilder();
			logText.append("httpServlet:") //$NON-NLS-1$
					.append(name)
					.append('=')
					.append(BasicStringTool.encodeToHexHex(httpServletRequest.getParameter(name), encodeChars));
			logText.append(" LS:") //$NON-NLS-1$
					.append(BasicStringTool.encodeToHexHex(request.getParameter(name), encodeChars));
			request_detailsLogger.trace("Request Parameter details:{}", logText.toString()); //$NON-NLS-1$
		}

		// Header names come as the servlet container reports them; the exact-match filter against
		// headerFieldList works like the parameter filter above.
		Enumeration headerNames = httpServletRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String name = (String) headerNames.nextElement();
			if (!headerFieldList.isEmpty() && !headerFieldList.contains(name)) {
				continue;
			}
			logText = new StringBuilder();
			logText.append("httpServlet ") //$NON-NLS-1$
					.append(name)
					.append('=')
					.append(BasicStringTool.encodeToHexHex(httpServletRequest.getHeader(name), encodeChars));
			// The weblet side of a header is read as a parameter with the prefix
			// "rde-rd:httpHeader-", so header Accept is looked up as parameter
			// rde-rd:httpHeader-Accept.
			logText.append(" LS:").append(BasicStringTool.encodeToHexHex(request.getParameter("rde-rd:httpHeader-" + name), encodeChars)); //$NON-NLS-1$ //$NON-NLS-2$
			request_detailsLogger.trace("HeaderFields details:{}", logText.toString()); //$NON-NLS-1$
		}

		// Pairs with the start marker written at the top of this method, so both markers mark the
		// bounds of one request's trace lines.
		request_detailsLogger.debug("WebletRequestDebugLogger details:end"); //$NON-NLS-1$
	}

}
