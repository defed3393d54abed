package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.attr.AttributeException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Business logic of {@link Attributes}: the attribute set of a user or user group. The set holds
 * its top level attributes (profiles such as "rde-fields") by name; a path "profile.a.b" selects
 * the profile by its first element and follows the rest inside it.
 */
public class AttributesBao extends BAOBase
{
	public Attributes newAttributes()
	{
		return new AttributesImpl();
	}

	/**
	 * Setting one kind of parent clears the other, so a set has at most one parent through these
	 * methods.
	 */
	public void setParent(Attributes dao, User user)
	{
		dao.setParentUser(user);
		dao.setParentUserGroup(null);
		// The top level attributes are linked again so that each points back to this set.
		linkTopLevel(dao);
	}

	public void setParent(Attributes dao, UserGroup group)
	{
		dao.setParentUserGroup(group);
		dao.setParentUser(null);
		linkTopLevel(dao);
	}

	private static void linkTopLevel(Attributes dao)
	{
		Iterator<Attribute> iter = dao.attributesIterator();
		while (iter.hasNext())
		{
			Attribute attr = iter.next();
			// Other Attribute implementations get no back link to the set.
			if (attr instanceof AttributeImpl)
			{
				((AttributeImpl) attr).setParentAttributes(dao);
			}
		}
	}

	// ------------------------------------------------------------------ lookup

	private static String first(String path)
	{
		// The part before the first separator, or the whole path when there is none.
		int pos = path.indexOf(AttributeBao.PATH_SEPARATOR);
		return pos < 0 ? path : path.substring(0, pos);
	}

	private static String rest(String path)
	{
		int pos = path.indexOf(AttributeBao.PATH_SEPARATOR);
		// The part after the first separator, or "" for a path of one element.
		return pos < 0 ? "" : path.substring(pos + 1);
	}

	/**
	 * @return the attribute at the path, or null
	 */
	public Attribute getNamedAttribute(Attributes dao, String path)
	{
		// A null set or a null or empty path gives null rather than an exception.
		if (dao == null || path == null || path.length() == 0)
		{
			return null;
		}
		Attribute top = dao.attributesGet(first(path));
		if (top == null)
		{
			return null;
		}
		return BAO.Attribute().getAttributeByNameNoEx(top, rest(path));
	}

	public Attribute getAttributeByNameNoEx(Attributes dao, String path)
	{
		return getNamedAttribute(dao, path);
	}

	/**
	 * @throws AttributeException when there is no attribute at the path
	 */
	public Attribute getAttributeByName(Attributes dao, String path)
	{
		Attribute result = getNamedAttribute(dao, path);
		if (result == null)
		{
			throw new AttributeException("", "Attribute not found: " + path, null);
		}
		return result;
	}

	public String getAttrValue(Attributes dao, String path)
	{
		Attribute attr = getNamedAttribute(dao, path);
		return attr == null ? null : BAO.Attribute().getValue(attr);
	}

	// ------------------------------------------------------------------ creation

	/**
	 * @return the attribute at the path, created with all missing elements
	 */
	public Attribute forceAttributePath(Attributes dao, String path)
	{
		return forceAttributePath(dao, path, true);
	}

	/**
	 * @param splitPath false: the whole string is the name of one top level attribute
	 */
	public Attribute forceAttributePath(Attributes dao, String path, boolean splitPath)
	{
		// With splitPath false, a name containing the separator becomes a single top level key.
		// The dao must not be null here, unlike in getNamedAttribute.
		String name = splitPath ? first(path) : path;
		Attribute top = dao.attributesGet(name);
		if (top == null)
		{
			top = BAO.Attribute().newAttribute(name);
			// A new profile goes through setProfile so that its back link to the set is set.
			setProfile(dao, top);
		}
		return splitPath ? BAO.Attribute().forceAttributePath(top, rest(path)) : top;
	}

	/**
	 * @return the attribute at the path (as getNamedAttribute finds it), created when missing; a
	 *         non-empty value is set as its value
	 */
	public Attribute forceUserAttribute(Attributes dao, String name, String value)
	{
		Attribute result = forceAttributePath(dao, name, true);
		// A null or empty value leaves the value the attribute already has.
		if (value != null && value.length() > 0)
		{
			BAO.Attribute().setValue(result, value);
		}
		return result;
	}

	/**
	 * Puts attr below the attribute at parentPath (or as top level attribute when the path is
	 * empty), replacing an attribute of the same name.
	 */
	public Attribute forceAttribute(Attributes dao, String parentPath, Attribute attr)
	{
		if (parentPath == null || parentPath.length() == 0)
		{
			// An empty parent path replaces the profile of the same name.
			setProfile(dao, attr);
			return attr;
		}
		// Any missing elements of the parent path are created first.
		return BAO.Attribute().forceAttribute(forceAttributePath(dao, parentPath), null, attr);
	}

	public Attribute setAttrValue(Attributes dao, String path, String value)
	{
		Attribute attr = forceAttributePath(dao, path);
		BAO.Attribute().setValue(attr, value);
		return attr;
	}

