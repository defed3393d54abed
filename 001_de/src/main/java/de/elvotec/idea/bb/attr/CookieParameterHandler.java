/*
 * Exposes cookies, grouped by name as lists of CookieWrapper, through the parameter handler
 * interface. Reads return the accepted value of each live cookie. Writes parse an inline settings
 * suffix separated by "#~#~#" markers and apply it to the wrapper obtained from CookieHandler.
 * Removals and empty writes mark the cookie as deleted through CookieHandler. The map given to the
 * constructor is used directly, so changes made here are visible to whoever holds that map.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandlerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Delegates cookies.*.values accessing.
 * 
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 68855 $")
public class CookieParameterHandler extends AbstractParameterHandler {
	private static final long serialVersionUID = -5425435489267878628L;
	private Map<String, List<CookieWrapper>> cookies;
	
	@Override
	public ParameterHandlerConstants.ParameterHandlerType getType() {
		return ParameterHandlerConstants.ParameterHandlerType.COOKIE;
	}

	/**
	 * A null map is replaced by an empty HashMap, so later lookups need no null checks.
	 */
	public CookieParameterHandler(Map<String, List<CookieWrapper>> cookies) {
		if (cookies == null) {
			this.cookies = new HashMap<String, List<CookieWrapper>>();
		} else {
			this.cookies = cookies;
		}
	}
	
	/**
	 * Reads the values before marking the cookie, so the caller gets what was removed.
	 */
	@Override
	public String[] removeParameter(String key) {
		// 1. get current value
		String[] result = getParameterValues(key);

		// 2. mark the cookie as deleted
		CookieHandler.markAsDeleted(cookies, key);

		return result;
	}
	
	/**
	 * values[0] holds the cookie value, optionally followed by settings. Example:
	 * "abc#~#~#cookie-path=/x#~#~#cookieduration=2" sets value "abc", path "/x" and max age 2 × 24
	 * × 3600 = 172800. Only values[0] is used; unknown names and pieces without "=" are ignored.
	 * Null or empty values mark the cookie deleted instead. The values from before the change are
	 * returned.
	 */
	@Override
	public String[] setParameter(String key, String[] values) {
		// 1. get current values
		String result[] = getParameterValues(key);

		if (!BasicStringTool.isStringArrayEmpty(values)) {
			// 2. parse value and isLiveServerAttributesCookie settings
			String valueparams = values[0];
			String value = valueparams; // start with whole value; if a token is found, cut rest
			CookieWrapper cookieWrapper = CookieHandler.forceCookieWrapperForWriting(cookies, key);
			cookieWrapper.setLiveServerAttributeCookie(true);
			// The cookie value ends at the first marker; everything after it is settings.
			int begin = value.indexOf("#~#~#");
			if (begin != -1) {
				value = valueparams.substring(0, begin);
			}
			while (begin != -1) {
				begin += "#~#~#".length();
				// A marker at the very end leaves nothing to parse.
				if (begin >= valueparams.length()) {
					break;
				}
				int end = valueparams.indexOf("#~#~#", begin);
				String paramName = valueparams.substring(begin, end != -1 ? end : valueparams.length());
				int eq = paramName.indexOf('=');
				if (eq != -1 && eq < paramName.length()) {
					String paramValue = paramName.substring(eq + 1);
					paramName = paramName.substring(0, eq);

					if ("cookie-comment".equals(paramName)) {
						cookieWrapper.setComment(paramValue);
					} else if ("cookie-path".equals(paramName)) {
						cookieWrapper.setPath(paramValue);
					} else if ("cookie-domain".equals(paramName)) {
						cookieWrapper.setDomain(paramValue);
					} else if ("cookie-version".equals(paramName)) {
						int intValue = BasicStringTool.toInt(paramValue, 0);
						cookieWrapper.setVersion(intValue);
					} else if ("cookie-sign".equals(paramName)) {
						cookieWrapper.setSign(BasicStringTool.isPositive(paramValue));
					} else if ("cookie-httponly".equals(paramName)) {
						cookieWrapper.setHttpOnly(BasicStringTool.isPositive(paramValue));
					} else if ("cookie-secure".equals(paramName)) {
						cookieWrapper.setSecure(BasicStringTool.isPositive(paramValue));
					} else if ("cookieduration".equals(paramName)) {
						// A day count below 0, including the fallback -1 for text that cannot be
						// parsed, leaves the max age unchanged.
						int intValue = BasicStringTool.toInt(paramValue, -1);
						if (intValue > -1) {
							cookieWrapper.setMaxAge(intValue * 24 * 3600);
						}
					} else if ("cookie-maxage".equals(paramName)) {
						int intValue = BasicStringTool.toInt(paramValue, -1);
						// Unlike cookieduration, the value is applied even when it is the fallback
						// -1.
						cookieWrapper.setMaxAge(intValue);
					}
				}

				begin = valueparams.indexOf("#~#~#", begin);
			}
			cookieWrapper.setValue(value);
			// Setting the accepted value as well makes getParameterValues return the new value at
			// once.
			cookieWrapper.setAcceptedValue(value);
		} else {
			CookieHandler.markAsDeleted(cookies, key);
		}
		return result;
	}

	@Override
	public String[] getParameterValues(String key) {
		String[] result = null;
		List<CookieWrapper> cookieList = cookies.get(key);
		if (cookieList != null && !cookieList.isEmpty()) {
			List<String> values = new ArrayList<String>();
			for (CookieWrapper cookieWrapper : cookieList) {
				// Cookies with an explicit max age of 0 count as deleted and are skipped. If all
				// entries are skipped the result is an empty array, while a missing or empty list
				// gives null.
				if (cookieWrapper != null && !(cookieWrapper.isGivenMaxAge() && cookieWrapper.getMaxAge() == 0)) {
					String cookieValue = cookieWrapper.getAcceptedValue();
					if (cookieValue == null) {
						// fall back to the plain value
						cookieValue = cookieWrapper.getValue();
					}
					values.add(cookieValue);
				}
			}
			result = values.toArray(new String[values.size()]);
		}
		return result;
	}

	@Override
	public Iterator<String> iterator() {
		// retrieve all keys
		Iterator<String> result = cookies.keySet().iterator();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		@SuppressWarnings("unused")
		final CookieParameterHandler other = (CookieParameterHandler) obj;
		return true;
	}

	@Override
	public int hashCode() {
		final int hash = 7;
		return hash;
	}
	
	/**
	 * Removes the proprietary extension from the given values. 
	 * 
	 * @param values array to adjust
	 * @return the adjusted array
	 */
	public String[] adjustValues(String[] values) {
		// Edits the passed array in place and returns that same array, cutting each element at its
		// first "#~#~#" marker; for example, "abc#~#~#cookie-path=/" becomes "abc".
		String[] result = values;
		if (!BasicStringTool.isStringArrayEmpty(result)) {
			for (int i = 0; i < result.length; i++) {
				String s = result[i];
				int begin = s.indexOf("#~#~#");
				if (begin != -1) {
					result[i] = s.substring(0, begin);
				}
			}
		}
		return result;
	}
}
