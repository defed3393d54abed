package de.elvotec.dbaccess.idea.bb.user;

import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeBao;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.AttributesBao;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.apiutil.common.util.CoaAttributesTool;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.nds.NdsProcessingContextImpl;
import de.elvotec.idea.nds.NdsUserImpl;
import de.elvotec.idea.util.DigestHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Business logic of {@link User}: password digests, roles, group membership, the attribute set
 * and the status values.
 */
public class UserBao extends BAOBase
{
	/** Profile of the attribute set that holds the attributes reserved by the system. */
	public static final String RESERVED_PROFILE = "rde-reserved";

	/** Number of former password digests that are kept to refuse re-use. */
	private static final int OLD_DIGESTS_KEPT = 5;

	/**
	 * The array index is the status code: 0 active, 1 locked, 2 deleted, 3 inactive. Keep this
	 * order.
	 */
	private static final String[] STATUS_DESCRIPTIONS = {"active", "locked", "deleted", "inactive"};
	/**
	 * The array index is the authentication status code, 0 to 4, as listed for getAuthStatus.
	 */
	private static final String[] AUTH_STATUS_DESCRIPTIONS = {"not authenticated", "authenticated",
			"authentication failed", "authenticated by directory service", "authenticated by single sign-on"};

	/**
	 * Must be set before the password, coa-attribute, directory service and event methods are
	 * used. addToGroup also works without it.
	 */
	private UserExtension extension;

	public void setExtension(UserExtension extension)
	{
		this.extension = extension;
	}

	public UserExtension getExtension()
	{
		return extension;
	}

	// ------------------------------------------------------------------ creation

	public User newUser()
	{
		User result = new UserImpl();
		BAO.PamObject().setNewGuid(result);
		result.setCreated(System.currentTimeMillis());
		// A new user starts with an empty role set and an attribute set whose parent is the user.
		result.setRoles(BAO.Roles().newRoles());
		Attributes attributes = BAO.Attributes().newAttributes();
		result.setAttributes(attributes);
		BAO.Attributes().setParent(attributes, result);
		return result;
	}

	public User newUser(String login)
	{
		User result = newUser();
		setLogin(result, login);
		return result;
	}

	// ------------------------------------------------------------------ plain settings

	public void setLogin(User dao, String login)
	{
		dao.setLogin(login);
	}

	public void setName(User dao, String value)
	{
		dao.setName(value);
	}

	public void setFirstName(User dao, String value)
	{
		dao.setFirstName(value);
	}

	public void setLastName(User dao, String value)
	{
		dao.setLastName(value);
	}

	public void setEmail(User dao, String value)
	{
		dao.setEmail(value);
	}

	public void setStatus(User dao, int value)
	{
		dao.setStatus(value);
	}

	public void setAuthenticationSystem(User dao, String value)
	{
		dao.setAuthenticationSystem(value);
	}

	public void setDirectoryServiceLink(User dao, String value)
	{
		dao.setDirectoryServiceLink(value);
	}

	/**
	 * @return the connector alias of the directory service link ("alias" or "alias:dn" gives
	 *         "alias"), empty when the user is not linked
	 */
	public String getDirectoryServiceLinkConnector(User dao)
	{
		String link = dao.getDirectoryServiceLink();
		if (link == null)
		{
			return "";
		}
		int pos = link.indexOf(':');
		// Only the first colon splits, so a DN containing colons stays out of the alias. A link
		// without a colon is the alias itself.
		return pos < 0 ? link : link.substring(0, pos);
	}

	public void setIllegalLogins(User dao, int value)
	{
		dao.setIllegalLogins(value);
	}

	public void incrIllegalLoginCounter(User dao)
	{
		dao.setIllegalLogins(dao.getIllegalLogins() + 1);
	}

	public void resetIllegalLogins(User dao)
	{
		dao.setIllegalLogins(0);
	}

	public void setSessionTimeOut(User dao, int value)
	{
		dao.setSessionTimeOut(value);
	}

	public void setSessionTimeout(User dao, int value)
	{
		dao.setSessionTimeOut(value);
	}

