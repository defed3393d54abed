/*
 * Declares the persistent user record as a set of typed properties: login, names, locale strings,
 * password digests, authentication and session settings, timestamps, roles, attributes and group
 * membership. Former password digests, additional digests and groups each get list-style access by
 * index and by value, with an iterator. The remaining methods cover role names, COA attributes by
 * path and the event context. UserBao reads and writes users only through these accessors.
 */
package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventObject;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Persistent user: login, password digests, roles, groups and attributes.
 */
public interface User extends PamObject, CoaUser, EventObject
{
	String getLogin();

	void setLogin(String value);

	String getName();

	void setName(String value);

	String getFirstName();

	void setFirstName(String value);

	String getLastName();

	void setLastName(String value);

	String getEmail();

	void setEmail(String value);

	String getLocaleString();

	void setLocaleString(String value);

	String getGuiLocaleString();

	void setGuiLocaleString(String value);

	String getPasswordDigest();

	void setPasswordDigest(String value);

	String getPasswordSalt();

	void setPasswordSalt(String value);

	String getPasswordSaltDigest();

	void setPasswordSaltDigest(String value);

	/**
	 * The methods up to oldPasswordDigestsRemove give list access to former password digests.
	 * UserBao.updateOldPasswordDigests inserts the current digest at index 0, then removes the
	 * last entry while the size exceeds five, so index 0 holds the newest.
	 */
	boolean oldPasswordDigestsContains(String value);

	String oldPasswordDigestsGet(int index);

	String oldPasswordDigestsSet(int index, String value);

	String oldPasswordDigestsRemove(int index);

	void oldPasswordDigestsAdd(int index, String value);

	int oldPasswordDigestsSize();

	boolean oldPasswordDigestsIsEmpty();

	void oldPasswordDigestsAdd(String value);

	void oldPasswordDigestsClear();

	Iterator<String> oldPasswordDigestsIterator();

	boolean oldPasswordDigestsRemove(String value);

	/**
	 * Each additional digest carries a digest, a validity end and a worn-out flag.
	 * UserBao.addAdditionalDigest drops entries that have expired or were already worn out, marks
	 * the entry matching the worn-out password, and then appends the new one.
	 */
	boolean additionalDigestsContains(PWDigest value);

	PWDigest additionalDigestsGet(int index);

	PWDigest additionalDigestsSet(int index, PWDigest value);

	PWDigest additionalDigestsRemove(int index);

	void additionalDigestsAdd(int index, PWDigest value);

	int additionalDigestsSize();

	boolean additionalDigestsIsEmpty();

	void additionalDigestsAdd(PWDigest value);

	void additionalDigestsClear();

	Iterator<PWDigest> additionalDigestsIterator();

	boolean additionalDigestsRemove(PWDigest value);

	/**
	 * UserBao takes the connector alias as the text before the first colon, so "ldap1:cn=x" gives
	 * "ldap1". A link without a colon is itself the alias.
	 */
	String getDirectoryServiceLink();

	void setDirectoryServiceLink(String value);

	String getAuthenticationSystem();

	void setAuthenticationSystem(String value);

	/**
	 * UserBao counts 1, 3 and 4 as logged in and has names for 0 to 4; any other value is shown as
	 * the plain number.
	 */
	int getAuthenticationStatus();

	void setAuthenticationStatus(int value);

	int getAuthenticationMethod();

	void setAuthenticationMethod(int value);

	boolean getCisFallbackAuthentication();

	void setCisFallbackAuthentication(boolean value);

	boolean getForceNewPasswordOnLogin();

	void setForceNewPasswordOnLogin(boolean value);

	/**
	 * UserBao turns this value, the last login and the last password change into a Date, so they
	 * are milliseconds since the epoch.
	 */
	long getCreated();

	void setCreated(long value);

	long getLastLogin();

	void setLastLogin(long value);

	long getLastPasswordChange();

	void setLastPasswordChange(long value);

	int getIllegalLogins();

	void setIllegalLogins(int value);

	/**
	 * A value of zero or less means the password never expires in UserBao. Otherwise the days are
	 * added to the last change: 30 days after a change at 0 gives 2,592,000,000 ms.
	 */
	int getPasswordValidDay();

	void setPasswordValidDay(int value);

	int getPasswordValidStatus();

	void setPasswordValidStatus(int value);

	int getSessionTimeOut();

	void setSessionTimeOut(int value);

	int getSessionLockTimeOut();

	void setSessionLockTimeOut(int value);

	int getSessionMultiplicity();

	void setSessionMultiplicity(int value);

	/**
	 * UserBao names 0 to 3 as active, locked, deleted and inactive.
	 */
	int getStatus();

	void setStatus(int value);

	int getCookieStatusFlag();

	void setCookieStatusFlag(int value);

	long getAccountValidFrom();

	void setAccountValidFrom(long value);

	long getAccountValidTo();

	void setAccountValidTo(long value);

	boolean getAnonymous();

	void setAnonymous(boolean value);

	boolean getCreateToLdap();

	void setCreateToLdap(boolean value);

	boolean getUpdateInLdap();

	void setUpdateInLdap(boolean value);

	boolean getDeleteAfterLdapSynch();

	void setDeleteAfterLdapSynch(boolean value);

	Roles getRoles();

	void setRoles(Roles value);

	Attributes getAttributes();

	void setAttributes(Attributes value);

	/**
	 * UserBao.isInGroup matches a member by identity or by equal path, so addToGroupUnchecked
	 * skips a group whose path is already present.
	 */
	boolean groupsContains(UserGroup value);

	UserGroup groupsGet(int index);

	UserGroup groupsSet(int index, UserGroup value);

	UserGroup groupsRemove(int index);

	void groupsAdd(int index, UserGroup value);

	int groupsSize();

	boolean groupsIsEmpty();

	void groupsAdd(UserGroup value);

	void groupsClear();

	Iterator<UserGroup> groupsIterator();

	boolean groupsRemove(UserGroup value);

	boolean getChangedAttributes();

	void setChangedAttributes(boolean value);

	boolean getCookiesRead();

	void setCookiesRead(boolean value);

	long getLastChange();

	void setLastChange(long value);

	int getMultiplicityType();

	void setMultiplicityType(int value);

	void setPassword(String password);

	void setRoles(String[] roles);

	void setRole(String role);

	void addRole(String role);

	boolean removeRole(String role);

	void removeAllRoles();

	boolean hasRole(String role);

	Enumeration<String> getRolesEnumeration();

	void removeFromAllGroups();

	Enumeration<UserGroup> getGroupsEnumeration();

	void resetIllegalLogins();

	EventContext getEventContext();

	void setCoaAttribute(String path, String value);

	void setCoaAttribute(String path, String[] values);

	boolean removeCoaAttribute(String path);

	boolean moveCoaAttribute(String srcPath, String destPath);

	boolean copyCoaAttribute(String srcPath, String destPath);

	User undecorate();
}
