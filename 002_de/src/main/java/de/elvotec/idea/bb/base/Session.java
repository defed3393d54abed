package de.elvotec.idea.bb.base;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

/**
 * The session of a client: its values, user data, locale and timeouts; it runs the iolet requests
 * of its client. Implemented by {@link SessionImpl} for iolet and weblet sessions.
 */
public interface Session extends CoaSession, Requestor {

	/**
	 * Takes the pool type the session lives in, the same type getCacheType returns and the pool
	 * keeps its sessions apart by.
	 */
	void init(WebletSessionPoolType cacheType, String aSessionId);

	void destroy();

	void destroy(int mode);

	/**
	 * @return the type of the pool the session lives in
	 */
	WebletSessionPoolType getCacheType();

	void setId(String id);

	<T extends SessionUserData> T getSessionUserData();

	void setSessionUserData(SessionUserData sessionUserData);

	ParameterHandler getUserParameterHandler();

	SessionThreadValues getSessionThreadValues();

	long getCreationTime();

	/**
	 * Stores a value; a null value removes it.
	 *
	 * @return the value stored before, or null
	 */
	<T> T putValue(String aName, Serializable aValue);

	<T> T getValue(String aName);

	<T> T removeValue(String aName);

	/**
	 * Removes every value whose name starts with the prefix.
	 */
	void removeValues(String aPrefix);

	/**
	 * @return a copy of all values of the session
	 */
	Map<String, Serializable> getValues();

	/**
	 * Takes the same map shape getValues hands out, names to serializable values.
	 */
	void putAllValues(Map<String, Serializable> map);

	Object forceSessionValueAssertions(String aName, Object aValue);

	boolean forceSessionValueAssertion(String aName);

	/**
	 * The session locale and the GUI locale have separate getters, so one can differ from the
	 * other.
	 */
	Locale getSessionLocale();

	void setSessionLocale(Locale aLocale);

	Locale getGuiLocale();

	String getGuiLocaleString();

	CisResourceBundle getResourceBundle(Locale aLocale);

	void updateLastAccessedTime();

	void updateLastAccessedTime(long time);

	boolean isNew();

	long getLastAccessedTime();

	boolean isMarkedAsInvalid();

	String getReadableBestId();

	/**
	 * Declares Exception, so callers must handle any failure of the request, not only I/O.
	 */
	IoletResponse handleRequest(IoletRequest request) throws Exception;

	long getCacheSize();

	/**
	 * The thread is passed by object, so unregisterThread needs the same Thread instance that was
	 * registered.
	 */
	void registerThread(Thread thread);

	void unregisterThread(Thread thread);

	String getGuidString();

	String getFloatingSessionKey();

	void setFloatingSessionKey(String floatingSessionKey);

	boolean isPublicId();

	void setPublicId(boolean publicId);

	ProcessInfo getFirstProcessInfo();

	/**
	 * @return the process info of the key, a new one when there is none
	 */
	ProcessInfo forceProcessKey(String key);

	ProcessInfo removeProcessInfo(String processKey);

	/**
	 * Replaces the process infos as a whole; forceProcessKey and removeProcessInfo work on single
	 * keys.
	 */
	void setProcessInfos(Map<String, ProcessInfo> processInfos);
}