	public void setSessionLockTimeOut(User dao, int value)
	{
		dao.setSessionLockTimeOut(value);
	}

	public void setPasswordValidStatus(User dao, int value)
	{
		dao.setPasswordValidStatus(value);
	}

	public void setPasswordValidDay(User dao, int value)
	{
		dao.setPasswordValidDay(value);
	}

	public void setCookieStatusFlag(User dao, int value)
	{
		dao.setCookieStatusFlag(value);
	}

	public int getCookieStatusFlags(User dao)
	{
		return dao.getCookieStatusFlag();
	}

	public void setCisFallbackAuthentication(User dao, boolean value)
	{
		dao.setCisFallbackAuthentication(value);
	}

	public void setCreateToLdap(User dao, boolean value)
	{
		dao.setCreateToLdap(value);
	}

	public void setUpdateInLdap(User dao, boolean value)
	{
		dao.setUpdateInLdap(value);
	}

	public void setDeleteAfterLdapSynch(User dao, boolean value)
	{
		dao.setDeleteAfterLdapSynch(value);
	}

	public void setAccountValidFrom(User dao, long value)
	{
		dao.setAccountValidFrom(value);
	}

	public void setAccountValidTo(User dao, long value)
	{
		dao.setAccountValidTo(value);
	}

	public void setAnonymous(User dao, boolean value)
	{
		dao.setAnonymous(value);
	}

	public boolean isAnonymous(User dao)
	{
		return dao.getAnonymous();
	}

	/**
	 * Read-only, admin-only delete, synchronisation status and last persistent change are kept as
	 * reserved attributes of the user.
	 */
	public void setReadOnly(User dao, boolean value)
	{
		// Stored as the strings "true" or "false". The profile and the attribute are marked
		// reserved on every write.
		setReservedValue(dao, "readonly", Boolean.toString(value));
	}

	public void setOnlyAdminDelete(User dao, boolean value)
	{
		setReservedValue(dao, "onlyadmindelete", Boolean.toString(value));
	}

	public void setSynchroStatus(User dao, boolean value)
	{
		setReservedValue(dao, "synchrostatus", Boolean.toString(value));
	}

	public void setLastPersistentChange(User dao, long value)
	{
		// Stored as decimal milliseconds.
		setReservedValue(dao, "lastpersistentchange", Long.toString(value));
	}

	private void setReservedValue(User dao, String name, String value)
	{
		Attribute profile = BAO.Attributes().forceAttributePath(getAttributes(dao), RESERVED_PROFILE, false);
		profile.setCisReserved(true);
		Attribute attr = BAO.Attribute().forceAttributePath(profile, name);
		attr.setCisReserved(true);
		BAO.Attribute().setValuesIgnoreReadonly(attr, new String[] {value});
	}

	// ------------------------------------------------------------------ status

	/**
	 * @return the authentication status (0 not authenticated, 1 authenticated, 2 failed, 3 by
	 *         directory service, 4 by single sign-on)
	 */
	public int getAuthStatus(User dao)
	{
		return dao.getAuthenticationStatus();
	}

	public void setAuthStatus(User dao, int value)
	{
		dao.setAuthenticationStatus(value);
	}

	public boolean isLoggedIn(User dao)
	{
		int status = dao.getAuthenticationStatus();
		// Codes 1, 3 and 4 count as logged in; 0 (not authenticated) and 2 (failed) do not.
		return status == 1 || status == 3 || status == 4;
	}

	public String getAuthenticationStatusDescription(User dao)
	{
		int status = dao.getAuthenticationStatus();
		// A code outside the table is shown as its number, for example 7 gives "7".
		return status >= 0 && status < AUTH_STATUS_DESCRIPTIONS.length ? AUTH_STATUS_DESCRIPTIONS[status]
				: Integer.toString(status);
	}

	public String getStatusDescription(User dao)
	{
		int status = dao.getStatus();
		return status >= 0 && status < STATUS_DESCRIPTIONS.length ? STATUS_DESCRIPTIONS[status] : Integer.toString(status);
	}

	public Date getCreationDate(User dao)
	{
		// A creation time of 0 gives the epoch.
		return new Date(dao.getCreated());
	}