	/**
	 * Sets attr as top level attribute (profile) under its name.
	 */
	public void setProfile(Attributes dao, Attribute attr)
	{
		dao.attributesPut(attr.getName(), attr);
		if (attr instanceof AttributeImpl)
		{
			((AttributeImpl) attr).setParentAttributes(dao);
		}
	}

	public void removeProfile(Attributes dao, String name)
	{
		// When no profile has this name, old is null and nothing is unlinked.
		Attribute old = dao.attributesRemove(name);
		if (old instanceof AttributeImpl)
		{
			((AttributeImpl) old).setParentAttributes(null);
		}
	}

	/**
	 * Removes the attribute at the path (a whole profile for a path of one element).
	 */
	public void remove(Attributes dao, String path)
	{
		if (path == null || path.length() == 0)
		{
			return;
		}
		// A path of one element goes through removeProfile, which also clears the back link.
		if (rest(path).length() == 0)
		{
			removeProfile(dao, path);
			return;
		}
		Attribute attr = getNamedAttribute(dao, path);
		if (attr != null)
		{
			BAO.Attribute().removeFromParent(attr);
		}
	}

	// ------------------------------------------------------------------ iteration and counting

	public Iterator<Attribute> attributeIterator(Attributes dao)
	{
		// The list is a snapshot, so the set may change while the caller iterates, and removing
		// through this iterator leaves the set untouched.
		return new ArrayList<Attribute>(values(dao)).iterator();
	}

	/**
	 * @return the names of the top level attributes
	 */
	public Iterator<String> idIterator(Attributes dao)
	{
		List<String> result = new ArrayList<String>();
		Iterator<String> iter = dao.attributesKeyIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	/**
	 * @param recursive false: the top level attributes, true: all attributes, depth first
	 */
	public Iterator<Attribute> getChildEnumeration(Attributes dao, boolean recursive)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		// Each profile comes before its descendants. Later steps depend on this
		// parent-before-child order.
		for (Attribute top : values(dao))
		{
			result.add(top);
			if (recursive)
			{
				result.addAll(BAO.Attribute().collectChilds(top, null, true));
			}
		}
		return result.iterator();
	}

	public int size(Attributes dao)
	{
		return dao.attributesSize();
	}

	/**
	 * @return the number of all attributes in the set, nested ones included
	 */
	public int getAttributeCount(Attributes dao)
	{
		// Counts nested attributes as well, whereas size counts only the profiles.
		int count = 0;
		Iterator<Attribute> iter = getChildEnumeration(dao, true);
		while (iter.hasNext())
		{
			iter.next();
			count++;
		}
		return count;
	}

