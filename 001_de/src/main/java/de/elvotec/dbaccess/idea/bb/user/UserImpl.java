/*
 * Holds one user record and sends each property read and write through a chain of interceptor
 * layers instead of touching the fields directly. The top-level accessors get the chain head from
 * getInterceptor and call it; Wrapper layers pass each call on to their next layer; Base, the
 * layer created by createBaseInterceptor, finally reads or writes the field and calls markChanged
 * with the property's member index. Those indexes are positions in DAO_MEMBER_NAMES, for example 6
 * for login and 47 for multiplicityType. The three list properties are handed out as TrackedList
 * views over the field lists. Role, group, password, attribute and event operations are passed on
 * to BAO.User(), with this object as the first argument.
 */
package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.AttributesImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.rights.roles.RolesImpl;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.event.api.EventContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link User}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class UserImpl extends PamObjectImpl implements User
{
	/**
	 * Fixed serialization version; changing it makes earlier serialized forms of this class
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of User. */
	public static final int DAO_CLASS_ID = 69;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", null, null, null, "login", "name", "firstName", "lastName", "email", "localeString", "guiLocaleString", "passwordDigest", "passwordSalt", "passwordSaltDigest", "oldPasswordDigests", "additionalDigests", "directoryServiceLink", "authenticationSystem", "authenticationStatus", "authenticationMethod", "cisFallbackAuthentication", "forceNewPasswordOnLogin", "created", "lastLogin", "lastPasswordChange", "illegalLogins", "passwordValidDay", "passwordValidStatus", "sessionTimeOut", "sessionLockTimeOut", "sessionMultiplicity", "status", "cookieStatusFlag", "accountValidFrom", "accountValidTo", "anonymous", "createToLdap", "updateInLdap", "deleteAfterLdapSynch", "roles", "attributes", "groups", "changedAttributes", "cookiesRead", "lastChange", "multiplicityType"};

	/**
	 * Only Base reads or writes these fields. Any other code that writes them skips the
	 * interceptor layers and the markChanged call, so the change is not recorded under its member
	 * index (login is index 6 in DAO_MEMBER_NAMES).
	 */
	protected String login;
	protected String name;
	protected String firstName;
	protected String lastName;
	protected String email;
	protected String localeString;
	protected String guiLocaleString;
	/**
	 * The three password values are kept as separate strings under indexes 13, 14 and 15; this
	 * class only stores them, and setPassword hands hashing to BAO.User().
	 */
	protected String passwordDigest;
	protected String passwordSalt;
	protected String passwordSaltDigest;
	/**
	 * Starts as an empty list, and Base.setOldPasswordDigests turns null into a new empty list, so
	 * when writes go through Base the list accessors never meet a null field.
	 */
	protected List<String> oldPasswordDigests = new ArrayList<String>();
	/**
	 * Same non-null rule as oldPasswordDigests; the elements are PWDigest objects and the member
	 * index is 17.
	 */
	protected List<PWDigest> additionalDigests = new ArrayList<PWDigest>();
	protected String directoryServiceLink;
	protected String authenticationSystem;
	protected int authenticationStatus;
	protected int authenticationMethod;
	protected boolean cisFallbackAuthentication;
	protected boolean forceNewPasswordOnLogin;
	/**
	 * The time values are longs whose unit is set by the code that writes them; the alias getters
	 * such as getCreationTime return them unchanged.
	 */
	protected long created;
	protected long lastLogin;
	protected long lastPasswordChange;
	/**
	 * Counter held as an int; resetIllegalLogins writes 0 through the interceptor chain rather
	 * than into this field.
	 */
	protected int illegalLogins;
	protected int passwordValidDay;
	protected int passwordValidStatus;
	protected int sessionTimeOut;
	protected int sessionLockTimeOut;
	protected int sessionMultiplicity;
	protected int status;
	protected int cookieStatusFlag;
	protected long accountValidFrom;
	protected long accountValidTo;
	protected boolean anonymous;
	protected boolean createToLdap;
	protected boolean updateInLdap;
	protected boolean deleteAfterLdapSynch;
	/**
	 * The root Roles object is stored here, while the interceptor layers pass
	 * RolesImpl.Interceptor values; Base converts between the two forms in both directions.
	 */
	protected Roles roles;
	/**
	 * Stored as the root Attributes object; like roles, it crosses the interceptor chain as
	 * AttributesImpl.Interceptor.
	 */
	protected Attributes attributes;
	/**
	 * Starts empty and is put back to a new empty list when Base.setGroups gets null; reached
	 * through TrackedList views with member index 43.
	 */
	protected List<UserGroup> groups = new ArrayList<UserGroup>();
	protected boolean changedAttributes;
	protected boolean cookiesRead;
	protected long lastChange;
	protected int multiplicityType;

	/**
	 * Builds the object through the PamObjectImpl constructor; the fields keep their Java defaults
	 * and the three lists start empty.
	 */
	public UserImpl() {
		super();
	}

	/**
	 * Returns the fixed class id 69 that marks this DAO type.
	 */
	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the bottom layer of the chain: a Base bound to this object, so the last layer of
	 * any read or write reaches these fields.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Casts the chain head from getInterceptor to this class's Interceptor type; a head that does
	 * not implement it makes every accessor throw ClassCastException.
	 */
	private Interceptor icUser() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Like the other scalar accessors, this asks the interceptor chain rather than the field, so
	 * any layer stacked above Base can change the result.
	 */
	public String getLogin() {
		return icUser().getLogin();
	}

	/**
	 * Passes through the chain to Base.setLogin, which stores the value and marks member index 6
	 * as changed.
	 */
	public void setLogin(String value) {
		icUser().setLogin(value);
	}

	public String getName() {
		return icUser().getName();
	}

	public void setName(String value) {
		icUser().setName(value);
	}

	public String getFirstName() {
		return icUser().getFirstName();
	}

	public void setFirstName(String value) {
		icUser().setFirstName(value);
	}

	public String getLastName() {
		return icUser().getLastName();
	}

	public void setLastName(String value) {
		icUser().setLastName(value);
	}

	public String getEmail() {
		return icUser().getEmail();
	}

	public void setEmail(String value) {
		icUser().setEmail(value);
	}

	public String getLocaleString() {
		return icUser().getLocaleString();
	}

	public void setLocaleString(String value) {
		icUser().setLocaleString(value);
	}

	public String getGuiLocaleString() {
		return icUser().getGuiLocaleString();
	}

	public void setGuiLocaleString(String value) {
		icUser().setGuiLocaleString(value);
	}

	public String getPasswordDigest() {
		return icUser().getPasswordDigest();
	}

	public void setPasswordDigest(String value) {
		icUser().setPasswordDigest(value);
	}

	public String getPasswordSalt() {
		return icUser().getPasswordSalt();
	}

	public void setPasswordSalt(String value) {
		icUser().setPasswordSalt(value);
	}

	public String getPasswordSaltDigest() {
		return icUser().getPasswordSaltDigest();
	}

	public void setPasswordSaltDigest(String value) {
		icUser().setPasswordSaltDigest(value);
	}

	/**
	 * Each list helper asks for a fresh live view, so an edit made with oldPasswordDigestsAdd
	 * reaches the field list through Base's TrackedList with index 16.
	 */
	public boolean oldPasswordDigestsContains(String value) {
		return oldPasswordDigestsLive().contains(value);
	}

	public String oldPasswordDigestsGet(int index) {
		return oldPasswordDigestsLive().get(index);
	}

	/**
	 * Replaces the element at index and returns the old element; as with java.util.List, an index
	 * outside 0 to size minus 1 throws IndexOutOfBoundsException.
	 */
	public String oldPasswordDigestsSet(int index, String value) {
		return oldPasswordDigestsLive().set(index, value);
	}

	public String oldPasswordDigestsRemove(int index) {
		return oldPasswordDigestsLive().remove(index);
	}

	/**
	 * Inserts at index and shifts later elements up; an index of size appends, so on an empty list
	 * only 0 is accepted.
	 */
	public void oldPasswordDigestsAdd(int index, String value) {
		oldPasswordDigestsLive().add(index, value);
	}

	public int oldPasswordDigestsSize() {
		return oldPasswordDigestsLive().size();
	}

	public boolean oldPasswordDigestsIsEmpty() {
		return oldPasswordDigestsLive().isEmpty();
	}

	public void oldPasswordDigestsAdd(String value) {
		oldPasswordDigestsLive().add(value);
	}

	public void oldPasswordDigestsClear() {
		oldPasswordDigestsLive().clear();
	}

	/**
	 * The iterator belongs to the view returned for this call; it is not shared with views that
	 * later calls return.
	 */
	public Iterator<String> oldPasswordDigestsIterator() {
		return oldPasswordDigestsLive().iterator();
	}

	/**
	 * Removes the first element equal to value and reports whether one was found; the overload
	 * taking an int removes by position instead.
	 */
	public boolean oldPasswordDigestsRemove(String value) {
		return oldPasswordDigestsLive().remove(value);
	}

	/**
	 * The interceptor returns a raw List, so this unchecked cast assumes every layer only puts
	 * String elements in it.
	 */
	@SuppressWarnings("unchecked")
	private List<String> oldPasswordDigestsLive() {
		return icUser().getOldPasswordDigests();
	}

	/**
	 * Same pattern as the old-digest helpers, reaching the additionalDigests field through a
	 * TrackedList view marked with index 17.
	 */
	public boolean additionalDigestsContains(PWDigest value) {
		return additionalDigestsLive().contains(value);
	}

	public PWDigest additionalDigestsGet(int index) {
		return additionalDigestsLive().get(index);
	}

	/**
	 * Replaces by position and returns the replaced PWDigest; bounds follow java.util.List.
	 */
	public PWDigest additionalDigestsSet(int index, PWDigest value) {
		return additionalDigestsLive().set(index, value);
	}

	public PWDigest additionalDigestsRemove(int index) {
		return additionalDigestsLive().remove(index);
	}

	public void additionalDigestsAdd(int index, PWDigest value) {
		additionalDigestsLive().add(index, value);
	}

	public int additionalDigestsSize() {
		return additionalDigestsLive().size();
	}

	public boolean additionalDigestsIsEmpty() {
		return additionalDigestsLive().isEmpty();
	}

	public void additionalDigestsAdd(PWDigest value) {
		additionalDigestsLive().add(value);
	}

	public void additionalDigestsClear() {
		additionalDigestsLive().clear();
	}

	public Iterator<PWDigest> additionalDigestsIterator() {
		return additionalDigestsLive().iterator();
	}

	public boolean additionalDigestsRemove(PWDigest value) {
		return additionalDigestsLive().remove(value);
	}

	/**
	 * Unchecked cast of the raw list from the chain to List<PWDigest>.
	 */
	@SuppressWarnings("unchecked")
	private List<PWDigest> additionalDigestsLive() {
		return icUser().getAdditionalDigests();
	}

	public String getDirectoryServiceLink() {
		return icUser().getDirectoryServiceLink();
	}

	public void setDirectoryServiceLink(String value) {
		icUser().setDirectoryServiceLink(value);
	}

	public String getAuthenticationSystem() {
		return icUser().getAuthenticationSystem();
	}

	public void setAuthenticationSystem(String value) {
		icUser().setAuthenticationSystem(value);
	}

	public int getAuthenticationStatus() {
		return icUser().getAuthenticationStatus();
	}

	public void setAuthenticationStatus(int value) {
		icUser().setAuthenticationStatus(value);
	}

	public int getAuthenticationMethod() {
		return icUser().getAuthenticationMethod();
	}

	public void setAuthenticationMethod(int value) {
		icUser().setAuthenticationMethod(value);
	}

	public boolean getCisFallbackAuthentication() {
		return icUser().getCisFallbackAuthentication();
	}

	public void setCisFallbackAuthentication(boolean value) {
		icUser().setCisFallbackAuthentication(value);
	}

	public boolean getForceNewPasswordOnLogin() {
		return icUser().getForceNewPasswordOnLogin();
	}

	public void setForceNewPasswordOnLogin(boolean value) {
		icUser().setForceNewPasswordOnLogin(value);
	}

	public long getCreated() {
		return icUser().getCreated();
	}

	public void setCreated(long value) {
		icUser().setCreated(value);
	}

	public long getLastLogin() {
		return icUser().getLastLogin();
	}

	public void setLastLogin(long value) {
		icUser().setLastLogin(value);
	}

	public long getLastPasswordChange() {
		return icUser().getLastPasswordChange();
	}

	public void setLastPasswordChange(long value) {
		icUser().setLastPasswordChange(value);
	}

	public int getIllegalLogins() {
		return icUser().getIllegalLogins();
	}

	public void setIllegalLogins(int value) {
		icUser().setIllegalLogins(value);
	}

	public int getPasswordValidDay() {
		return icUser().getPasswordValidDay();
	}

	public void setPasswordValidDay(int value) {
		icUser().setPasswordValidDay(value);
	}

	public int getPasswordValidStatus() {
		return icUser().getPasswordValidStatus();
	}

	public void setPasswordValidStatus(int value) {
		icUser().setPasswordValidStatus(value);
	}

	public int getSessionTimeOut() {
		return icUser().getSessionTimeOut();
	}

	public void setSessionTimeOut(int value) {
		icUser().setSessionTimeOut(value);
	}

	public int getSessionLockTimeOut() {
		return icUser().getSessionLockTimeOut();
	}

	public void setSessionLockTimeOut(int value) {
		icUser().setSessionLockTimeOut(value);
	}

	public int getSessionMultiplicity() {
		return icUser().getSessionMultiplicity();
	}

	public void setSessionMultiplicity(int value) {
		icUser().setSessionMultiplicity(value);
	}

	public int getStatus() {
		return icUser().getStatus();
	}

	public void setStatus(int value) {
		icUser().setStatus(value);
	}

	public int getCookieStatusFlag() {
		return icUser().getCookieStatusFlag();
	}

	public void setCookieStatusFlag(int value) {
		icUser().setCookieStatusFlag(value);
	}

	public long getAccountValidFrom() {
		return icUser().getAccountValidFrom();
	}

	public void setAccountValidFrom(long value) {
		icUser().setAccountValidFrom(value);
	}

	public long getAccountValidTo() {
		return icUser().getAccountValidTo();
	}

	public void setAccountValidTo(long value) {
		icUser().setAccountValidTo(value);
	}

	public boolean getAnonymous() {
		return icUser().getAnonymous();
	}

	public void setAnonymous(boolean value) {
		icUser().setAnonymous(value);
	}

	public boolean getCreateToLdap() {
		return icUser().getCreateToLdap();
	}

	public void setCreateToLdap(boolean value) {
		icUser().setCreateToLdap(value);
	}

	public boolean getUpdateInLdap() {
		return icUser().getUpdateInLdap();
	}

	public void setUpdateInLdap(boolean value) {
		icUser().setUpdateInLdap(value);
	}

	public boolean getDeleteAfterLdapSynch() {
		return icUser().getDeleteAfterLdapSynch();
	}

	public void setDeleteAfterLdapSynch(boolean value) {
		icUser().setDeleteAfterLdapSynch(value);
	}

	/**
	 * The chain hands back an interceptor; DAOBase.getRoot turns it back into the Roles object
	 * that callers of User expect.
	 */
	public Roles getRoles() {
		return (Roles) DAOBase.getRoot(icUser().getRoles());
	}

	/**
	 * A null Roles is passed down as null, while any other value is passed as its interceptor;
	 * Base later turns it back into the root object before storing it.
	 */
	public void setRoles(Roles value) {
		icUser().setRoles(value == null ? null : (RolesImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Mirrors getRoles for the attribute container: interceptor from the chain, root object to the
	 * caller.
	 */
	public Attributes getAttributes() {
		return (Attributes) DAOBase.getRoot(icUser().getAttributes());
	}

	/**
	 * Same conversion as setRoles: null stays null, any other value crosses the chain as its
	 * AttributesImpl.Interceptor.
	 */
	public void setAttributes(Attributes value) {
		icUser().setAttributes(value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Group helpers work on the live groups view, member index 43; equality follows
	 * UserGroup.equals.
	 */
	public boolean groupsContains(UserGroup value) {
		return groupsLive().contains(value);
	}

	public UserGroup groupsGet(int index) {
		return groupsLive().get(index);
	}

	/**
	 * Replaces a group by position and returns the one it replaced; bounds follow java.util.List.
	 */
	public UserGroup groupsSet(int index, UserGroup value) {
		return groupsLive().set(index, value);
	}

	public UserGroup groupsRemove(int index) {
		return groupsLive().remove(index);
	}

	public void groupsAdd(int index, UserGroup value) {
		groupsLive().add(index, value);
	}

	public int groupsSize() {
		return groupsLive().size();
	}

	public boolean groupsIsEmpty() {
		return groupsLive().isEmpty();
	}

	public void groupsAdd(UserGroup value) {
		groupsLive().add(value);
	}

	public void groupsClear() {
		groupsLive().clear();
	}

	/**
	 * The iterator comes from the view returned for this call, so removing through it edits the
	 * groups list itself.
	 */
	public Iterator<UserGroup> groupsIterator() {
		return groupsLive().iterator();
	}

	public boolean groupsRemove(UserGroup value) {
		return groupsLive().remove(value);
	}

	/**
	 * The raw list from the chain is cast to List<UserGroup>; a layer that stores other element
	 * types makes callers fail later with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private List<UserGroup> groupsLive() {
		return icUser().getGroups();
	}

	public boolean getChangedAttributes() {
		return icUser().getChangedAttributes();
	}

	public void setChangedAttributes(boolean value) {
		icUser().setChangedAttributes(value);
	}

	public boolean getCookiesRead() {
		return icUser().getCookiesRead();
	}

	public void setCookiesRead(boolean value) {
		icUser().setCookiesRead(value);
	}

	public long getLastChange() {
		return icUser().getLastChange();
	}

	public void setLastChange(long value) {
		icUser().setLastChange(value);
	}

	public int getMultiplicityType() {
		return icUser().getMultiplicityType();
	}

	public void setMultiplicityType(int value) {
		icUser().setMultiplicityType(value);
	}

	/**
	 * Takes the plain password and leaves all processing to BAO.User().setPassword, passing this
	 * object.
	 */
	public void setPassword(String password) {
		BAO.User().setPassword(this, password);
	}

	/**
	 * Passes the whole array of role names to BAO.User().setRoles; how an existing role set is
	 * treated is decided there.
	 */
	public void setRoles(String[] roles) {
		BAO.User().setRoles(this, roles);
	}

	/**
	 * Turns one role into the array form: setRole(null) sends an empty array and setRole("admin")
	 * sends {"admin"}, so null is never passed as an element.
	 */
	public void setRole(String role) {
		BAO.User().setRoles(this, role == null ? new String[0] : new String[] {role});
	}

	/**
	 * Role changes by name go through BAO.User() instead of editing the Roles object directly.
	 */
	public void addRole(String role) {
		BAO.User().addRole(this, role);
	}

	/**
	 * Returns what BAO.User().removeRole reports for this user and role.
	 */
	public boolean removeRole(String role) {
		return BAO.User().removeRole(this, role);
	}

	public void removeAllRoles() {
		BAO.User().removeAllRoles(this);
	}

	public boolean hasRole(String role) {
		return BAO.User().hasRole(this, role);
	}

	public Enumeration<String> getRolesEnumeration() {
		return BAO.User().getRolesEnumeration(this);
	}

	/**
	 * Group membership is changed through BAO.User(), not through the groups list helpers.
	 */
	public void addToGroup(CoaUserGroup group) {
		BAO.User().addToGroup(this, group);
	}

	/**
	 * Passes the group to BAO.User().removeParentGroup; the BAO method has a different name from
	 * this one.
	 */
	public void removeFromGroup(CoaUserGroup group) {
		BAO.User().removeParentGroup(this, group);
	}

	public void removeFromAllGroups() {
		BAO.User().removeFromAllGroups(this);
	}

	public boolean isInGroup(CoaUserGroup group) {
		return BAO.User().isInGroup(this, group);
	}

	/**
	 * Copies the live groups into a new ArrayList before making the enumeration, so groups added
	 * or removed later do not show up in it.
	 */
	public Enumeration<UserGroup> getGroupsEnumeration() {
		return Collections.enumeration(new ArrayList<UserGroup>(groupsLive()));
	}

	/**
	 * Writes 0 through setIllegalLogins so the value goes through the whole chain and Base marks
	 * index 27.
	 */
	public void resetIllegalLogins() {
		setIllegalLogins(0);
	}

	/**
	 * The event context is built by BAO.User() for this object.
	 */
	public EventContext getEventContext() {
		return BAO.User().getEventContext(this);
	}

	public CoaAttribute getCoaAttribute(String path) {
		return BAO.User().getCoaAttribute(this, path);
	}

	/**
	 * The no-argument form is the non-recursive case: it calls the overload with false.
	 */
	public Enumeration<CoaAttribute> getCoaAttributeEnumeration() {
		return getCoaAttributeEnumeration(false);
	}

	public Enumeration<CoaAttribute> getCoaAttributeEnumeration(boolean recursive) {
		return BAO.User().getCoaAttributeEnumeration(this, recursive);
	}

	/**
	 * Every CoaAttribute operation is passed on to BAO.User() with this object as the owner.
	 */
	public void setCoaAttribute(CoaAttribute attribute) {
		BAO.User().setCoaAttribute(this, attribute);
	}

	public void setCoaAttribute(String destPath, CoaAttribute attribute) {
		BAO.User().setCoaAttribute(this, destPath, attribute);
	}

	/**
	 * Language is stored in the localeString property, so setLanguage("de") and getLocaleString()
	 * read and write the same value.
	 */
	public void setLanguage(String isoLanguage) {
		setLocaleString(isoLanguage);
	}

	public String getLanguage() {
		return getLocaleString();
	}

	/**
	 * Alias of setDirectoryServiceLink; both names write the one stored value.
	 */
	public void setDirectoryServiceAlias(String directoryServiceAlias) {
		setDirectoryServiceLink(directoryServiceAlias);
	}

	public String getDirectoryServiceAlias() {
		return getDirectoryServiceLink();
	}

	/**
	 * Returns guiLocaleString; the two names share one stored value.
	 */
	public String getGuiLanguageTag() {
		return getGuiLocaleString();
	}

	public void setGuiLanguageTag(String languageTag) {
		setGuiLocaleString(languageTag);
	}

	/**
	 * Plain alias returning created through the chain.
	 */
	public long getCreationTime() {
		return getCreated();
	}

	public long getLastLoginTime() {
		return getLastLogin();
	}

	public long getLastPasswordChangedTime() {
		return getLastPasswordChange();
	}

	/**
	 * Differently cased alias of setSessionTimeOut; both end in the same field with member index
	 * 30.
	 */
	public void setSessionTimeout(int minutes) {
		setSessionTimeOut(minutes);
	}

	public int getSessionTimeout() {
		return getSessionTimeOut();
	}

	public void setSessionLockTimeout(int minutes) {
		setSessionLockTimeOut(minutes);
	}

	public int getSessionLockTimeout() {
		return getSessionLockTimeOut();
	}

	/**
	 * Alias of setPasswordValidDay, member index 28.
	 */
	public void setPasswordValidDays(int days) {
		setPasswordValidDay(days);
	}

	public int getPasswordValidDays() {
		return getPasswordValidDay();
	}

	/**
	 * Stores the whole mask in cookieStatusFlag with no bit handling, so setCookieStatusFlags(5)
	 * makes getCookieStatusFlag() return 5.
	 */
	public void setCookieStatusFlags(int statusMask) {
		setCookieStatusFlag(statusMask);
	}

	public int getCookieStatusFlags() {
		return getCookieStatusFlag();
	}

	/**
	 * The fallback flag is stored as cisFallbackAuthentication, member index 22.
	 */
	public void setForceCPSAuthenticationAsFallback(boolean fallback) {
		setCisFallbackAuthentication(fallback);
	}

	public boolean getForceCPSAuthenticationAsFallback() {
		return getCisFallbackAuthentication();
	}

	/**
	 * Single-value and multi-value forms are both passed on to BAO.User().setCoaAttribute.
	 */
	public void setCoaAttribute(String path, String value) {
		BAO.User().setCoaAttribute(this, path, value);
	}

	public void setCoaAttribute(String path, String[] values) {
		BAO.User().setCoaAttribute(this, path, values);
	}

	public boolean removeCoaAttribute(String path) {
		return BAO.User().removeCoaAttribute(this, path);
	}

	/**
	 * Move and copy return whatever boolean BAO.User() reports for the two paths.
	 */
	public boolean moveCoaAttribute(String srcPath, String destPath) {
		return BAO.User().moveCoaAttribute(this, srcPath, destPath);
	}

	public boolean copyCoaAttribute(String srcPath, String destPath) {
		return BAO.User().copyCoaAttribute(this, srcPath, destPath);
	}

	/**
	 * The bind name is the login, read through the chain.
	 */
	@Override
	public String getBindName() {
		return getLogin();
	}

	/**
	 * This object is already the undecorated User, so it returns itself.
	 */
	public User undecorate() {
		return this;
	}

	/**
	 * Joins a fixed prefix and the login: login "admin" gives "User admin", and a null login gives
	 * "User null" through string concatenation.
	 */
	public String getEventObjectName() {
		return "User " + getLogin();
	}

	/**
	 * The properties of User in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		/**
		 * Each property appears as a getter and setter pair; setters take the same type that
		 * getters return.
		 */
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
		 * Raw List type; Base returns a TrackedList view here and setOldPasswordDigests takes such
		 * a view or a plain list.
		 */
		List getOldPasswordDigests();

		void setOldPasswordDigests(List value);
		List getAdditionalDigests();

		void setAdditionalDigests(List value);
		String getDirectoryServiceLink();

		void setDirectoryServiceLink(String value);
		String getAuthenticationSystem();

		void setAuthenticationSystem(String value);
		int getAuthenticationStatus();

		void setAuthenticationStatus(int value);
		int getAuthenticationMethod();

		void setAuthenticationMethod(int value);
		boolean getCisFallbackAuthentication();

		void setCisFallbackAuthentication(boolean value);
		boolean getForceNewPasswordOnLogin();

		void setForceNewPasswordOnLogin(boolean value);
		long getCreated();

		void setCreated(long value);
		long getLastLogin();

		void setLastLogin(long value);
		long getLastPasswordChange();

		void setLastPasswordChange(long value);
		int getIllegalLogins();

		void setIllegalLogins(int value);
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
		/**
		 * References to other objects cross the chain as their interceptors, not as root objects.
		 */
		RolesImpl.Interceptor getRoles();

		void setRoles(RolesImpl.Interceptor value);
		AttributesImpl.Interceptor getAttributes();

		void setAttributes(AttributesImpl.Interceptor value);
		/**
		 * Raw list of the user's groups; Base wraps it with member index 43.
		 */
		List getGroups();

		void setGroups(List value);
		boolean getChangedAttributes();

		void setChangedAttributes(boolean value);
		boolean getCookiesRead();

		void setCookiesRead(boolean value);
		long getLastChange();

		void setLastChange(long value);
		int getMultiplicityType();

		void setMultiplicityType(int value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * Keeps the root object, the next layer toward Base, and this layer's id through the
		 * PamObjectImpl.Wrapper constructor.
		 */
		public Wrapper(UserImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Each forwarding method casts next on every call; a next layer that does not implement
		 * UserImpl.Interceptor throws ClassCastException here.
		 */
		public String getLogin() {
			return ((UserImpl.Interceptor) next).getLogin();
		}

		/**
		 * A subclass that overrides only this setter can check or change the value and then call
		 * super to reach the lower layers.
		 */
		public void setLogin(String value) {
			((UserImpl.Interceptor) next).setLogin(value);
		}
		public String getName() {
			return ((UserImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((UserImpl.Interceptor) next).setName(value);
		}
		public String getFirstName() {
			return ((UserImpl.Interceptor) next).getFirstName();
		}

		public void setFirstName(String value) {
			((UserImpl.Interceptor) next).setFirstName(value);
		}
		public String getLastName() {
			return ((UserImpl.Interceptor) next).getLastName();
		}

		public void setLastName(String value) {
			((UserImpl.Interceptor) next).setLastName(value);
		}
		public String getEmail() {
			return ((UserImpl.Interceptor) next).getEmail();
		}

		public void setEmail(String value) {
			((UserImpl.Interceptor) next).setEmail(value);
		}
		public String getLocaleString() {
			return ((UserImpl.Interceptor) next).getLocaleString();
		}

		public void setLocaleString(String value) {
			((UserImpl.Interceptor) next).setLocaleString(value);
		}
		public String getGuiLocaleString() {
			return ((UserImpl.Interceptor) next).getGuiLocaleString();
		}

		public void setGuiLocaleString(String value) {
			((UserImpl.Interceptor) next).setGuiLocaleString(value);
		}
		public String getPasswordDigest() {
			return ((UserImpl.Interceptor) next).getPasswordDigest();
		}

		public void setPasswordDigest(String value) {
			((UserImpl.Interceptor) next).setPasswordDigest(value);
		}
		public String getPasswordSalt() {
			return ((UserImpl.Interceptor) next).getPasswordSalt();
		}

		public void setPasswordSalt(String value) {
			((UserImpl.Interceptor) next).setPasswordSalt(value);
		}
		public String getPasswordSaltDigest() {
			return ((UserImpl.Interceptor) next).getPasswordSaltDigest();
		}

		public void setPasswordSaltDigest(String value) {
			((UserImpl.Interceptor) next).setPasswordSaltDigest(value);
		}
		/**
		 * Returns the lower layer's list unchanged, which at the bottom is Base's TrackedList
		 * view.
		 */
		public List getOldPasswordDigests() {
			return ((UserImpl.Interceptor) next).getOldPasswordDigests();
		}

		/**
		 * Passes the list on unchanged; unwrapping a TrackedList and replacing null happen only in
		 * Base.
		 */
		public void setOldPasswordDigests(List value) {
			((UserImpl.Interceptor) next).setOldPasswordDigests(value);
		}
		public List getAdditionalDigests() {
			return ((UserImpl.Interceptor) next).getAdditionalDigests();
		}

		public void setAdditionalDigests(List value) {
			((UserImpl.Interceptor) next).setAdditionalDigests(value);
		}
		public String getDirectoryServiceLink() {
			return ((UserImpl.Interceptor) next).getDirectoryServiceLink();
		}

		public void setDirectoryServiceLink(String value) {
			((UserImpl.Interceptor) next).setDirectoryServiceLink(value);
		}
		public String getAuthenticationSystem() {
			return ((UserImpl.Interceptor) next).getAuthenticationSystem();
		}

		public void setAuthenticationSystem(String value) {
			((UserImpl.Interceptor) next).setAuthenticationSystem(value);
		}
		public int getAuthenticationStatus() {
			return ((UserImpl.Interceptor) next).getAuthenticationStatus();
		}

		public void setAuthenticationStatus(int value) {
			((UserImpl.Interceptor) next).setAuthenticationStatus(value);
		}
		public int getAuthenticationMethod() {
			return ((UserImpl.Interceptor) next).getAuthenticationMethod();
		}

		public void setAuthenticationMethod(int value) {
			((UserImpl.Interceptor) next).setAuthenticationMethod(value);
		}
		public boolean getCisFallbackAuthentication() {
			return ((UserImpl.Interceptor) next).getCisFallbackAuthentication();
		}

		public void setCisFallbackAuthentication(boolean value) {
			((UserImpl.Interceptor) next).setCisFallbackAuthentication(value);
		}
		public boolean getForceNewPasswordOnLogin() {
			return ((UserImpl.Interceptor) next).getForceNewPasswordOnLogin();
		}

		public void setForceNewPasswordOnLogin(boolean value) {
			((UserImpl.Interceptor) next).setForceNewPasswordOnLogin(value);
		}
		public long getCreated() {
			return ((UserImpl.Interceptor) next).getCreated();
		}

		public void setCreated(long value) {
			((UserImpl.Interceptor) next).setCreated(value);
		}
		public long getLastLogin() {
			return ((UserImpl.Interceptor) next).getLastLogin();
		}

		public void setLastLogin(long value) {
			((UserImpl.Interceptor) next).setLastLogin(value);
		}
		public long getLastPasswordChange() {
			return ((UserImpl.Interceptor) next).getLastPasswordChange();
		}

		public void setLastPasswordChange(long value) {
			((UserImpl.Interceptor) next).setLastPasswordChange(value);
		}
		public int getIllegalLogins() {
			return ((UserImpl.Interceptor) next).getIllegalLogins();
		}

		public void setIllegalLogins(int value) {
			((UserImpl.Interceptor) next).setIllegalLogins(value);
		}
		public int getPasswordValidDay() {
			return ((UserImpl.Interceptor) next).getPasswordValidDay();
		}

		public void setPasswordValidDay(int value) {
			((UserImpl.Interceptor) next).setPasswordValidDay(value);
		}
		public int getPasswordValidStatus() {
			return ((UserImpl.Interceptor) next).getPasswordValidStatus();
		}

		public void setPasswordValidStatus(int value) {
			((UserImpl.Interceptor) next).setPasswordValidStatus(value);
		}
		public int getSessionTimeOut() {
			return ((UserImpl.Interceptor) next).getSessionTimeOut();
		}

		public void setSessionTimeOut(int value) {
			((UserImpl.Interceptor) next).setSessionTimeOut(value);
		}
		public int getSessionLockTimeOut() {
			return ((UserImpl.Interceptor) next).getSessionLockTimeOut();
		}

		public void setSessionLockTimeOut(int value) {
			((UserImpl.Interceptor) next).setSessionLockTimeOut(value);
		}
		public int getSessionMultiplicity() {
			return ((UserImpl.Interceptor) next).getSessionMultiplicity();
		}

		public void setSessionMultiplicity(int value) {
			((UserImpl.Interceptor) next).setSessionMultiplicity(value);
		}
		public int getStatus() {
			return ((UserImpl.Interceptor) next).getStatus();
		}

		public void setStatus(int value) {
			((UserImpl.Interceptor) next).setStatus(value);
		}
		public int getCookieStatusFlag() {
			return ((UserImpl.Interceptor) next).getCookieStatusFlag();
		}

		public void setCookieStatusFlag(int value) {
			((UserImpl.Interceptor) next).setCookieStatusFlag(value);
		}
		public long getAccountValidFrom() {
			return ((UserImpl.Interceptor) next).getAccountValidFrom();
		}

		public void setAccountValidFrom(long value) {
			((UserImpl.Interceptor) next).setAccountValidFrom(value);
		}
		public long getAccountValidTo() {
			return ((UserImpl.Interceptor) next).getAccountValidTo();
		}

		public void setAccountValidTo(long value) {
			((UserImpl.Interceptor) next).setAccountValidTo(value);
		}
		public boolean getAnonymous() {
			return ((UserImpl.Interceptor) next).getAnonymous();
		}

		public void setAnonymous(boolean value) {
			((UserImpl.Interceptor) next).setAnonymous(value);
		}
		public boolean getCreateToLdap() {
			return ((UserImpl.Interceptor) next).getCreateToLdap();
		}

		public void setCreateToLdap(boolean value) {
			((UserImpl.Interceptor) next).setCreateToLdap(value);
		}
		public boolean getUpdateInLdap() {
			return ((UserImpl.Interceptor) next).getUpdateInLdap();
		}

		public void setUpdateInLdap(boolean value) {
			((UserImpl.Interceptor) next).setUpdateInLdap(value);
		}
		public boolean getDeleteAfterLdapSynch() {
			return ((UserImpl.Interceptor) next).getDeleteAfterLdapSynch();
		}

		public void setDeleteAfterLdapSynch(boolean value) {
			((UserImpl.Interceptor) next).setDeleteAfterLdapSynch(value);
		}
		/**
		 * Forwards the interceptor form unchanged; conversion to and from the root object happens
		 * at the ends of the chain.
		 */
		public RolesImpl.Interceptor getRoles() {
			return ((UserImpl.Interceptor) next).getRoles();
		}

		public void setRoles(RolesImpl.Interceptor value) {
			((UserImpl.Interceptor) next).setRoles(value);
		}
		public AttributesImpl.Interceptor getAttributes() {
			return ((UserImpl.Interceptor) next).getAttributes();
		}

		public void setAttributes(AttributesImpl.Interceptor value) {
			((UserImpl.Interceptor) next).setAttributes(value);
		}
		/**
		 * Returns whatever list the lower layer gives for groups.
		 */
		public List getGroups() {
			return ((UserImpl.Interceptor) next).getGroups();
		}

		public void setGroups(List value) {
			((UserImpl.Interceptor) next).setGroups(value);
		}
		public boolean getChangedAttributes() {
			return ((UserImpl.Interceptor) next).getChangedAttributes();
		}

		public void setChangedAttributes(boolean value) {
			((UserImpl.Interceptor) next).setChangedAttributes(value);
		}
		public boolean getCookiesRead() {
			return ((UserImpl.Interceptor) next).getCookiesRead();
		}

		public void setCookiesRead(boolean value) {
			((UserImpl.Interceptor) next).setCookiesRead(value);
		}
		public long getLastChange() {
			return ((UserImpl.Interceptor) next).getLastChange();
		}

		public void setLastChange(long value) {
			((UserImpl.Interceptor) next).setLastChange(value);
		}
		public int getMultiplicityType() {
			return ((UserImpl.Interceptor) next).getMultiplicityType();
		}

		public void setMultiplicityType(int value) {
			((UserImpl.Interceptor) next).setMultiplicityType(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * Binds this layer to the UserImpl whose fields it reads and writes.
		 */
		protected Base(UserImpl root) {
			super(root);
		}

		/**
		 * Reads the field of the root object straight away; nothing lies below this layer.
		 */
		public String getLogin() {
			return ((UserImpl) root).login;
		}

		/**
		 * The field is written first and then markChanged is called with 6, the position of
		 * "login" in DAO_MEMBER_NAMES.
		 */
		public void setLogin(String value) {
			UserImpl self = (UserImpl) root;
			self.login = value;
			self.markChanged(6);
		}

		public String getName() {
			return ((UserImpl) root).name;
		}

		/**
		 * Same write-then-mark pattern; each setter in Base uses its own index, here 7 for "name".
		 */
		public void setName(String value) {
			UserImpl self = (UserImpl) root;
			self.name = value;
			self.markChanged(7);
		}

		public String getFirstName() {
			return ((UserImpl) root).firstName;
		}

		public void setFirstName(String value) {
			UserImpl self = (UserImpl) root;
			self.firstName = value;
			self.markChanged(8);
		}

		public String getLastName() {
			return ((UserImpl) root).lastName;
		}

		public void setLastName(String value) {
			UserImpl self = (UserImpl) root;
			self.lastName = value;
			self.markChanged(9);
		}

		public String getEmail() {
			return ((UserImpl) root).email;
		}

		public void setEmail(String value) {
			UserImpl self = (UserImpl) root;
			self.email = value;
			self.markChanged(10);
		}

		public String getLocaleString() {
			return ((UserImpl) root).localeString;
		}

		public void setLocaleString(String value) {
			UserImpl self = (UserImpl) root;
			self.localeString = value;
			self.markChanged(11);
		}

		public String getGuiLocaleString() {
			return ((UserImpl) root).guiLocaleString;
		}

		public void setGuiLocaleString(String value) {
			UserImpl self = (UserImpl) root;
			self.guiLocaleString = value;
			self.markChanged(12);
		}

		public String getPasswordDigest() {
			return ((UserImpl) root).passwordDigest;
		}

		/**
		 * Stores the digest string as given and marks index 13; the digest itself is made
		 * elsewhere.
		 */
		public void setPasswordDigest(String value) {
			UserImpl self = (UserImpl) root;
			self.passwordDigest = value;
			self.markChanged(13);
		}

		public String getPasswordSalt() {
			return ((UserImpl) root).passwordSalt;
		}

		public void setPasswordSalt(String value) {
			UserImpl self = (UserImpl) root;
			self.passwordSalt = value;
			self.markChanged(14);
		}

		public String getPasswordSaltDigest() {
			return ((UserImpl) root).passwordSaltDigest;
		}

		/**
		 * Marks index 15, the "passwordSaltDigest" slot.
		 */
		public void setPasswordSaltDigest(String value) {
			UserImpl self = (UserImpl) root;
			self.passwordSaltDigest = value;
			self.markChanged(15);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getOldPasswordDigests() {
			// Makes a new TrackedList over the field list on each call, with a tracking callback
			// on this layer and member index 16.
			return new TrackedList(((UserImpl) root).oldPasswordDigests, new InterceptorTrackingCallback(this), 16);
		}

		@SuppressWarnings("unchecked")
		public void setOldPasswordDigests(List value) {
			// Unwraps a TrackedList before storing it, so the field keeps the plain list;
			// otherwise the next get would wrap one view inside another.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((UserImpl) root).oldPasswordDigests = value == null ? new ArrayList<String>() : value;
			((UserImpl) root).markChanged(16);
		}
		/**
		 * Same view construction as the old digests, with member index 17.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getAdditionalDigests() {
			return new TrackedList(((UserImpl) root).additionalDigests, new InterceptorTrackingCallback(this), 17);
		}

		@SuppressWarnings("unchecked")
		public void setAdditionalDigests(List value) {
			// Unwrap and null handling match setOldPasswordDigests: a view is reduced to its
			// wrapped list, and null becomes a new empty ArrayList.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((UserImpl) root).additionalDigests = value == null ? new ArrayList<PWDigest>() : value;
			((UserImpl) root).markChanged(17);
		}
		public String getDirectoryServiceLink() {
			return ((UserImpl) root).directoryServiceLink;
		}

		public void setDirectoryServiceLink(String value) {
			UserImpl self = (UserImpl) root;
			self.directoryServiceLink = value;
			self.markChanged(18);
		}

		public String getAuthenticationSystem() {
			return ((UserImpl) root).authenticationSystem;
		}

		/**
		 * Marks index 19, the "authenticationSystem" slot.
		 */
		public void setAuthenticationSystem(String value) {
			UserImpl self = (UserImpl) root;
			self.authenticationSystem = value;
			self.markChanged(19);
		}

		public int getAuthenticationStatus() {
			return ((UserImpl) root).authenticationStatus;
		}

		public void setAuthenticationStatus(int value) {
			UserImpl self = (UserImpl) root;
			self.authenticationStatus = value;
			self.markChanged(20);
		}

		public int getAuthenticationMethod() {
			return ((UserImpl) root).authenticationMethod;
		}

		public void setAuthenticationMethod(int value) {
			UserImpl self = (UserImpl) root;
			self.authenticationMethod = value;
			self.markChanged(21);
		}

		public boolean getCisFallbackAuthentication() {
			return ((UserImpl) root).cisFallbackAuthentication;
		}

		/**
		 * Boolean properties use the same write-then-mark pattern; index 22 is
		 * "cisFallbackAuthentication".
		 */
		public void setCisFallbackAuthentication(boolean value) {
			UserImpl self = (UserImpl) root;
			self.cisFallbackAuthentication = value;
			self.markChanged(22);
		}

		public boolean getForceNewPasswordOnLogin() {
			return ((UserImpl) root).forceNewPasswordOnLogin;
		}

		public void setForceNewPasswordOnLogin(boolean value) {
			UserImpl self = (UserImpl) root;
			self.forceNewPasswordOnLogin = value;
			self.markChanged(23);
		}

		public long getCreated() {
			return ((UserImpl) root).created;
		}

		/**
		 * Index 24 is "created"; the long is stored unchanged.
		 */
		public void setCreated(long value) {
			UserImpl self = (UserImpl) root;
			self.created = value;
			self.markChanged(24);
		}

		public long getLastLogin() {
			return ((UserImpl) root).lastLogin;
		}

		public void setLastLogin(long value) {
			UserImpl self = (UserImpl) root;
			self.lastLogin = value;
			self.markChanged(25);
		}

		public long getLastPasswordChange() {
			return ((UserImpl) root).lastPasswordChange;
		}

		public void setLastPasswordChange(long value) {
			UserImpl self = (UserImpl) root;
			self.lastPasswordChange = value;
			self.markChanged(26);
		}

		public int getIllegalLogins() {
			return ((UserImpl) root).illegalLogins;
		}

		/**
		 * Index 27; resetIllegalLogins in the outer class ends here with value 0.
		 */
		public void setIllegalLogins(int value) {
			UserImpl self = (UserImpl) root;
			self.illegalLogins = value;
			self.markChanged(27);
		}

		public int getPasswordValidDay() {
			return ((UserImpl) root).passwordValidDay;
		}

		public void setPasswordValidDay(int value) {
			UserImpl self = (UserImpl) root;
			self.passwordValidDay = value;
			self.markChanged(28);
		}

		public int getPasswordValidStatus() {
			return ((UserImpl) root).passwordValidStatus;
		}

		public void setPasswordValidStatus(int value) {
			UserImpl self = (UserImpl) root;
			self.passwordValidStatus = value;
			self.markChanged(29);
		}

		public int getSessionTimeOut() {
			return ((UserImpl) root).sessionTimeOut;
		}

		/**
		 * Index 30 is "sessionTimeOut"; both spellings of the timeout accessors arrive here.
		 */
		public void setSessionTimeOut(int value) {
			UserImpl self = (UserImpl) root;
			self.sessionTimeOut = value;
			self.markChanged(30);
		}

		public int getSessionLockTimeOut() {
			return ((UserImpl) root).sessionLockTimeOut;
		}

		public void setSessionLockTimeOut(int value) {
			UserImpl self = (UserImpl) root;
			self.sessionLockTimeOut = value;
			self.markChanged(31);
		}

		public int getSessionMultiplicity() {
			return ((UserImpl) root).sessionMultiplicity;
		}

		public void setSessionMultiplicity(int value) {
			UserImpl self = (UserImpl) root;
			self.sessionMultiplicity = value;
			self.markChanged(32);
		}

		public int getStatus() {
			return ((UserImpl) root).status;
		}

		public void setStatus(int value) {
			UserImpl self = (UserImpl) root;
			self.status = value;
			self.markChanged(33);
		}

		public int getCookieStatusFlag() {
			return ((UserImpl) root).cookieStatusFlag;
		}

		/**
		 * Stores the mask as given and marks index 34.
		 */
		public void setCookieStatusFlag(int value) {
			UserImpl self = (UserImpl) root;
			self.cookieStatusFlag = value;
			self.markChanged(34);
		}

		public long getAccountValidFrom() {
			return ((UserImpl) root).accountValidFrom;
		}

		public void setAccountValidFrom(long value) {
			UserImpl self = (UserImpl) root;
			self.accountValidFrom = value;
			self.markChanged(35);
		}

		public long getAccountValidTo() {
			return ((UserImpl) root).accountValidTo;
		}

		/**
		 * Index 36; this setter does not compare the value with accountValidFrom.
		 */
		public void setAccountValidTo(long value) {
			UserImpl self = (UserImpl) root;
			self.accountValidTo = value;
			self.markChanged(36);
		}

		public boolean getAnonymous() {
			return ((UserImpl) root).anonymous;
		}

		public void setAnonymous(boolean value) {
			UserImpl self = (UserImpl) root;
			self.anonymous = value;
			self.markChanged(37);
		}

		public boolean getCreateToLdap() {
			return ((UserImpl) root).createToLdap;
		}

		/**
		 * The three directory flags use indexes 38, 39 and 40, each marked alone.
		 */
		public void setCreateToLdap(boolean value) {
			UserImpl self = (UserImpl) root;
			self.createToLdap = value;
			self.markChanged(38);
		}

		public boolean getUpdateInLdap() {
			return ((UserImpl) root).updateInLdap;
		}

		public void setUpdateInLdap(boolean value) {
			UserImpl self = (UserImpl) root;
			self.updateInLdap = value;
			self.markChanged(39);
		}

		public boolean getDeleteAfterLdapSynch() {
			return ((UserImpl) root).deleteAfterLdapSynch;
		}

		public void setDeleteAfterLdapSynch(boolean value) {
			UserImpl self = (UserImpl) root;
			self.deleteAfterLdapSynch = value;
			self.markChanged(40);
		}

		public RolesImpl.Interceptor getRoles() {
			// A null field gives null; otherwise the stored root Roles is handed up as its
			// interceptor, the form the chain uses.
			Roles value = ((UserImpl) root).roles;
			return value == null ? null : (RolesImpl.Interceptor) value.getInterceptor();
		}

		public void setRoles(RolesImpl.Interceptor value) {
			UserImpl self = (UserImpl) root;
			// DAOBase.getRoot turns the incoming interceptor back into the root Roles before it is
			// stored, so the field never holds an interceptor.
			Roles newValue = (Roles) DAOBase.getRoot(value);
			self.roles = newValue;
			self.markChanged(41);
		}

		/**
		 * Same conversion as getRoles, for the Attributes container.
		 */
		public AttributesImpl.Interceptor getAttributes() {
			Attributes value = ((UserImpl) root).attributes;
			return value == null ? null : (AttributesImpl.Interceptor) value.getInterceptor();
		}

		public void setAttributes(AttributesImpl.Interceptor value) {
			UserImpl self = (UserImpl) root;
			// Stores the root Attributes and marks index 42.
			Attributes newValue = (Attributes) DAOBase.getRoot(value);
			self.attributes = newValue;
			self.markChanged(42);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getGroups() {
			// Groups view with member index 43, made anew on each call like the digest lists.
			return new TrackedList(((UserImpl) root).groups, new InterceptorTrackingCallback(this), 43);
		}

		@SuppressWarnings("unchecked")
		public void setGroups(List value) {
			// Reduces a view to its wrapped list, and null becomes a new empty ArrayList, so the
			// groups field keeps a plain non-null list.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((UserImpl) root).groups = value == null ? new ArrayList<UserGroup>() : value;
			((UserImpl) root).markChanged(43);
		}
		public boolean getChangedAttributes() {
			return ((UserImpl) root).changedAttributes;
		}

		/**
		 * Marks index 44; this setter stores the flag only and looks at no attributes.
		 */
		public void setChangedAttributes(boolean value) {
			UserImpl self = (UserImpl) root;
			self.changedAttributes = value;
			self.markChanged(44);
		}

		public boolean getCookiesRead() {
			return ((UserImpl) root).cookiesRead;
		}

		public void setCookiesRead(boolean value) {
			UserImpl self = (UserImpl) root;
			self.cookiesRead = value;
			self.markChanged(45);
		}

		public long getLastChange() {
			return ((UserImpl) root).lastChange;
		}

		/**
		 * Index 46 is "lastChange".
		 */
		public void setLastChange(long value) {
			UserImpl self = (UserImpl) root;
			self.lastChange = value;
			self.markChanged(46);
		}

		public int getMultiplicityType() {
			return ((UserImpl) root).multiplicityType;
		}

		/**
		 * Index 47, the last slot of DAO_MEMBER_NAMES, which holds 48 entries.
		 */
		public void setMultiplicityType(int value) {
			UserImpl self = (UserImpl) root;
			self.multiplicityType = value;
			self.markChanged(47);
		}
	}
}