	public Date getLastLoginDate(User dao)
	{
		return new Date(dao.getLastLogin());
	}

	public Date getLastPasswordChangeDate(User dao)
	{
		return new Date(dao.getLastPasswordChange());
	}

	/**
	 * @return the time up to which the current password is valid (last change plus the valid days),
	 *         Long.MAX_VALUE when it does not expire
	 */
	public long getPasswordValidTime(User dao)
	{
		int days = dao.getPasswordValidDay();
		// Zero or negative valid days means the password never expires; Long.MAX_VALUE is later
		// than any real time.
		if (days <= 0)
		{
			return Long.MAX_VALUE;
		}
		// The 24L factor makes the product long; in int arithmetic anything above 24 days would
		// overflow. Example: 90 days gives 7,776,000,000 ms after the last change.
		return dao.getLastPasswordChange() + days * 24L * 60L * 60L * 1000L;
	}

	public long getEndOfValidPassword(User dao)
	{
		return getPasswordValidTime(dao);
	}

	// ------------------------------------------------------------------ locale

	public Locale getLocale(User dao)
	{
		String localeString = dao.getLocaleString();
		return localeString == null || localeString.length() == 0 ? Locale.getDefault() : LocaleUtils.toLocale(localeString);
	}

	/**
	 * @param defaultLocale locale string used when the user has none
	 */
	public Locale getLocale(User dao, String defaultLocale)
	{
		String localeString = dao.getLocaleString();
		if (localeString == null || localeString.length() == 0)
		{
			localeString = defaultLocale;
		}
		// Falls back from the user locale to defaultLocale, then to the JVM default; an empty
		// string counts as missing.
		return localeString == null || localeString.length() == 0 ? Locale.getDefault() : LocaleUtils.toLocale(localeString);
	}

	public String getGuiLanguageTag(User dao)
	{
		return dao.getGuiLocaleString();
	}

	public void setGuiLanguageTag(User dao, String value)
	{
		dao.setGuiLocaleString(value);
	}

	public Locale getGuiLocale(User dao)
	{
		String tag = dao.getGuiLocaleString();
		// An empty GUI tag falls back to the user locale.
		return tag == null || tag.length() == 0 ? getLocale(dao) : LocaleUtils.toLocale(tag);
	}

	// ------------------------------------------------------------------ password

	/**
	 * Sets the digest of the password (built by the extension from password and login) and the
	 * time of the change; the former digest is kept in the list of old digests.
	 */
	public void setPassword(User dao, String password)
	{
		// A null password clears the digest but still records the former one and the change time.
		// For any other password the extension must be set.
		setPasswordDigest(dao, password == null ? null : extension.buidlDigest(password, dao));
	}

	public void setPasswordDigest(User dao, String digest)
	{
		// Must run before the new digest is set, because it reads the current digest; in the other
		// order the new digest would go into the history and the replaced one would be lost.
		updateOldPasswordDigests(dao);
		dao.setPasswordDigest(digest);
		dao.setLastPasswordChange(System.currentTimeMillis());
	}

	/**
	 * Sets a salted digest and its salt.
	 */
	public void setPasswordDigest(User dao, String saltDigest, String salt)
	{
		// Only the plain digest goes into the history; this method leaves it unchanged and sets
		// the salted digest and salt.
		updateOldPasswordDigests(dao);
		dao.setPasswordSaltDigest(saltDigest);
		dao.setPasswordSalt(salt);
		dao.setLastPasswordChange(System.currentTimeMillis());
	}

	/**
	 * Keeps the current digest in the list of former digests (the newest first, at most five).
	 */
	public void updateOldPasswordDigests(User dao)
	{
		String current = dao.getPasswordDigest();
		// A user without a digest, such as a new one, adds nothing to the history.
		if (current == null || current.length() == 0)
		{
			return;
		}
		// A digest already in the history is not added again, so setting the same password
		// repeatedly does not push older entries out.
		if (!dao.oldPasswordDigestsContains(current))
		{
			dao.oldPasswordDigestsAdd(0, current);
		}
		// The newest entry is at index 0, so trimming from the end drops the oldest. Example: a
		// sixth entry removes index 5.
		while (dao.oldPasswordDigestsSize() > OLD_DIGESTS_KEPT)
		{
			dao.oldPasswordDigestsRemove(dao.oldPasswordDigestsSize() - 1);
		}
	}

