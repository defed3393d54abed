/*
 * Wraps a User under a name and forwards every User operation to an inner user. The only state is
 * a fixed name and a replaceable inner user, so each forwarded call reaches whichever user was set
 * last. wrap adds one layer. unwrap follows the user field of each DecorateUser inward until a
 * layer's name matches or a non-decorator is reached. undecorate instead asks the inner user for
 * its own undecorated form, which through nested layers reaches the innermost non-decorator.
 * Persistence identity, interceptors, visitors and events are all taken from the inner user, so
 * the decorator adds no behaviour of its own to those paths.
 */
package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.api.CoaException;
import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A user wrapped under a name ("db", "after", ...). Every call is passed on to the wrapped user; the
 * wrapped user can be exchanged with {@link #setUser(User)}. Decorators can be nested, and
 * {@link #unwrap(User, String)} finds the one with a given name in such a chain.
 */
public class DecorateUser implements User
{
	private static final long serialVersionUID = 1L;

	/**
	 * Label matched by unwrap. It is fixed at construction and may be null, in which case only a
	 * null search name finds this layer.
	 */
	private final String name;
	/**
	 * Not final so setUser can swap it. Every forwarding method dereferences it directly, so while
	 * it is null they throw NullPointerException; only undecorate checks for null.
	 */
	private User user;

	/**
	 * The constructor checks neither argument, and both may be null. Code outside the package and
	 * subclasses creates instances through wrap.
	 */
	protected DecorateUser(User user, String name)
	{
		this.user = user;
		this.name = name;
	}

	/**
	 * Wraps a user under a name.
	 *
	 * @return the decorator (a {@link DecorateUser})
	 */
	public static User wrap(User user, String name)
	{
		// Always adds a new layer, even when user already carries a decorator with the same name.
		// For example, wrap(wrap(u, "db"), "db") gives two "db" layers, and unwrap returns the
		// outer one.
		return new DecorateUser(user, name);
	}

	/**
	 * Looks through the chain of decorators starting at user for the one with the given name.
	 *
	 * @return the decorator, or null when there is none with that name
	 */
	public static User unwrap(User user, String name)
	{
		// For the chain wrap(wrap(u, "db"), "after"), unwrap(chain, "db") first checks the "after"
		// layer, steps to the "db" layer and returns it. If user is not a decorator at all, the
		// loop is skipped and null is returned.
		User current = user;
		// The walk ends at the first object that is not a DecorateUser, so decorators hidden
		// inside that object are not searched. A chain made cyclic through setUser would keep this
		// loop running forever.
		while (current instanceof DecorateUser)
		{
			DecorateUser decorator = (DecorateUser) current;
			// Null-safe comparison: a null name matches only a null decoration name. Otherwise
			// String.equals applies, which is case-sensitive.
			if (name == null ? decorator.name == null : name.equals(decorator.name))
			{
				// Returns the matching decorator itself, typed as User, not the user it wraps.
				// Cast it to DecorateUser and call getUser to go one layer further.
				return decorator;
			}
			// Steps one layer inward. The inner user may itself be a decorator with a different
			// name.
			current = decorator.user;
		}
		return null;
	}

	public String getDecorationName()
	{
		return name;
	}

	/**
	 * Returns only the directly wrapped user, which may be another decorator. Unlike undecorate,
	 * it does not look past further layers.
	 */
	public User getUser()
	{
		return user;
	}

	/**
	 * Affects every later forwarded call. Outer decorators that wrap this one see the new user
	 * too, because they forward to this object rather than holding the old user.
	 */
	public void setUser(User user)
	{
		this.user = user;
	}

	@Override
	public User undecorate()
	{
		// Delegates inward instead of returning user, so nested layers each pass the call on until
		// a non-decorator answers. A null inner user gives null here instead of an exception.
		return user == null ? null : user.undecorate();
	}

	/**
	 * From here on, each method makes exactly one call on the inner user and returns its result
	 * unchanged. Exceptions from the inner user pass through unchanged too.
	 */
	@Override
	public String getLogin() {
		return user.getLogin();
	}

	@Override
	public void setLogin(String value) {
		user.setLogin(value);
	}

	@Override
	public String getName() {
		return user.getName();
	}

	@Override
	public void setName(String value) {
		user.setName(value);
	}

	@Override
	public String getFirstName() {
		return user.getFirstName();
	}

	@Override
	public void setFirstName(String value) {
		user.setFirstName(value);
	}

	@Override
	public String getLastName() {
		return user.getLastName();
	}

	@Override
	public void setLastName(String value) {
		user.setLastName(value);
	}

	@Override
	public String getEmail() {
		return user.getEmail();
	}

	@Override
	public void setEmail(String value) {
		user.setEmail(value);
	}

	@Override
	public String getLocaleString() {
		return user.getLocaleString();
	}

	@Override
	public void setLocaleString(String value) {
		user.setLocaleString(value);
	}

	@Override
	public String getGuiLocaleString() {
		return user.getGuiLocaleString();
	}

	@Override
	public void setGuiLocaleString(String value) {
		user.setGuiLocaleString(value);
	}

	/**
	 * The password digest, salt and salted digest are read from and written to the inner user
	 * only. The decorator keeps no copy, so after setUser the values come from the new user.
	 */
	@Override
	public String getPasswordDigest() {
		return user.getPasswordDigest();
	}

	@Override
	public void setPasswordDigest(String value) {
		user.setPasswordDigest(value);
	}

	@Override
	public String getPasswordSalt() {
		return user.getPasswordSalt();
	}

	@Override
	public void setPasswordSalt(String value) {
		user.setPasswordSalt(value);
	}

	@Override
	public String getPasswordSaltDigest() {
		return user.getPasswordSaltDigest();
	}

	@Override
	public void setPasswordSaltDigest(String value) {
		user.setPasswordSaltDigest(value);
	}

	/**
	 * The old-digest list methods forward index-based and value-based access alike. Index ranges
	 * and the handling of duplicates are whatever the inner user's list enforces.
	 */
	@Override
	public boolean oldPasswordDigestsContains(String value) {
		return user.oldPasswordDigestsContains(value);
	}

	@Override
	public String oldPasswordDigestsGet(int index) {
		return user.oldPasswordDigestsGet(index);
	}

	@Override
	public String oldPasswordDigestsSet(int index, String value) {
		return user.oldPasswordDigestsSet(index, value);
	}

	@Override
	public String oldPasswordDigestsRemove(int index) {
		return user.oldPasswordDigestsRemove(index);
	}

	@Override
	public void oldPasswordDigestsAdd(int index, String value) {
		user.oldPasswordDigestsAdd(index, value);
	}

	@Override
	public int oldPasswordDigestsSize() {
		return user.oldPasswordDigestsSize();
	}

	@Override
	public boolean oldPasswordDigestsIsEmpty() {
		return user.oldPasswordDigestsIsEmpty();
	}

	@Override
	public void oldPasswordDigestsAdd(String value) {
		user.oldPasswordDigestsAdd(value);
	}

	@Override
	public void oldPasswordDigestsClear() {
		user.oldPasswordDigestsClear();
	}

	@Override
	public Iterator<String> oldPasswordDigestsIterator() {
		return user.oldPasswordDigestsIterator();
	}

	@Override
	public boolean oldPasswordDigestsRemove(String value) {
		return user.oldPasswordDigestsRemove(value);
	}

	/**
	 * The additional-digest list behaves the same way: PWDigest elements are stored and looked up
	 * only in the inner user.
	 */
	@Override
	public boolean additionalDigestsContains(PWDigest value) {
		return user.additionalDigestsContains(value);
	}

	@Override
	public PWDigest additionalDigestsGet(int index) {
		return user.additionalDigestsGet(index);
	}

	@Override
	public PWDigest additionalDigestsSet(int index, PWDigest value) {
		return user.additionalDigestsSet(index, value);
	}

	@Override
	public PWDigest additionalDigestsRemove(int index) {
		return user.additionalDigestsRemove(index);
	}

	@Override
	public void additionalDigestsAdd(int index, PWDigest value) {
		user.additionalDigestsAdd(index, value);
	}

	@Override
	public int additionalDigestsSize() {
		return user.additionalDigestsSize();
	}

	@Override
	public boolean additionalDigestsIsEmpty() {
		return user.additionalDigestsIsEmpty();
	}

	@Override
	public void additionalDigestsAdd(PWDigest value) {
		user.additionalDigestsAdd(value);
	}

	@Override
	public void additionalDigestsClear() {
		user.additionalDigestsClear();
	}

	@Override
	public Iterator<PWDigest> additionalDigestsIterator() {
		return user.additionalDigestsIterator();
	}

	@Override
	public boolean additionalDigestsRemove(PWDigest value) {
		return user.additionalDigestsRemove(value);
	}

	@Override
	public String getDirectoryServiceLink() {
		return user.getDirectoryServiceLink();
	}

	@Override
	public void setDirectoryServiceLink(String value) {
		user.setDirectoryServiceLink(value);
	}

	@Override
	public String getAuthenticationSystem() {
		return user.getAuthenticationSystem();
	}

	@Override
	public void setAuthenticationSystem(String value) {
		user.setAuthenticationSystem(value);
	}

	@Override
	public int getAuthenticationStatus() {
		return user.getAuthenticationStatus();
	}

	@Override
	public void setAuthenticationStatus(int value) {
		user.setAuthenticationStatus(value);
	}

	@Override
	public int getAuthenticationMethod() {
		return user.getAuthenticationMethod();
	}

	@Override
	public void setAuthenticationMethod(int value) {
		user.setAuthenticationMethod(value);
	}

	@Override
	public boolean getCisFallbackAuthentication() {
		return user.getCisFallbackAuthentication();
	}

	@Override
	public void setCisFallbackAuthentication(boolean value) {
		user.setCisFallbackAuthentication(value);
	}

	@Override
	public boolean getForceNewPasswordOnLogin() {
		return user.getForceNewPasswordOnLogin();
	}

	@Override
	public void setForceNewPasswordOnLogin(boolean value) {
		user.setForceNewPasswordOnLogin(value);
	}

	@Override
	public long getCreated() {
		return user.getCreated();
	}

	@Override
	public void setCreated(long value) {
		user.setCreated(value);
	}

	@Override
	public long getLastLogin() {
		return user.getLastLogin();
	}

	@Override
	public void setLastLogin(long value) {
		user.setLastLogin(value);
	}

	@Override
	public long getLastPasswordChange() {
		return user.getLastPasswordChange();
	}

	@Override
	public void setLastPasswordChange(long value) {
		user.setLastPasswordChange(value);
	}

	@Override
	public int getIllegalLogins() {
		return user.getIllegalLogins();
	}

	@Override
	public void setIllegalLogins(int value) {
		user.setIllegalLogins(value);
	}

	@Override
	public int getPasswordValidDay() {
		return user.getPasswordValidDay();
	}

	@Override
	public void setPasswordValidDay(int value) {
		user.setPasswordValidDay(value);
	}

	@Override
	public int getPasswordValidStatus() {
		return user.getPasswordValidStatus();
	}

	@Override
	public void setPasswordValidStatus(int value) {
		user.setPasswordValidStatus(value);
	}

	@Override
	public int getSessionTimeOut() {
		return user.getSessionTimeOut();
	}

	@Override
	public void setSessionTimeOut(int value) {
		user.setSessionTimeOut(value);
	}

	@Override
	public int getSessionLockTimeOut() {
		return user.getSessionLockTimeOut();
	}

	@Override
	public void setSessionLockTimeOut(int value) {
		user.setSessionLockTimeOut(value);
	}

	@Override
	public int getSessionMultiplicity() {
		return user.getSessionMultiplicity();
	}

	@Override
	public void setSessionMultiplicity(int value) {
		user.setSessionMultiplicity(value);
	}

	@Override
	public int getStatus() {
		return user.getStatus();
	}

	@Override
	public void setStatus(int value) {
		user.setStatus(value);
	}

	@Override
	public int getCookieStatusFlag() {
		return user.getCookieStatusFlag();
	}

	@Override
	public void setCookieStatusFlag(int value) {
		user.setCookieStatusFlag(value);
	}

	@Override
	public long getAccountValidFrom() {
		return user.getAccountValidFrom();
	}

	@Override
	public void setAccountValidFrom(long value) {
		user.setAccountValidFrom(value);
	}

	@Override
	public long getAccountValidTo() {
		return user.getAccountValidTo();
	}

	@Override
	public void setAccountValidTo(long value) {
		user.setAccountValidTo(value);
	}

	@Override
	public boolean getAnonymous() {
		return user.getAnonymous();
	}

	@Override
	public void setAnonymous(boolean value) {
		user.setAnonymous(value);
	}

	@Override
	public boolean getCreateToLdap() {
		return user.getCreateToLdap();
	}

	@Override
	public void setCreateToLdap(boolean value) {
		user.setCreateToLdap(value);
	}

	@Override
	public boolean getUpdateInLdap() {
		return user.getUpdateInLdap();
	}

	@Override
	public void setUpdateInLdap(boolean value) {
		user.setUpdateInLdap(value);
	}

	@Override
	public boolean getDeleteAfterLdapSynch() {
		return user.getDeleteAfterLdapSynch();
	}

	@Override
	public void setDeleteAfterLdapSynch(boolean value) {
		user.setDeleteAfterLdapSynch(value);
	}

	/**
	 * Roles and Attributes objects come straight from the inner user. Changes made to them through
	 * the decorator therefore change the inner user's data.
	 */
	@Override
	public Roles getRoles() {
		return user.getRoles();
	}

	@Override
	public void setRoles(Roles value) {
		user.setRoles(value);
	}

	@Override
	public Attributes getAttributes() {
		return user.getAttributes();
	}

	@Override
	public void setAttributes(Attributes value) {
		user.setAttributes(value);
	}

	/**
	 * Group membership list. The returned iterator belongs to the inner user, so removing through
	 * it acts on the inner user's groups.
	 */
	@Override
	public boolean groupsContains(UserGroup value) {
		return user.groupsContains(value);
	}

	@Override
	public UserGroup groupsGet(int index) {
		return user.groupsGet(index);
	}

	@Override
	public UserGroup groupsSet(int index, UserGroup value) {
		return user.groupsSet(index, value);
	}

	@Override
	public UserGroup groupsRemove(int index) {
		return user.groupsRemove(index);
	}

	@Override
	public void groupsAdd(int index, UserGroup value) {
		user.groupsAdd(index, value);
	}

	@Override
	public int groupsSize() {
		return user.groupsSize();
	}

	@Override
	public boolean groupsIsEmpty() {
		return user.groupsIsEmpty();
	}

	@Override
	public void groupsAdd(UserGroup value) {
		user.groupsAdd(value);
	}

	@Override
	public void groupsClear() {
		user.groupsClear();
	}

	@Override
	public Iterator<UserGroup> groupsIterator() {
		return user.groupsIterator();
	}

	@Override
	public boolean groupsRemove(UserGroup value) {
		return user.groupsRemove(value);
	}

	@Override
	public boolean getChangedAttributes() {
		return user.getChangedAttributes();
	}

	@Override
	public void setChangedAttributes(boolean value) {
		user.setChangedAttributes(value);
	}

	@Override
	public boolean getCookiesRead() {
		return user.getCookiesRead();
	}

	@Override
	public void setCookiesRead(boolean value) {
		user.setCookiesRead(value);
	}

	@Override
	public long getLastChange() {
		return user.getLastChange();
	}

	@Override
	public void setLastChange(long value) {
		user.setLastChange(value);
	}

	@Override
	public int getMultiplicityType() {
		return user.getMultiplicityType();
	}

	@Override
	public void setMultiplicityType(int value) {
		user.setMultiplicityType(value);
	}

	/**
	 * Any derivation of digests from the plain password happens in the inner user, if at all. The
	 * decorator passes the string on untouched.
	 */
	@Override
	public void setPassword(String password) {
		user.setPassword(password);
	}

	/**
	 * The role helpers using role names sit beside getRoles and setRoles. How the two views stay
	 * consistent is decided by the inner user.
	 */
	@Override
	public void setRoles(String[] roles) {
		user.setRoles(roles);
	}

	@Override
	public void setRole(String role) {
		user.setRole(role);
	}

	@Override
	public void addRole(String role) {
		user.addRole(role);
	}

	@Override
	public boolean removeRole(String role) {
		return user.removeRole(role);
	}

	@Override
	public void removeAllRoles() {
		user.removeAllRoles();
	}

	@Override
	public boolean hasRole(String role) {
		return user.hasRole(role);
	}

	@Override
	public Enumeration<String> getRolesEnumeration() {
		return user.getRolesEnumeration();
	}

	@Override
	public void removeFromAllGroups() {
		user.removeFromAllGroups();
	}

	@Override
	public Enumeration<UserGroup> getGroupsEnumeration() {
		return user.getGroupsEnumeration();
	}

	@Override
	public void resetIllegalLogins() {
		user.resetIllegalLogins();
	}

	/**
	 * The event context is the inner user's, so events raised through it refer to the inner user's
	 * context, not to a separate one for the decorator.
	 */
	@Override
	public EventContext getEventContext() {
		return user.getEventContext();
	}

	/**
	 * The path-based Coa attribute changes are forwarded as is. The boolean results of remove,
	 * move and copy come from the inner user.
	 */
	@Override
	public void setCoaAttribute(String path, String value) {
		user.setCoaAttribute(path, value);
	}

	@Override
	public void setCoaAttribute(String path, String[] values) {
		user.setCoaAttribute(path, values);
	}

	@Override
	public boolean removeCoaAttribute(String path) {
		return user.removeCoaAttribute(path);
	}

	@Override
	public boolean moveCoaAttribute(String srcPath, String destPath) {
		return user.moveCoaAttribute(srcPath, destPath);
	}

	@Override
	public boolean copyCoaAttribute(String srcPath, String destPath) {
		return user.copyCoaAttribute(srcPath, destPath);
	}

	@Override
	public String getGuidString() {
		return user.getGuidString();
	}

	@Override
	public void setGuidString(String value) {
		user.setGuidString(value);
	}

	/**
	 * Reports the inner user's class id, so code that dispatches on class id treats the decorator
	 * as the inner user.
	 */
	@Override
	public int getDAOClassId() {
		return user.getDAOClassId();
	}

	@Override
	public Object getDatabaseId() {
		return user.getDatabaseId();
	}

	@Override
	public boolean isLocal() {
		return user.isLocal();
	}

	/**
	 * Equality is decided by the inner user's dbEquals against dao. Whether a decorator passed as
	 * dao counts as equal depends on that implementation.
	 */
	@Override
	public boolean dbEquals(DAO dao) {
		return user.dbEquals(dao);
	}

	/**
	 * isNew, the database id and the identity objects all describe the inner user's persistent
	 * record. A decorator has no record of its own.
	 */
	@Override
	public boolean isNew() {
		return user.isNew();
	}

	@Override
	public DBIdent getDbIdent() {
		return user.getDbIdent();
	}

	@Override
	public void setDbIdent(DBIdent dbIdent) {
		user.setDbIdent(dbIdent);
	}

	@Override
	public void setObjectIdentity(ObjectIdentity oid) {
		user.setObjectIdentity(oid);
	}

	@Override
	public ObjectIdentity getObjectIdentity() {
		return user.getObjectIdentity();
	}

	/**
	 * Hands out the inner user's interceptor chain. Calls made through that chain reach the inner
	 * user directly and never pass through this decorator.
	 */
	@Override
	public CommonInterceptor getInterceptor() {
		return user.getInterceptor();
	}

	@Override
	public CommonInterceptor getInterceptor(int level) {
		return user.getInterceptor(level);
	}

	@Override
	public String getBindName() {
		return user.getBindName();
	}

	/**
	 * The visitor is accepted by the inner user, so the decorator itself is not what gets offered
	 * to visit methods here.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		return user.acceptVisitor(visitor);
	}

	@Override
	public String getGuiLanguageTag() {
		return user.getGuiLanguageTag();
	}

	@Override
	public void setGuiLanguageTag(String languageTag) {
		user.setGuiLanguageTag(languageTag);
	}

	@Override
	public void setLanguage(String iso_lang) {
		user.setLanguage(iso_lang);
	}

	@Override
	public String getLanguage() {
		return user.getLanguage();
	}

	@Override
	public void setDirectoryServiceAlias(String directoryServiceAlias) {
		user.setDirectoryServiceAlias(directoryServiceAlias);
	}

	@Override
	public String getDirectoryServiceAlias() {
		return user.getDirectoryServiceAlias();
	}

	/**
	 * These Coa API time getters are forwarded separately from getCreated, getLastLogin and
	 * getLastPasswordChange. Any link between the two sets lives in the inner user.
	 */
	@Override
	public long getCreationTime() {
		return user.getCreationTime();
	}

	@Override
	public long getLastLoginTime() {
		return user.getLastLoginTime();
	}

	@Override
	public long getLastPasswordChangedTime() {
		return user.getLastPasswordChangedTime();
	}

	/**
	 * Forwarded separately from setSessionTimeOut; the two spellings are independent calls on the
	 * inner user.
	 */
	@Override
	public void setSessionTimeout(int minutes) {
		user.setSessionTimeout(minutes);
	}

	@Override
	public int getSessionTimeout() {
		return user.getSessionTimeout();
	}

	@Override
	public void setSessionLockTimeout(int minutes) {
		user.setSessionLockTimeout(minutes);
	}

	@Override
	public int getSessionLockTimeout() {
		return user.getSessionLockTimeout();
	}

	@Override
	public void setPasswordValidDays(int days) {
		user.setPasswordValidDays(days);
	}

	@Override
	public int getPasswordValidDays() {
		return user.getPasswordValidDays();
	}

	@Override
	public void setCookieStatusFlags(int statusMask) {
		user.setCookieStatusFlags(statusMask);
	}

	@Override
	public int getCookieStatusFlags() {
		return user.getCookieStatusFlags();
	}

	@Override
	public void setForceCPSAuthenticationAsFallback(boolean CPSAuthAsFallback) {
		user.setForceCPSAuthenticationAsFallback(CPSAuthAsFallback);
	}

	@Override
	public boolean getForceCPSAuthenticationAsFallback() {
		return user.getForceCPSAuthenticationAsFallback();
	}

	@Override
	public boolean isInGroup(CoaUserGroup group) {
		return user.isInGroup(group);
	}

	/**
	 * A CoaException thrown by the inner user propagates unchanged. There is no rollback or
	 * wrapping at this layer.
	 */
	@Override
	public void addToGroup(CoaUserGroup group) throws CoaException {
		user.addToGroup(group);
	}

	@Override
	public void removeFromGroup(CoaUserGroup group) {
		user.removeFromGroup(group);
	}

	@Override
	public CoaAttribute getCoaAttribute(String path) {
		return user.getCoaAttribute(path);
	}

	/**
	 * Returns the inner user's raw Enumeration, neither copied nor typed.
	 */
	@Override
	public Enumeration getCoaAttributeEnumeration() {
		return user.getCoaAttributeEnumeration();
	}

	@Override
	public Enumeration getCoaAttributeEnumeration(boolean recursive) {
		return user.getCoaAttributeEnumeration(recursive);
	}

	@Override
	public void setCoaAttribute(CoaAttribute attribute) {
		user.setCoaAttribute(attribute);
	}

	@Override
	public void setCoaAttribute(String destPath, CoaAttribute attribute) {
		user.setCoaAttribute(destPath, attribute);
	}

	/**
	 * The event object name is the inner user's, so event handlers cannot tell that a decorator
	 * sits in front.
	 */
	@Override
	public String getEventObjectName() {
		return user.getEventObjectName();
	}
}
