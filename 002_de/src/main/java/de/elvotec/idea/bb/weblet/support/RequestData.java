package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.util.DSInetAddress;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.util.MapParameterHandler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The data read from one HTTP request: its parameters, the tokens of its path, its cookies and the
 * weblet it names. Implemented by {@link RequestDataImpl}.
 */
public interface RequestData extends Cloneable {

	HttpServletRequest getRequest();

	ThreadId getThreadId();

	DSInetAddress getDsInetAddress();

	String getWebletName();

	/**
	 * Sets the name of the weblet the request goes to next.
	 */
	void pushWebletName(String webletName);

	<T extends WebletInterface> T getWeblet();

	void setWeblet(WebletInterface weblet);

	UrlPathTokens getUrlPathTokens();

	/**
	 * @return all parameters of the request (request, additional and path parameters)
	 */
	MapParameterHandler getParameters();

	MapParameterHandler getRequestParameterHandler();

	/**
	 * @return the names of the parameters of the query string
	 */
	Collection<String> getGetParameterNames();

	/**
	 * The values are lists, since one request can carry several cookies of the same name.
	 */
	Map<String, List<CookieWrapper>> getCookieMap();

	/**
	 * Replaces the whole cookie map, not single entries.
	 */
	void setCookieMap(Map<String, List<CookieWrapper>> cookieMap);

	/**
	 * Boxed Boolean: unboxing a null result throws NullPointerException, so compare with
	 * Boolean.TRUE.
	 */
	Boolean getHttpRequestParamsUtf8Encoded();

	String getButtonName();

	void setButtonName(String buttonName);

	String getQueryRemainder();

	void setQueryRemainder(String queryRemainder);

	/**
	 * Public, with the narrowed return type. Callers must still catch CloneNotSupportedException,
	 * as it is declared.
	 */
	RequestData clone() throws CloneNotSupportedException;
}