	/**
	 * @return whether the password is the current or one of the former passwords of the user
	 */
	public boolean oldPasswordDigestsContains(User dao, String password)
	{
		String digest = extension.buidlDigest(password, dao);
		// The current password counts as used as well. The extension must be set and must return a
		// non-null digest here.
		return digest.equals(dao.getPasswordDigest()) || dao.oldPasswordDigestsContains(digest);
	}

	/**
	 * Adds an additional digest (e.g. of a login cookie) valid up to the given time. The digest of
	 * the worn out password (the one the new digest replaces, null for none) is marked worn out and
	 * stays valid until the next change; expired digests and those marked worn out before are
	 * dropped.
	 *
	 * @return the digests that were dropped (to be deleted from the database)
	 */
	public List<PWDigest> addAdditionalDigest(User dao, String digest, long validUntil, String wornoutPassword)
	{
		// Built with the default algorithm from the password and the login, so it only matches
		// additional digests built the same way.
		String wornoutDigest = wornoutPassword == null ? null
				: DigestHandler.newInstance().createDigestString(DigestHandler.Algorithm.DEFAULT, wornoutPassword, dao.getLogin());
		List<PWDigest> removed = new ArrayList<PWDigest>();
		long now = System.currentTimeMillis();
		// The digests are copied first because entries are removed from the user inside the loop.
		Iterator<PWDigest> iter = dao.additionalDigestsIterator();
		List<PWDigest> current = new ArrayList<PWDigest>();
		while (iter.hasNext())
		{
			current.add(iter.next());
		}
		for (PWDigest old : current)
		{
			// A digest marked worn out by an earlier call is dropped on this one, so it stays
			// valid until exactly one more digest is added. Expired entries are dropped before any
			// worn-out match is tried.
			if (old.getValidUntil() < now || old.getWornout())
			{
				dao.additionalDigestsRemove(old);
				removed.add(old);
			}
			else if (old.getDigest() != null && old.getDigest().equals(wornoutDigest))
			{
				old.setWornout(true);
			}
		}
		PWDigest added = new PWDigestImpl();
		added.setDigest(digest);
		added.setValidUntil(validUntil);
		added.setWornout(false);
		// The new digest is added after the sweep, so it is never dropped in the same call.
		dao.additionalDigestsAdd(added);
		// The caller must delete these from the database; they are already gone from the user.
		return removed;
	}

	// ------------------------------------------------------------------ roles

	public void setRoles(User dao, Roles roles)
	{
		dao.setRoles(roles);
	}

	public void setRoles(User dao, String[] roles)
	{
		// Replaces all roles; a null array leaves the user with none.
		removeAllRoles(dao);
		if (roles != null)
		{
			for (String role : roles)
			{
				addRole(dao, role);
			}
		}
	}

	private Roles forceRoles(User dao)
	{
		Roles roles = dao.getRoles();
		if (roles == null)
		{
			roles = BAO.Roles().newRoles();
			dao.setRoles(roles);
		}
		return roles;
	}

	/**
	 * @return the role (added when the user did not have it)
	 */
	public Role addRole(User dao, String roleName)
	{
		// Looked up by name, so a role is never added twice.
		Role role = getRole(dao, roleName);
		if (role == null)
		{
			role = BAO.Role().newRole(roleName);
			BAO.Roles().add(forceRoles(dao), role);
		}
		return role;
	}

	public Role getRole(User dao, String roleName)
	{
		Roles roles = dao.getRoles();
		// No role set or a null name gives null.
		if (roles == null || roleName == null)
		{
			return null;
		}
		Iterator<Role> iter = BAO.Roles().iterator(roles);
		while (iter.hasNext())
		{
			Role role = iter.next();
			if (roleName.equals(role.getName()))
			{
				return role;
			}
		}
		return null;
	}

