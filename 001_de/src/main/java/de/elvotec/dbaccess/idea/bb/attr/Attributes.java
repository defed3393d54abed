/*
 * Declares the attribute set of a user or user group: top level attributes held in a map keyed by
 * name, with map-style access, a description, the owning user or group, and a flattened owner view
 * built from all attributes.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import java.util.Iterator;
import java.util.Map;

/**
 * Attribute set of a user or user group: the top level attributes by name.
 */
public interface Attributes extends PamObject
{
	String getDescription();

	void setDescription(String value);

	Attribute attributesGet(String key);

	Attribute attributesPut(String key, Attribute value);

	Attribute attributesRemove(String key);

	boolean attributesContainsKey(String key);

	int attributesSize();

	boolean attributesIsEmpty();

	void attributesClear();

	Iterator<Attribute> attributesIterator();

	Iterator<String> attributesKeyIterator();

	Iterator<Map.Entry<String, Attribute>> attributesEntryIterator();

	/**
	 * AttributesBao.setParent sets either the user or the user group and clears the other one.
	 */
	User getParentUser();

	void setParentUser(User value);

	UserGroup getParentUserGroup();

	void setParentUserGroup(UserGroup value);

	void attributesAdd(Attribute value);

	FAttrOwner getAttributes();
}
