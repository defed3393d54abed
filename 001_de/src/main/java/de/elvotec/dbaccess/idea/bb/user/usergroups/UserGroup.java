/*
 * Declares the persistent user group: its name, stored path and description, a parent with a list
 * of child groups, LDAP alias names, an attribute set, constraints, three flags and a session
 * multiplicity. UserGroupImpl implements it, and UserGroupBao keeps paths and attribute sets
 * consistent through these accessors.
 */
package de.elvotec.dbaccess.idea.bb.user.usergroups;

import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import java.util.Iterator;

/**
 * Persistent user group in the group hierarchy.
 */
public interface UserGroup extends PamObject, CoaUserGroup
{
	String getName();

	void setName(String value);

	/**
	 * The path is stored, not derived on read; UserGroupBao rewrites it, e.g. to "a.b" for group b
	 * under group a.
	 */
	String getPath();

	void setPath(String value);

	String getDescription();

	void setDescription(String value);

	UserGroup getParent();

	/**
	 * In UserGroupImpl this also moves the group between child lists but leaves the path as it
	 * was; UserGroupBao.setParent updates the path as well.
	 */
	void setParent(UserGroup value);

	boolean childGroupsContains(UserGroup value);

	UserGroup childGroupsGet(int index);

	UserGroup childGroupsSet(int index, UserGroup value);

	UserGroup childGroupsRemove(int index);

	void childGroupsAdd(int index, UserGroup value);

	int childGroupsSize();

	boolean childGroupsIsEmpty();

	void childGroupsAdd(UserGroup value);

	void childGroupsClear();

	Iterator<UserGroup> childGroupsIterator();

	boolean childGroupsRemove(UserGroup value);

	boolean ldapAliasContains(String value);

	String ldapAliasGet(int index);

	String ldapAliasSet(int index, String value);

	String ldapAliasRemove(int index);

	void ldapAliasAdd(int index, String value);

	int ldapAliasSize();

	boolean ldapAliasIsEmpty();

	void ldapAliasAdd(String value);

	void ldapAliasClear();

	Iterator<String> ldapAliasIterator();

	boolean ldapAliasRemove(String value);

	Attributes getAttributes();

	void setAttributes(Attributes value);

	Constraints getConstraints();

	void setConstraints(Constraints value);

	boolean getNotUseForPermissions();

	void setNotUseForPermissions(boolean value);

	boolean getPermissionGroup();

	void setPermissionGroup(boolean value);

	boolean getVirtualGroup();

	void setVirtualGroup(boolean value);

	int getSessionMultiplicity();

	void setSessionMultiplicity(int value);
}