	public boolean hasRole(User dao, String roleName)
	{
		return getRole(dao, roleName) != null;
	}

	/**
	 * @return whether the user has the known role (stored by its constant name)
	 */
	public boolean hasRole(User dao, RolesConstants.KnownRole role)
	{
		return hasRole(dao, role.name());
	}

	public boolean removeRole(User dao, String roleName)
	{
		Role role = getRole(dao, roleName);
		if (role == null)
		{
			return false;
		}
		// getRoles is non-null here, because getRole found the role in it.
		dao.getRoles().rolesRemove(role);
		return true;
	}

	public void removeAllRoles(User dao)
	{
		// Without a role set there is nothing to remove; no set is created.
		if (dao.getRoles() != null)
		{
			BAO.Roles().removeAll(dao.getRoles());
		}
	}

	public Enumeration<String> getRolesEnumeration(User dao)
	{
		List<String> result = new ArrayList<String>();
		if (dao.getRoles() != null)
		{
			Iterator<Role> iter = BAO.Roles().iterator(dao.getRoles());
			while (iter.hasNext())
			{
				result.add(iter.next().getName());
			}
		}
		return Collections.enumeration(result);
	}

	// ------------------------------------------------------------------ groups

	/**
	 * Adds the user to the group when the group path is valid.
	 */
	public void addToGroup(User dao, CoaUserGroup coaGroup)
	{
		// Only stored user groups are accepted. Null passes this check and is ignored below.
		if (coaGroup != null && !(coaGroup instanceof UserGroup))
		{
			throw new IllegalArgumentException("not a stored user group: " + coaGroup.getPath());
		}
		UserGroup group = (UserGroup) coaGroup;
		// The path is only checked when an extension is set and the group has a path; an invalid
		// path is ignored silently.
		if (group == null || (extension != null && group.getPath() != null && !extension.isGroupPathValid(group.getPath())))
		{
			return;
		}
		addToGroupUnchecked(dao, group);
	}

	public void addToGroupUnchecked(User dao, UserGroup group)
	{
		// Checked by identity or path, so the same group is never added twice.
		if (group != null && !isInGroup(dao, group))
		{
			dao.groupsAdd(group);
		}
	}

	public boolean isInGroup(User dao, CoaUserGroup group)
	{
		if (group == null)
		{
			return false;
		}
		Iterator<UserGroup> iter = dao.groupsIterator();
		while (iter.hasNext())
		{
			UserGroup member = iter.next();
			// A member without a path matches only the same object.
			if (member == group || (member.getPath() != null && member.getPath().equals(group.getPath())))
			{
				return true;
			}
		}
		return false;
	}

	public void removeParentGroup(User dao, CoaUserGroup group)
	{
		// Works on a copy because groupsRemove changes the collection. Every member matching by
		// identity or by path is removed, not only the first.
		Iterator<UserGroup> iter = new ArrayList<UserGroup>(groups(dao)).iterator();
		while (iter.hasNext())
		{
			UserGroup member = iter.next();
			if (member == group || (group != null && member.getPath() != null && member.getPath().equals(group.getPath())))
			{
				dao.groupsRemove(member);
			}
		}
	}

	public void removeFromAllGroups(User dao)
	{
		dao.groupsClear();
	}

	public Iterator<UserGroup> groupIterator(User dao)
	{
		return groups(dao).iterator();
	}

	public Iterator<UserGroup> getGroupsEnumeration(User dao)
	{
		return groups(dao).iterator();
	}

	/**
	 * @return the paths of the groups of the user
	 */
	public List<String> getGroupList(User dao)
	{
		List<String> result = new ArrayList<String>();
		for (UserGroup group : groups(dao))
		{
			result.add(group.getPath());
		}
		return result;
	}

	/**
	 * Makes the groups of dest those of source.
	 */
	public void transferGroups(User source, User dest)
	{
		dest.groupsClear();
		for (UserGroup group : groups(source))
		{
			dest.groupsAdd(group);
		}
	}

	/**
	 * A snapshot, so callers may change the user's groups while iterating the result.
	 */
	private static List<UserGroup> groups(User dao)
	{
		List<UserGroup> result = new ArrayList<UserGroup>();
		Iterator<UserGroup> iter = dao.groupsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}

