/*
 * Declares a weblet's view of one HTTP call. Parameters can be read and changed as name-to-values
 * arrays. It also gives headers, query and URI parts, encoding, protocol, caller address and
 * cookies grouped by name, plus access to the underlying servlet request.
 */
package de.elvotec.api.web.io;

import de.elvotec.common.util.DSInetAddress;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.weblet.support.RequestData;
import de.elvotec.idea.bb.weblet.support.WebletRequestParameterHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a weblet gets: the parameters, headers and cookies of one HTTP call, as the
 * public weblet API sees it. The infrastructure implementation is
 * {@link de.elvotec.idea.bb.weblet.support.DSWebletRequest}.
 */
public interface WebletRequest extends Serializable {

	String getParameter(String aName);

	String[] getParameterValues(String aName);

	Enumeration<String> getParameterNames();

	/**
	 * This int reader has no default, while the overload below takes a caller-given default value.
	 */
	int getParameterAsInt(String aName);

	int getParameterAsInt(String aName, int defaultValue);

	String[] setParameter(String key, String singleValue);

	String[] setParameter(String key, String[] values);

	String[] removeParameter(String aName);

	Map<String, String[]> getParameterTable();

	String getHeader(String aName);

	String getQueryString();

	String getQueryRemainder();

	String getRequestURI();

	String getWebletName();

	String getCharset();

	String getCharacterEncoding();

	String getMethod();

	String getSessionId();

	boolean isCallerSubordinary();

	boolean isHttpsProtocol();

	String toUrl();

	String toUrl(boolean doEncode);

	DSInetAddress getRemoteAddr();

	String getHostAddress();

	HttpServletRequest getHttpServletRequest();

	/**
	 * Cookies are grouped per name into lists, so several cookies with the same name are all kept.
	 */
	Map<String, List<CookieWrapper>> getCookieMap();

	RequestData getRequestData();

	WebletRequestParameterHandler getRequestParameterHandler();
}
