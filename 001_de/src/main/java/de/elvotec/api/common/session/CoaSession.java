package de.elvotec.api.common.session;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.user.CoaUser;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpSession;

/**
 * The session of a user as the public API sees it: identity, locale, user assignment, attributes
 * and the execution of iolet requests.
 */
public interface CoaSession {

	String getId();

	Locale getLocale();

	String getLogin();

	/**
	 * Executes the request with the iolet it names.
	 */
	IoletResponse executeIoletRequest(IoletRequest request) throws Exception;

	/**
	 * Values must be Serializable, so other objects cannot be stored as attributes.
	 */
	Serializable setAttribute(String name, Serializable value);

	Serializable getAttribute(String name);

	Serializable removeAttribute(String name);

	Enumeration<String> getAttributeKeysEnumeration();

	int getTimeout();

	int setTimeout(int timeout);

	void invalidate();

	/**
	 * All assignUser variants return an int result; the Trusted ones take no password.
	 */
	int assignUserTrusted(String userLogin);

	int assignUserTrusted(String userLogin, String directoryService);

	int assignUserTrusted(String userLogin, String directoryService, String project, int sessionMultiplicityType);

	int assignUser(String userLogin, String pwd);

	int assignUser(String userLogin, String pwd, String directoryService);

	int assignUser(String userLogin, String pwd, String directoryService, String project, int sessionMultiplicityType);

	CoaUser getCoaUser();

	/**
	 * @deprecated the servlet session is an implementation detail
	 */
	@Deprecated
	HttpSession getHttpSession();
}