	// ------------------------------------------------------------------ attributes

	/**
	 * @return the attribute set of the user, created when missing
	 */
	public Attributes getAttributes(User dao)
	{
		Attributes result = dao.getAttributes();
		if (result == null)
		{
			result = BAO.Attributes().newAttributes();
			setAttributes(dao, result);
		}
		return result;
	}

	public void setAttributes(User dao, Attributes attributes)
	{
		dao.setAttributes(attributes);
		if (attributes != null)
		{
			BAO.Attributes().setParent(attributes, dao);
		}
	}

	/**
	 * @param path path in the attribute set; "" gives an attribute tree of all top level attributes
	 */
	public Attribute getAttribute(User dao, String path)
	{
		if (path == null || path.length() == 0)
		{
			// The root is a new attribute named "" that holds the top-level attributes as
			// children. It is not itself part of the user's set.
			Attribute root = BAO.Attribute().newAttribute("");
			Iterator<Attribute> iter = BAO.Attributes().attributeIterator(getAttributes(dao));
			while (iter.hasNext())
			{
				root.childsAdd(iter.next());
			}
			return root;
		}
		return BAO.Attributes().getNamedAttribute(getAttributes(dao), path);
	}

	public Attribute getAttributeByNameNoEx(User dao, String path)
	{
		// Unlike getAttributes, this never creates a missing attribute set.
		return dao.getAttributes() == null ? null : BAO.Attributes().getNamedAttribute(dao.getAttributes(), path);
	}

	/**
	 * Like {@link #getAttributeByNameNoEx(User, String)}, looking in the groups of the user (and
	 * their parents) when the user has no such attribute.
	 */
	public Attribute lookupAttributeByNameNoEx(User dao, String path)
	{
		Attribute result = getAttributeByNameNoEx(dao, path);
		for (UserGroup group : groups(dao))
		{
			// The loop stops at the first hit. The user's own attribute wins, then each group in
			// list order together with its parents, walking up.
			for (UserGroup current = group; result == null && current != null; current = current.getParent())
			{
				if (current.getAttributes() != null)
				{
					result = BAO.Attributes().getNamedAttribute(current.getAttributes(), path);
				}
			}
		}
		return result;
	}

	public String getAttrValue(User dao, String path)
	{
		Attribute attr = getAttributeByNameNoEx(dao, path);
		return attr == null ? null : BAO.Attribute().getValue(attr);
	}

	public Attribute setAttrValue(User dao, String path, String value)
	{
		return BAO.Attributes().setAttrValue(getAttributes(dao), path, value);
	}

	public void setCoaAttribute(User dao, String path, String value)
	{
		extension.setCoaAttribute(getAttributes(dao), path, value);
	}

	public void setCoaAttribute(User dao, String path, String[] values)
	{
		extension.setCoaAttribute(getAttributes(dao), path, values);
	}

	public boolean removeCoaAttribute(User dao, String path)
	{
		return extension.removeCoaAttribute(getAttributes(dao), path);
	}

	public boolean moveCoaAttribute(User dao, String srcPath, String destPath)
	{
		return extension.moveCoaAttribute(getAttributes(dao), srcPath, destPath);
	}

	public boolean copyCoaAttribute(User dao, String srcPath, String destPath)
	{
		return extension.copyCoaAttribute(getAttributes(dao), srcPath, destPath);
	}

	public Enumeration<CoaAttribute> getCoaAttributeEnumeration(User dao, boolean recursive)
	{
		return CoaAttributesTool.getCoaAttributeEnumeration(getAttributes(dao), recursive);
	}

	public CoaAttribute getCoaAttribute(User dao, String path)
	{
		return extension.getCoaAttribute(getAttributes(dao), path);
	}

	public void setCoaAttribute(User dao, CoaAttribute attribute)
	{
		extension.setCoaAttribute(getAttributes(dao), attribute);
	}

	public void setCoaAttribute(User dao, String destPath, CoaAttribute attribute)
	{
		extension.setCoaAttribute(getAttributes(dao), destPath, attribute);
	}

