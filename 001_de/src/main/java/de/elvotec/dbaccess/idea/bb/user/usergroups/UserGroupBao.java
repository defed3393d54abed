/*
 * Creates user groups with fresh guids and keeps the dotted path of each group in line with the
 * tree. Every re-parenting goes through setParent, which rewrites the path of the group and,
 * recursively, of all groups below it. The attribute helpers create the group's attribute set on
 * first write and link it back to the group. On reads they return null or false when no set
 * exists. removeCoaAttribute needs the extension set beforehand.
 */
package de.elvotec.dbaccess.idea.bb.user.usergroups;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link UserGroup}: the group hierarchy (the path of a group is the names from
 * the top joined with '.') and the attribute set of a group.
 */
public class UserGroupBao extends BAOBase
{
	/** Separator of the group names in a group path. */
	public static final char PATH_SEPARATOR = '.';

	/**
	 * Used only by removeCoaAttribute; it must be set through setExtension before that call.
	 */
	private UserGroupExtension extension;

	public void setExtension(UserGroupExtension extension)
	{
		this.extension = extension;
	}

	public UserGroupExtension getExtension()
	{
		return extension;
	}

	public UserGroup newUserGroup()
	{
		UserGroup result = new UserGroupImpl();
		BAO.PamObject().setNewGuid(result);
		return result;
	}

	public UserGroup newUserGroup(String name, String description)
	{
		UserGroup result = newUserGroup();
		result.setName(name);
		// A new group has no parent, so its path is just its name.
		result.setPath(name);
		result.setDescription(description);
		return result;
	}

	public void setNewGuid(UserGroup dao)
	{
		BAO.PamObject().setNewGuid((PamObject) dao);
	}

	/**
	 * Puts the group below parent (at the top for null) and updates its path and those of its
	 * sub groups.
	 */
	public void setParent(UserGroup dao, UserGroup parent)
	{
		// The parent must be assigned first, because updatePath reads it to build the new path.
		dao.setParent(parent);
		updatePath(dao);
	}

	public void addChildGroup(UserGroup dao, UserGroup child)
	{
		setParent(child, dao);
	}

	public void removeChildGroup(UserGroup dao, UserGroup child)
	{
		// Only a group whose parent is dao is detached; any other child leaves the tree unchanged.
		if (child != null && child.getParent() == dao)
		{
			setParent(child, null);
		}
	}

	public void removeFromParent(UserGroup dao)
	{
		setParent(dao, null);
	}

	public Iterator<UserGroup> childGroupIterator(UserGroup dao)
	{
		// Iterates over a copy, so a caller may re-parent groups during the loop without changing
		// the list being walked.
		List<UserGroup> result = new ArrayList<UserGroup>();
		Iterator<UserGroup> iter = dao.childGroupsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	private void updatePath(UserGroup dao)
	{
		UserGroup parent = dao.getParent();
		// A null name counts as empty: under parent "a.b" the path becomes "a.b.", and at the top
		// it becomes empty.
		String name = dao.getName() == null ? "" : dao.getName();
		// Example: parent path "a.b" and name "c" give "a.b.c"; no parent, or a parent with a null
		// or empty path, gives just "c".
		dao.setPath(parent == null || parent.getPath() == null || parent.getPath().length() == 0 ? name
				: parent.getPath() + PATH_SEPARATOR + name);
		Iterator<UserGroup> iter = childGroupIterator(dao);
		while (iter.hasNext())
		{
			updatePath(iter.next());
		}
	}

	public boolean isVirtualGroup(UserGroup dao)
	{
		return dao.getVirtualGroup();
	}

	public Constraints forceConstraints(UserGroup dao)
	{
		Constraints result = dao.getConstraints();
		if (result == null)
		{
			result = BAO.Constraints().newConstraints();
			dao.setConstraints(result);
		}
		return result;
	}

	// ------------------------------------------------------------------ attributes

	public void setAttributes(UserGroup dao, Attributes attributes)
	{
		dao.setAttributes(attributes);
		if (attributes != null)
		{
			BAO.Attributes().setParent(attributes, dao);
		}
	}

	private Attributes forceAttributes(UserGroup dao)
	{
		Attributes result = dao.getAttributes();
		if (result == null)
		{
			result = BAO.Attributes().newAttributes();
			setAttributes(dao, result);
		}
		return result;
	}

	/**
	 * Sets attr as top level attribute of the group.
	 */
	public void setAttribute(UserGroup dao, Attribute attr)
	{
		BAO.Attributes().setProfile(forceAttributes(dao), attr);
	}

	public String getAttrValue(UserGroup dao, String path)
	{
		// Reads never create an attribute set; they give null when the group has none.
		return dao.getAttributes() == null ? null : BAO.Attributes().getAttrValue(dao.getAttributes(), path);
	}

	public Attribute setAttrValue(UserGroup dao, String path, String value)
	{
		return BAO.Attributes().setAttrValue(forceAttributes(dao), path, value);
	}

	public boolean removeCoaAttribute(UserGroup dao, String path)
	{
		return dao.getAttributes() != null && extension.removeCoaAttribute(dao.getAttributes(), path);
	}

	public Attribute getAttributeByNameNoEx(UserGroup dao, String path)
	{
		return dao.getAttributes() == null ? null : BAO.Attributes().getNamedAttribute(dao.getAttributes(), path);
	}
}