	private static List<Attribute> values(Attributes dao)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		if (dao != null)
		{
			Iterator<Attribute> iter = dao.attributesIterator();
			while (iter.hasNext())
			{
				result.add(iter.next());
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ persisting

	/**
	 * Removes the automatic and reserved attributes (computed by the system, not entered).
	 */
	public void removeAllAutomaticReserved(Attributes dao)
	{
		if (dao == null)
		{
			return;
		}
		// values is a copy, so removeProfile can change the map while this loop runs.
		for (Attribute top : values(dao))
		{
			// A flagged profile is removed together with everything below it, and nothing below it
			// is checked.
			if (top.getCisAutomatic() || top.getCisReserved())
			{
				removeProfile(dao, top.getName());
			}
			else
			{
				removeAutomaticReserved(top);
			}
		}
	}

	private static void removeAutomaticReserved(Attribute attr)
	{
		for (Attribute child : BAO.Attribute().collectChilds(attr, null, false))
		{
			// A flagged child is removed with its subtree. Unflagged children are searched further
			// down.
			if (child.getCisAutomatic() || child.getCisReserved())
			{
				BAO.Attribute().removeChild(attr, child);
			}
			else
			{
				removeAutomaticReserved(child);
			}
		}
	}

	/**
	 * Removes what is not to be stored: automatic and reserved attributes and the values of
	 * attributes marked dontPersistValues.
	 */
	public void removeAllForPersisting(Attributes dao)
	{
		// Flagged attributes are removed first, so cleanup runs only on what remains.
		removeAllAutomaticReserved(dao);
		for (Attribute top : values(dao))
		{
			BAO.Attribute().cleanup(top);
		}
	}

	/**
	 * Like {@link #removeAllForPersisting(Attributes)}, and in addition removes the attributes
	 * mapped from a directory service (removeMapped true) or all others (removeMapped false).
	 *
	 * @param mappedPaths the paths of the mapped attributes
	 */
	public void removeAllForPersisting(Attributes dao, Map<String, List<AttributeDeclarationEntry>> mappedPaths,
			boolean removeMapped)
	{
		removeAllForPersisting(dao);
		// collectAll is a snapshot taken before any removal. Only leaves are removed, and parents
		// are checked before their children. A parent that loses all its children during this loop
		// is therefore kept.
		for (Attribute attr : collectAll(dao))
		{
			String path = attr.getPath();
			// mappedPaths must not be null. removeMapped true drops mapped leaves, and false drops
			// the leaves that are not mapped.
			boolean mapped = mappedPaths.containsKey(path);
			if (mapped == removeMapped && attr.childsIsEmpty())
			{
				remove(dao, path);
			}
		}
	}

	private List<Attribute> collectAll(Attributes dao)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		Iterator<Attribute> iter = getChildEnumeration(dao, true);
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}

	/**
	 * @return a copy of the set without what is not to be stored
	 */
	public Attributes cloneForPersisting(Attributes dao)
	{
		// Only the description and the attributes are copied; the parent and the guid are not. The
		// source set is left unchanged.
		Attributes result = newAttributes();
		result.setDescription(dao.getDescription());
		for (Attribute top : values(dao))
		{
			// Flagged profiles are skipped before copying. removeAllForPersisting then strips the
			// flagged nested attributes from the copy.
			if (!top.getCisAutomatic() && !top.getCisReserved())
			{
				setProfile(result, copy(top));
			}
		}
		removeAllForPersisting(result);
		return result;
	}

	/**
	 * Adds the attributes of source that target does not have yet (by path), with their values.
	 */
	public void addNewAttributes(Attributes target, Attributes source)
	{
		Iterator<Attribute> iter = getChildEnumeration(source, true);
		while (iter.hasNext())
		{
			Attribute attr = iter.next();
			String path = attr.getPath();
			// Paths the target already has are skipped, so values in the target are never
			// overwritten.
			if (path == null || path.length() == 0 || getNamedAttribute(target, path) != null)
			{
				continue;
			}
			Attribute created = forceAttributePath(target, path);
			// Values are written even when the created attribute is read-only.
			BAO.Attribute().setValuesIgnoreReadonly(created, BAO.Attribute().getValues(attr));
		}
	}

	/**
	 * Makes stored like newOne: attributes missing in newOne are removed, the others get the values
	 * of newOne.
	 *
	 * @param dbIdent database of the stored set (kept for the caller's transaction)
	 * @param parentHandler transaction of the caller
	 * @param removeMissing true to remove the attributes that newOne does not have
	 */
	public void synchronize(Attributes stored, Attributes newOne, DBIdent dbIdent, TransactionHandler parentHandler,
			boolean removeMissing)
	{
		if (removeMissing)
		{
			for (Attribute attr : collectAll(stored))
			{
				String path = attr.getPath();
				if (path != null && path.length() > 0 && getNamedAttribute(newOne, path) == null
						&& getNamedAttribute(stored, path) != null)
				{
					remove(stored, path);
				}
			}
		}
		// Missing attributes are created. Values are written only when they differ; Arrays.equals
		// also treats two null arrays as equal.
		for (Attribute attr : collectAll(newOne))
		{
			String path = attr.getPath();
			if (path == null || path.length() == 0)
			{
				continue;
			}
			Attribute target = forceAttributePath(stored, path);
			String[] values = BAO.Attribute().getValues(attr);
			if (!java.util.Arrays.equals(values, BAO.Attribute().getValues(target)))
			{
				BAO.Attribute().setValuesIgnoreReadonly(target, values);
			}
		}
	}

	/**
	 * @return a detached deep copy of an attribute (name, flags, values, children)
	 */
	public static Attribute copy(Attribute source)
	{
		// Links to a parent are not copied, so the copy is detached.
		Attribute result = BAO.Attribute().newAttribute(source.getName());
		result.setCookieName(source.getCookieName());
		result.setDontPersistValues(source.getDontPersistValues());
		result.setDisplayChilds(source.getDisplayChilds());
		result.setCisReserved(source.getCisReserved());
		result.setCisAutomatic(source.getCisAutomatic());
		result.setPasswordFlag(source.getPasswordFlag());
		result.setIndex(source.getIndex());
		BAO.Attribute().setValuesIgnoreReadonly(result, BAO.Attribute().getValues(source));
		for (Attribute child : BAO.Attribute().collectChilds(source, null, false))
		{
			BAO.Attribute().appendChild(result, copy(child));
		}
		// Readonly is copied last, after values and children are in place, so no step of filling
		// the copy meets a read-only attribute.
		result.setReadonly(source.getReadonly());
		return result;
	}

	/**
	 * Clears a set that is no longer used.
	 */
	public void cleanup(Attributes dao)
	{
		for (Attribute top : values(dao))
		{
			BAO.Attribute().cleanup(top);
		}
	}

	/**
	 * @return whether a member of the set was written since it was created or loaded
	 */
	public boolean getChanged(Attributes dao)
	{
		// Any non-zero word of the changed fields counts as a change. Any other implementation
		// always answers false.
		if (dao instanceof AttributesImpl)
		{
			for (long word : ((AttributesImpl) dao).getChangedFields())
			{
				if (word != 0L)
				{
					return true;
				}
			}
		}
		return false;
	}

	public void setNewGuid(Attributes dao)
	{
		BAO.PamObject().setNewGuid(dao);
	}
}