	/**
	 * Writes the fields of the user as automatic attributes into the reserved profile of the
	 * attribute set.
	 */
	public void initializeAutomatizedAttributes(User dao)
	{
		initializeAutomatizedAttributes(dao, dao);
	}

	/**
	 * @param source user whose fields are written
	 * @param dest user whose attribute set receives them
	 */
	public void initializeAutomatizedAttributes(User source, User dest)
	{
		Attribute profile = BAO.Attributes().forceAttributePath(getAttributes(dest), RESERVED_PROFILE, false);
		profile.setCisReserved(true);
		writeField(profile, "login", source.getLogin());
		writeField(profile, "name", source.getName());
		writeField(profile, "firstname", source.getFirstName());
		writeField(profile, "lastname", source.getLastName());
		writeField(profile, "email", source.getEmail());
		writeField(profile, "locale", source.getLocaleString());
		writeField(profile, "status", Integer.toString(source.getStatus()));
		writeField(profile, "lastlogin", Long.toString(source.getLastLogin()));
		writeField(profile, "created", Long.toString(source.getCreated()));
		writeField(profile, "directoryservicelink", source.getDirectoryServiceLink());
		Attribute groups = BAO.Attribute().forceAttributePath(profile, "groups");
		groups.setCisAutomatic(true);
		// Groups are stored as their paths and roles as their names, each as a multi-valued
		// attribute.
		BAO.Attribute().setValuesIgnoreReadonly(groups, getGroupList(source).toArray(new String[0]));
		Attribute roles = BAO.Attribute().forceAttributePath(profile, "roles");
		roles.setCisAutomatic(true);
		List<String> roleNames = Collections.list(getRolesEnumeration(source));
		BAO.Attribute().setValuesIgnoreReadonly(roles, roleNames.toArray(new String[0]));
	}

	private static void writeField(Attribute profile, String name, String value)
	{
		Attribute attr = BAO.Attribute().forceAttributePath(profile, name);
		attr.setCisAutomatic(true);
		// A null field gives no values instead of a null value.
		BAO.Attribute().setValuesIgnoreReadonly(attr, value == null ? new String[0] : new String[] {value});
	}

	/**
	 * Creates in dest the reserved profile with the values of the reserved attributes of source.
	 */
	public void createCisReservedAttributesGroup(User source, User dest)
	{
		Attributes sourceAttributes = getAttributes(source);
		Attribute reserved = BAO.Attributes().getNamedAttribute(sourceAttributes, RESERVED_PROFILE);
		// Without a reserved profile in source, one is built from source's fields. When the
		// profile exists and source is dest, nothing is done.
		if (reserved == null)
		{
			initializeAutomatizedAttributes(source, dest);
		}
		else if (source != dest)
		{
			// A copy, so dest does not share the attribute tree of source.
			BAO.Attributes().setProfile(getAttributes(dest), AttributesBao.copy(reserved));
		}
	}

	/**
	 * Adds to dest the attributes of the groups of source that dest does not have (the first group
	 * that has a path wins).
	 */
	public void consolidateAttributesFromGroup(User source, User dest)
	{
		for (UserGroup group : groups(source))
		{
			for (UserGroup current = group; current != null; current = current.getParent())
			{
				if (current.getAttributes() != null)
				{
					BAO.Attributes().addNewAttributes(getAttributes(dest), current.getAttributes());
				}
			}
		}
	}

