/*
 * Declares a serializable user with login, names, password, language, directory service, session
 * and password-validity settings, and status. It also holds roles, group memberships and a tree of
 * attributes addressed by path. Cookie handling is a bit mask built from the flag constants, with
 * COOKIE_ALL as -1 and NO_COOKIE_ALLOWED as 0.
 */
package de.elvotec.api.common.user;

import de.elvotec.api.CoaException;
import de.elvotec.api.common.attribute.CoaAttribute;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A user as the public API sees it: login, names, status, groups, attributes and the cookie
 * handling of the user.
 */
public interface CoaUser extends Serializable {

	/** cookie flags: all cookies are allowed (the default) */
	int COOKIE_ALL = -1;

	/** cookie flags: no cookie is allowed */
	int NO_COOKIE_ALLOWED = 0;

	/** cookie flag: the authentication cookie is ignored for the user */
	int COOKIE_IGNORE_USER_AUTHENTICATION = 1;

	/** cookie flag: the authentication cookie holds an alternative password */
	int COOKIE_USE_ALTERNATIVE_PASSWORD = 2;

	void setLogin(String login);

	String getLogin();

	String getGuiLanguageTag();

	void setGuiLanguageTag(String languageTag);

	/**
	 * The password is set in plain form but read back only as a digest, since there is no
	 * getPassword.
	 */
	void setPassword(String password);

	String getPasswordDigest();

	void setName(String name);

	String getName();

	void setLanguage(String iso_lang);

	String getLanguage();

	void setDirectoryServiceAlias(String directoryServiceAlias);

	String getDirectoryServiceAlias();

	void setAuthenticationSystem(String directoryServiceAlias);

	String getAuthenticationSystem();

	long getCreationTime();

	long getLastLoginTime();

	long getLastPasswordChangedTime();

	String getFirstName();

	String getLastName();

	String getEmail();

	void setFirstName(String firstname);

	void setLastName(String lastname);

	void setEmail(String email);

	void resetIllegalLogins();

	int getIllegalLogins();

	/**
	 * Going by the parameter names, session timeouts are given in minutes and password validity in
	 * days.
	 */
	void setSessionTimeout(int minutes);

	int getSessionTimeout();

	void setSessionLockTimeout(int minutes);

	int getSessionLockTimeout();

	void setPasswordValidDays(int days);

	int getPasswordValidDays();

	void setStatus(int status);

	int getStatus();

	/**
	 * The statusMask combines COOKIE_IGNORE_USER_AUTHENTICATION (1) and
	 * COOKIE_USE_ALTERNATIVE_PASSWORD (2) with bitwise OR, for example 3 for both. COOKIE_ALL is
	 * -1 with every bit set, so a bitwise test for any flag succeeds against it.
	 */
	void setCookieStatusFlags(int statusMask);

	int getCookieStatusFlags();

	void setForceCPSAuthenticationAsFallback(boolean CPSAuthAsFallback);

	boolean getForceCPSAuthenticationAsFallback();

	boolean getForceNewPasswordOnLogin();

	void setForceNewPasswordOnLogin(boolean forceNewPasswordOnLogin);

	void setRole(String nameOfRole);

	void setRoles(String[] namesOfRoles);

	void addRole(String nameOfRole);

	boolean removeRole(String nameOfRole);

	void removeAllRoles();

	boolean hasRole(String requestedRole);

	Enumeration getRolesEnumeration();

	boolean isInGroup(CoaUserGroup group);

	Enumeration getGroupsEnumeration();

	/**
	 * addToGroup is the only group membership change that declares CoaException.
	 */
	void addToGroup(CoaUserGroup group) throws CoaException;

	void removeFromGroup(CoaUserGroup group);

	void removeFromAllGroups();

	CoaAttribute getCoaAttribute(String path);

	Enumeration getCoaAttributeEnumeration();

	Enumeration getCoaAttributeEnumeration(boolean recursive);

	/**
	 * Attributes are addressed by path, and the String overloads set one value or several values
	 * at that path. Remove, move and copy report their outcome as a boolean.
	 */
	void setCoaAttribute(CoaAttribute attribute);

	void setCoaAttribute(String destPath, CoaAttribute attribute);

	void setCoaAttribute(String path, String value);

	void setCoaAttribute(String path, String[] values);

	boolean removeCoaAttribute(String path);

	boolean moveCoaAttribute(String srcPath, String destPath);

	boolean copyCoaAttribute(String srcPath, String destPath);

	int getSessionMultiplicity();

	void setSessionMultiplicity(int sessionMultiplicity);

	int getAuthenticationStatus();
}