	/**
	 * Takes the data of source into dest.
	 *
	 * @param mode 1: all data; 8 (guarded): only names, e-mail, locale and the attribute values,
	 *            leaving password, roles, groups and status unchanged
	 */
	public void assignMembers(User dest, User source, int mode)
	{
		// A null source leaves dest unchanged.
		if (source == null)
		{
			return;
		}
		dest.setName(source.getName());
		dest.setFirstName(source.getFirstName());
		dest.setLastName(source.getLastName());
		dest.setEmail(source.getEmail());
		dest.setLocaleString(source.getLocaleString());
		dest.setGuiLocaleString(source.getGuiLocaleString());
		if (source.getAttributes() != null)
		{
			// The last argument is false only in mode 8.
			BAO.Attributes().synchronize(getAttributes(dest), source.getAttributes(), dest.getDbIdent(), null, mode != 8);
		}
		// Every mode other than 8 copies all data, not only mode 1.
		if (mode == 8)
		{
			return;
		}
		// The digest is only set when it differs, so dest's history and change time stay untouched
		// for an equal digest. Otherwise dest's former digest moves into its history.
		if (source.getPasswordDigest() != null && !source.getPasswordDigest().equals(dest.getPasswordDigest()))
		{
			setPasswordDigest(dest, source.getPasswordDigest());
		}
		// The salted digest is copied directly, without touching the history or the change time.
		if (source.getPasswordSaltDigest() != null)
		{
			dest.setPasswordSaltDigest(source.getPasswordSaltDigest());
			dest.setPasswordSalt(source.getPasswordSalt());
		}
		dest.setStatus(source.getStatus());
		dest.setDirectoryServiceLink(source.getDirectoryServiceLink());
		dest.setAuthenticationSystem(source.getAuthenticationSystem());
		dest.setForceNewPasswordOnLogin(source.getForceNewPasswordOnLogin());
		dest.setSessionTimeOut(source.getSessionTimeOut());
		dest.setSessionLockTimeOut(source.getSessionLockTimeOut());
		dest.setSessionMultiplicity(source.getSessionMultiplicity());
		dest.setPasswordValidDay(source.getPasswordValidDay());
		dest.setAccountValidFrom(source.getAccountValidFrom());
		dest.setAccountValidTo(source.getAccountValidTo());
		// Roles are taken over by name, so dest gets its own Role objects instead of sharing those
		// of source.
		setRoles(dest, Collections.list(getRolesEnumeration(source)).toArray(new String[0]));
		transferGroups(source, dest);
	}

	/**
	 * Writes the user as attribute tree below attr: its fields as children and its attribute set
	 * below "attributes".
	 */
	public void toAttributeTree(User dao, Attribute attr)
	{
		AttributeBao bao = BAO.Attribute();
		bao.setAttrValue(attr, "login", dao.getLogin());
		bao.setAttrValue(attr, "name", dao.getName());
		bao.setAttrValue(attr, "firstname", dao.getFirstName());
		bao.setAttrValue(attr, "lastname", dao.getLastName());
		bao.setAttrValue(attr, "email", dao.getEmail());
		bao.setAttrValue(attr, "locale", dao.getLocaleString());
		bao.setAttrValue(attr, "status", Integer.toString(dao.getStatus()));
		Attribute groups = bao.forceAttributePath(attr, "groups");
		bao.setValuesIgnoreReadonly(groups, getGroupList(dao).toArray(new String[0]));
		Attribute roles = bao.forceAttributePath(attr, "roles");
		bao.setValuesIgnoreReadonly(roles, Collections.list(getRolesEnumeration(dao)).toArray(new String[0]));
		if (dao.getAttributes() != null)
		{
			Attribute attributes = bao.forceAttributePath(attr, "attributes");
			Iterator<Attribute> iter = BAO.Attributes().attributeIterator(dao.getAttributes());
			while (iter.hasNext())
			{
				// Copies, so the tree does not share attributes with the user's set.
				bao.forceAttribute(attributes, null, AttributesBao.copy(iter.next()));
			}
		}
	}

	/**
	 * @return the directory service view of the user, also set into the context
	 */
	public NdsUserImpl toNdsUser(User dao, NdsProcessingContextImpl context)
	{
		String alias = getDirectoryServiceLinkConnector(dao);
		// The extension must return an NdsUserImpl, or this cast fails.
		NdsUserImpl result = (NdsUserImpl) extension.newNdsUser(alias);
		Attribute tree = BAO.Attribute().newAttribute("");
		toAttributeTree(dao, tree);
		result.fromAttributeTree(tree, alias, context);
		// Side effect: the context now refers to this user.
		context.setNdsUser(result);
		return result;
	}

	public EventContext getEventContext(User dao)
	{
		return extension.buildEventContext(dao);
	}
}
