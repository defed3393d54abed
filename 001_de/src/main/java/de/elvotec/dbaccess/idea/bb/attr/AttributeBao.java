package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Business logic of {@link Attribute} trees. Paths are the names of the attributes from the top of
 * the tree joined with '.', e.g. "rde-fields.name"; the root attribute of a tree has the empty name.
 */
public class AttributeBao extends BAOBase
{
	/** Separator of the names in an attribute path. */
	public static final char PATH_SEPARATOR = '.';

	/**
	 * Result of {@link AttributeBao#checkNameConstraint(String)}.
	 */
	public enum NameCheckResult
	{
		/** The name can be used. */
		OK,
		/** The name is null or empty. */
		INVALID_LENGTH,
		/** The name contains the path separator, white space or a control character. */
		ILLEGAL_CHARS
	}

	/**
	 * The encryption, file and XML calls delegate here. Calling them before setExtension throws a
	 * NullPointerException.
	 */
	private AttributeExtension extension;

	public void setExtension(AttributeExtension extension)
	{
		this.extension = extension;
	}

	public AttributeExtension getExtension()
	{
		return extension;
	}

	// ------------------------------------------------------------------ static helpers

	/**
	 * Checks whether a name can be used as the name of one attribute (one path element).
	 */
	public static NameCheckResult checkNameConstraint(String name)
	{
		// Null or empty names are reported as INVALID_LENGTH before any character is looked at.
		if (name == null || name.length() == 0)
		{
			return NameCheckResult.INVALID_LENGTH;
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// A '.' would split the name into two path elements when the path is followed.
			if (c == PATH_SEPARATOR || Character.isWhitespace(c) || Character.isISOControl(c))
			{
				return NameCheckResult.ILLEGAL_CHARS;
			}
		}
		return NameCheckResult.OK;
	}

	/**
	 * @return parentPath and name joined with the separator; the name alone when the parent path is
	 *         empty
	 */
	public static String joinPath(String parentPath, String name)
	{
		// An empty parent path means the root, so joinPath("", "a") is "a" and joinPath("a", "b")
		// is "a.b". A null name gives "a.".
		if (parentPath == null || parentPath.length() == 0)
		{
			return name == null ? "" : name;
		}
		return parentPath + PATH_SEPARATOR + (name == null ? "" : name);
	}

	/**
	 * @return the last element of a path
	 */
	public static String lastName(String path)
	{
		if (path == null)
		{
			return "";
		}
		int pos = path.lastIndexOf(PATH_SEPARATOR);
		// E.g. "a.b.c" gives "c"; a path without a separator is returned whole, and "a." gives "".
		return pos < 0 ? path : path.substring(pos + 1);
	}

	/**
	 * Brings the paths and owners of the children of an attribute in line with it after its path
	 * or owner changed. Each child is updated on the interceptor layer of the given attribute, so
	 * the child's own layers cascade the change further down.
	 */
	public static void updateChildren(AttributeImpl.Interceptor dao, boolean pathChange, boolean ownerChange)
	{
		List<?> childs = dao.getChilds();
		if (childs == null || childs.isEmpty())
		{
			return;
		}
		// Iterates a copy, so changes made through the child setters cannot disturb the loop.
		for (Object element : new ArrayList<Object>(childs))
		{
			// The child is taken at the same interceptor layer as dao; children without that layer
			// are skipped.
			AttributeImpl.Interceptor child =
					(AttributeImpl.Interceptor) DAOBase.getInterceptor((Attribute) DAOBase.getRoot(element), dao.getLayerId());
			if (child == null)
			{
				continue;
			}
			if (pathChange)
			{
				// Set only when it differs, so a child already in line is not set again and its
				// subtree is not updated needlessly.
				String newPath = joinPath(dao.getPath(), child.getName());
				if (!newPath.equals(child.getPath()))
				{
					child.setPath(newPath);
				}
			}
			// Compares roots, so two layers of the same owner do not count as a change.
			if (ownerChange && !DAOBase.rootSame(child.getOwner(), dao.getOwner()))
			{
				child.setOwner(dao.getOwner());
			}
		}
	}

	// ------------------------------------------------------------------ creation

	public Attribute newAttribute()
	{
		return new AttributeImpl();
	}

	public Attribute newAttribute(String name)
	{
		Attribute result = newAttribute();
		result.setName(name);
		// Only when setName left no path. The name alone is the path of a top-level attribute;
		// appendChild corrects it once the attribute gets a parent.
		if (result.getPath() == null)
		{
			result.setPath(name == null ? "" : name);
		}
		return result;
	}

	public Attribute newAttribute(String name, String value)
	{
		Attribute result = newAttribute(name);
		if (value != null)
		{
			setValue(result, value);
		}
		return result;
	}

	/**
	 * @param readonly the read-only flag of the new attribute
	 */
	public Attribute newAttribute(String name, boolean readonly)
	{
		Attribute result = newAttribute(name);
		result.setReadonly(readonly);
		return result;
	}

	public Attribute newAttribute(String name, String value, boolean readonly)
	{
		// The value is set before the read-only flag; in the other order setValue would refuse it.
		Attribute result = newAttribute(name, value);
		result.setReadonly(readonly);
		return result;
	}

	// ------------------------------------------------------------------ names and paths

	public String getName(Attribute dao)
	{
		return dao.getName();
	}

	public String getPath(Attribute dao)
	{
		String path = dao.getPath();
		return path == null ? "" : path;
	}

	/**
	 * @param recursive true for all attributes below, false for the direct children
	 * @return the paths of the attributes below dao
	 */
	public List<String> getPathList(Attribute dao, boolean recursive)
	{
		List<String> result = new ArrayList<String>();
		for (Attribute child : collectChilds(dao, null, recursive))
		{
			result.add(getPath(child));
		}
		return result;
	}

	// ------------------------------------------------------------------ navigation

	/**
	 * @return the direct child with the given name, or null; a name with separators is followed
	 *         as a path
	 */
	public Attribute getChildByNameNoEx(Attribute dao, String name)
	{
		if (dao == null || name == null)
		{
			return null;
		}
		// A name containing '.' is followed as a path, not matched as one name.
		if (name.indexOf(PATH_SEPARATOR) >= 0)
		{
			return getAttributeByNameNoEx(dao, name);
		}
		Iterator<Attribute> iter = dao.childsIterator();
		while (iter.hasNext())
		{
			Attribute child = iter.next();
			// With duplicate names, the first child in order wins.
			if (name.equals(child.getName()))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * @throws AttributeException when there is no such child
	 */
	public Attribute getChildByName(Attribute dao, String name)
	{
		Attribute result = getChildByNameNoEx(dao, name);
		if (result == null)
		{
			throw new AttributeException("", "Attribute not found: " + name, null);
		}
		return result;
	}

	/**
	 * Follows a relative path ("a.b.c") from the given attribute.
	 *
	 * @return the attribute, or null when an element of the path is missing
	 */
	public Attribute getAttributeByNameNoEx(Attribute dao, String path)
	{
		if (dao == null || path == null)
		{
			return null;
		}
		// An empty path means dao itself.
		if (path.length() == 0)
		{
			return dao;
		}
		Attribute current = dao;
		int start = 0;
		// The loop runs while start is at most the length, so a trailing separator yields an empty
		// last element. E.g. "a." looks for a child named "" below "a"; "a.b" stops after "b",
		// with start 4 past length 3.
		while (current != null && start <= path.length())
		{
			int end = path.indexOf(PATH_SEPARATOR, start);
			if (end < 0)
			{
				end = path.length();
			}
			String name = path.substring(start, end);
			Attribute next = null;
			Iterator<Attribute> iter = current.childsIterator();
			while (iter.hasNext())
			{
				Attribute child = iter.next();
				if (name.equals(child.getName()))
				{
					next = child;
					break;
				}
			}
			// A missing element leaves null, which ends the loop.
			current = next;
			start = end + 1;
		}
		return current;
	}

	/**
	 * @throws AttributeException when the path does not exist
	 */
	public Attribute getAttributeByName(Attribute dao, String path)
	{
		Attribute result = getAttributeByNameNoEx(dao, path);
		if (result == null)
		{
			throw new AttributeException("", "Attribute not found: " + path, null);
		}
		return result;
	}

	public Attribute getChildByPathNoEx(Attribute dao, String path)
	{
		return getAttributeByNameNoEx(dao, path);
	}

	/**
	 * @return the first value of the child with the given name (or path), or null
	 */
	public String getChildValueNoEx(Attribute dao, String name)
	{
		Attribute child = getChildByNameNoEx(dao, name);
		return child == null ? null : getValue(child);
	}

	public String getAttrValue(Attribute dao, String path)
	{
		Attribute attr = getAttributeByNameNoEx(dao, path);
		return attr == null ? null : getValue(attr);
	}

	public String[] getAttrValues(Attribute dao, String path)
	{
		Attribute attr = getAttributeByNameNoEx(dao, path);
		return attr == null ? null : getValues(attr);
	}

	/**
	 * Creates the attribute at the path when it is missing and sets its value.
	 */
	public Attribute setAttrValue(Attribute dao, String path, String value)
	{
		Attribute attr = forceAttributePath(dao, path);
		setValue(attr, value);
		return attr;
	}

	/**
	 * @return the attribute at the relative path, created with all missing elements
	 */
	public Attribute forceAttributePath(Attribute dao, String path)
	{
		return forceAttributePath(dao, path, true);
	}

	/**
	 * @param splitPath true: the path is split at the separators; false: the whole string is the
	 *            name of one direct child
	 */
	public Attribute forceAttributePath(Attribute dao, String path, boolean splitPath)
	{
		// A null or empty path creates nothing and returns dao.
		if (path == null || path.length() == 0)
		{
			return dao;
		}
		List<String> names = new ArrayList<String>();
		if (splitPath)
		{
			int start = 0;
			// Splits like the lookup, so "a..b" gives "a", "", "b", and an empty-named child is
			// created. The names are not checked with checkNameConstraint.
			while (start <= path.length())
			{
				int end = path.indexOf(PATH_SEPARATOR, start);
				if (end < 0)
				{
					end = path.length();
				}
				names.add(path.substring(start, end));
				start = end + 1;
			}
		}
		else
		{
			// The whole string is one child name, even if it contains separators.
			names.add(path);
		}
		Attribute current = dao;
		for (String name : names)
		{
			Attribute next = null;
			Iterator<Attribute> iter = current.childsIterator();
			while (iter.hasNext())
			{
				Attribute child = iter.next();
				if (name.equals(child.getName()))
				{
					next = child;
					break;
				}
			}
			if (next == null)
			{
				// Missing elements are appended as last child, so appendChild sets their paths and
				// owner.
				next = newAttribute(name);
				appendChild(current, next);
			}
			current = next;
		}
		return current;
	}

	/**
	 * Puts item as child into the attribute at the relative path (created when missing); a child
	 * of the same name there is replaced.
	 *
	 * @param path relative path below dao, null or empty for dao itself
	 * @return item
	 */
	public Attribute forceAttribute(Attribute dao, String path, Attribute item)
	{
		Attribute parent = (path == null || path.length() == 0) ? dao : forceAttributePath(dao, path);
		// An item name containing '.' is looked up as a path below parent.
		Attribute old = getChildByNameNoEx(parent, item.getName());
		// A different child of the same name is removed first. When item itself is already there,
		// nothing changes.
		if (old != null && old != item)
		{
			removeChild(parent, old);
		}
		if (old != item)
		{
			appendChild(parent, item);
		}
		return item;
	}

	/**
	 * Appends child as last child of dao (taking it out of its former parent).
	 *
	 * @return true when the child was added
	 */
	public boolean appendChild(Attribute dao, Attribute child)
	{
		if (dao == null || child == null || dao == child)
		{
			return false;
		}
		// Taken out of the old parent before the containment check, so a child moved from another
		// parent is removed there even when dao already holds it.
		Attribute oldParent = child.getParent();
		if (oldParent != null && oldParent != dao)
		{
			oldParent.childsRemove(child);
		}
		if (dao.childsContains(child))
		{
			return false;
		}
		dao.childsAdd(child);
		// The parent is set only when childsAdd left it unset.
		if (child.getParent() != dao)
		{
			child.setParent(dao);
		}
		fixPaths(dao, child);
		return true;
	}

	/**
	 * Sets the paths and the owner below a parent where they do not follow the parent (the
	 * interceptor layers keep them in line; this covers trees handled without them).
	 */
	private static void fixPaths(Attribute parent, Attribute child)
	{
		// The root (no parent, null or empty name) contributes an empty path whatever path it
		// holds, so its children get their name alone, e.g. "rde-fields" rather than
		// ".rde-fields".
		String path = joinPath(parent.getParent() == null && (parent.getName() == null || parent.getName().length() == 0)
				? "" : parent.getPath(), child.getName());
		if (!path.equals(child.getPath()))
		{
			child.setPath(path);
		}
		// A null owner is never pushed down; a child keeps its owner then.
		if (child.getOwner() != parent.getOwner() && parent.getOwner() != null)
		{
			child.setOwner(parent.getOwner());
		}
		Iterator<Attribute> iter = child.childsIterator();
		// The grandchildren are collected before recursing, so setters called during recursion
		// cannot disturb the iteration.
		List<Attribute> grandChildren = new ArrayList<Attribute>();
		while (iter.hasNext())
		{
			grandChildren.add(iter.next());
		}
		for (Attribute grandChild : grandChildren)
		{
			fixPaths(child, grandChild);
		}
	}

	/**
	 * @return true when child was a child of dao and is removed
	 */
	public boolean removeChild(Attribute dao, Attribute child)
	{
		if (dao == null || child == null)
		{
			return false;
		}
		return dao.childsRemove(child);
	}

	/**
	 * Takes the attribute out of its parent.
	 */
	public void removeFromParent(Attribute dao)
	{
		Attribute parent = dao.getParent();
		if (parent != null)
		{
			removeChild(parent, dao);
		}
	}

	/**
	 * @return the children (a snapshot), usable as iterator and in for-each loops
	 */
	public IteratorWrapper<Attribute> getChildIterator(Attribute dao)
	{
		// Iterates a snapshot, so children can be added or removed while looping.
		return new IteratorWrapper<Attribute>(dao == null ? Collections.<Attribute>emptyList().iterator() : snapshot(dao).iterator());
	}

	public IteratorWrapper<Attribute> getChildEnumeration(Attribute dao)
	{
		return getChildIterator(dao);
	}

	/**
	 * @param name only children with this name, or all when null
	 * @param recursive also the children's children, depth first
	 */
	public List<Attribute> collectChilds(Attribute dao, String name, boolean recursive)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		if (dao != null)
		{
			collectChilds(dao, name, recursive, result);
		}
		return result;
	}

	private void collectChilds(Attribute dao, String name, boolean recursive, List<Attribute> result)
	{
		// Depth first, parent before its children. The name filter does not stop the descent
		// through children that do not match.
		for (Attribute child : snapshot(dao))
		{
			if (name == null || name.equals(child.getName()))
			{
				result.add(child);
			}
			if (recursive)
			{
				collectChilds(child, name, true, result);
			}
		}
	}

	/**
	 * @return the same path in every language of the content the attribute belongs to (the
	 *         attribute itself when it belongs to no content)
	 */
	public Iterator<Attribute> collectPairs(Attribute dao)
	{
		Set<Attribute> result = new LinkedHashSet<Attribute>();
		FAttrOwner owner = dao.getOwner();
		if (owner != null && owner.getContent() != null)
		{
			Iterator<FAttrOwner> iter = owner.getContent().fattrIterator();
			while (iter.hasNext())
			{
				// Looked up by the full path of dao in each language owner of the content. The set
				// drops duplicates and keeps order.
				Attribute pair = iter.next().attributesGet(getPath(dao));
				if (pair != null)
				{
					result.add(pair);
				}
			}
		}
		if (result.isEmpty())
		{
			// Without a content, or without any match, dao alone is returned.
			result.add(dao);
		}
		return result.iterator();
	}

	/**
	 * @return the attribute set (user or group attributes) the tree of this attribute belongs to,
	 *         or null
	 */
	public Attributes getParentAttributes(Attribute dao)
	{
		Attribute top = dao;
		// Climbs to the top of the tree; only an AttributeImpl top knows its attribute set.
		while (top != null && top.getParent() != null)
		{
			top = top.getParent();
		}
		return top instanceof AttributeImpl ? ((AttributeImpl) top).getParentAttributes() : null;
	}

	/**
	 * @return where the attribute tree belongs to: a content, a user, a user group or nothing
	 */
	public AttributeConstants.Source getSourceIndex(Attribute dao)
	{
		FAttrOwner owner = dao.getOwner();
		// Order of precedence: content, then user, then group.
		if (owner != null && owner.getContent() != null)
		{
			return AttributeConstants.Source.CONTENT;
		}
		Attributes attributes = getParentAttributes(dao);
		if (attributes != null)
		{
			User user = attributes.getParentUser();
			if (user != null)
			{
				return AttributeConstants.Source.USER;
			}
			UserGroup group = attributes.getParentUserGroup();
			if (group != null)
			{
				return AttributeConstants.Source.GROUP;
			}
		}
		return AttributeConstants.Source.UNSPECIFIED;
	}

	public String getSourceIndexAsString(Attribute dao)
	{
		// E.g. CONTENT gives "content"; lowercasing follows the default locale.
		return getSourceIndex(dao).name().toLowerCase();
	}

	/**
	 * @return the children that were removed from the attribute since it was loaded (none for an
	 *         attribute that is not stored)
	 */
	public List<Attribute> getDeletedAttributes(Attribute dao)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		if (dao instanceof AttributeImpl)
		{
			// Only AttributeImpl tracks removed children; other implementations give an empty
			// list.
			result.addAll(((AttributeImpl) dao).getRemovedChilds());
		}
		return result;
	}

	/**
	 * Removes the values and children that are not to be stored (flag dontPersistValues, automatic
	 * attributes), recursively.
	 */
	public void cleanup(Attribute dao)
	{
		// Applied at every level, since each non-automatic child is cleaned up in turn.
		if (dao.getDontPersistValues())
		{
			dao.valuesClear();
		}
		for (Attribute child : snapshot(dao))
		{
			if (child.getCisAutomatic())
			{
				// Automatic children are removed with their subtree and not visited further.
				removeChild(dao, child);
			}
			else
			{
				cleanup(child);
			}
		}
	}

	/**
	 * Makes stored like newOne: stored gets the values of newOne, its children are synchronized by
	 * name, children only newOne has are copied in.
	 *
	 * @param dbIdent database of the stored attribute (kept for the caller's transaction)
	 * @param parentHandler transaction of the caller
	 * @param removeMissing true to remove the children that newOne does not have
	 */
	public void synchronize(Attribute stored, Attribute newOne, de.elvotec.dbaccess.helper.DBIdent dbIdent,
			de.elvotec.dbaccess.helper.TransactionHandler parentHandler, boolean removeMissing)
	{
		String[] values = getValues(newOne);
		// Compared in order. The write ignores read-only, so read-only stored attributes are
		// synchronized too.
		if (!java.util.Arrays.equals(values, getValues(stored)))
		{
			setValuesIgnoreReadonly(stored, values);
		}
		if (removeMissing)
		{
			// Removal runs before the additions. Children are matched by name, the first of
			// duplicate names winning.
			for (Attribute child : snapshot(stored))
			{
				if (getChildByNameNoEx(newOne, child.getName()) == null)
				{
					removeChild(stored, child);
				}
			}
		}
		for (Attribute child : snapshot(newOne))
		{
			Attribute target = getChildByNameNoEx(stored, child.getName());
			if (target == null)
			{
				// A copy is added, so the tree of newOne is left unchanged.
				appendChild(stored, AttributesBao.copy(child));
			}
			else
			{
				// dbIdent and parentHandler are only passed down the recursion.
				synchronize(target, child, dbIdent, parentHandler, removeMissing);
			}
		}
	}

	public boolean hasCookieName(Attribute dao)
	{
		String cookieName = dao.getCookieName();
		// An empty cookie name counts as none.
		return cookieName != null && cookieName.length() > 0;
	}

	/**
	 * @return whether the value of an object field attribute was changed since it was read
	 */
	public boolean getChanged(ObjectFieldAttribute dao)
	{
		return BAO_ObjectFieldAttribute().getChanged(dao);
	}

	private static ObjectFieldAttributeBao BAO_ObjectFieldAttribute()
	{
		return de.elvotec.dbaccess.helper.BAO.ObjectFieldAttribute();
	}

	// ------------------------------------------------------------------ values

	/**
	 * @return the stored string values (for encrypted attributes the placeholder the value layer
	 *         gives)
	 */
	public String[] getValues(Attribute dao)
	{
		List<String> result = getListOfValues(dao);
		return result.toArray(new String[result.size()]);
	}

	public List<String> getListOfValues(Attribute dao)
	{
		List<String> result = new ArrayList<String>();
		Iterator<AttributeValue> iter = dao.valuesIterator();
		while (iter.hasNext())
		{
			result.add(iter.next().getStringValue());
		}
		return result;
	}

	public Iterator<String> getValueIterator(Attribute dao)
	{
		return getListOfValues(dao).iterator();
	}

	/**
	 * @return the first value, or null when there is none
	 */
	public String getValue(Attribute dao)
	{
		if (dao == null || dao.valuesIsEmpty())
		{
			return null;
		}
		return dao.valuesGet(0).getStringValue();
	}

	public String get(Attribute dao)
	{
		return getValue(dao);
	}

	/**
	 * @return the value at index, or null
	 */
	public String get(Attribute dao, int index)
	{
		// An out of range index gives null rather than an exception.
		if (dao == null || index < 0 || index >= dao.valuesSize())
		{
			return null;
		}
		return dao.valuesGet(index).getStringValue();
	}

	/**
	 * @return the first value as int, 0 when there is none or it is no number
	 */
	public int getIntValue(Attribute dao)
	{
		String value = getValue(dao);
		if (value == null)
		{
			return 0;
		}
		try
		{
			// Trimmed, so " 42 " gives 42. "4.2", and numbers outside the int range, give 0.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * @return the first value as stored, without decrypting
	 */
	public String getPureAttributeValue(Attribute dao)
	{
		if (dao.valuesIsEmpty())
		{
			return null;
		}
		return rawValue(dao.valuesGet(0));
	}

	/**
	 * @return the values, decrypted when the attribute is encrypted
	 */
	public String[] getValuesDecrypted(Attribute dao)
	{
		List<String> result = getListOfDecryptedValues(dao);
		return result.toArray(new String[result.size()]);
	}

	public List<String> getListOfDecryptedValues(Attribute dao)
	{
		List<String> result = new ArrayList<String>();
		// Any encryption value other than -1 is decrypted.
		boolean encrypted = dao.getEncryption() != -1;
		Iterator<AttributeValue> iter = dao.valuesIterator();
		while (iter.hasNext())
		{
			AttributeValue value = iter.next();
			if (encrypted)
			{
				String raw = rawValue(value);
				// A missing raw string stays null and is not passed to decrypt.
				result.add(raw == null ? null : BAO_AttributeValue().decrypt(raw));
			}
			else
			{
				result.add(value.getStringValue());
			}
		}
		return result;
	}

	public String getValueDecrypted(Attribute dao)
	{
		List<String> values = getListOfDecryptedValues(dao);
		return values.isEmpty() ? null : values.get(0);
	}

	private static AttributeValueBao BAO_AttributeValue()
	{
		return de.elvotec.dbaccess.helper.BAO.AttributeValue();
	}

	/**
	 * Reads the stored string of a value below the encryption layer.
	 */
	private static String rawValue(AttributeValue value)
	{
		AttributeValueImpl.Interceptor ic = (AttributeValueImpl.Interceptor) value.getInterceptor(3);
		// Without that layer, the value's own string is used.
		return ic == null ? value.getStringValue() : ic.getStringValue();
	}

	/**
	 * @return the values joined with ", "
	 */
	public String getValuesAsString(Attribute dao)
	{
		return getValuesAsString(dao, 0);
	}

	/**
	 * @param maxChars the result is cut to this length (and ends with "..."), 0 for no limit
	 */
	public String getValuesAsString(Attribute dao, int maxChars)
	{
		return getValuesAsString(dao, maxChars, false);
	}

	/**
	 * @param decrypted true to decrypt encrypted values
	 */
	public String getValuesAsString(Attribute dao, int maxChars, boolean decrypted)
	{
		List<String> values = decrypted ? getListOfDecryptedValues(dao) : getListOfValues(dao);
		StringBuilder result = new StringBuilder();
		for (String value : values)
		{
			if (result.length() > 0)
			{
				result.append(", ");
			}
			// Null values appear as empty, e.g. ["a", null, "b"] gives "a, , b".
			result.append(value == null ? "" : value);
		}
		// The suffix comes on top of the limit: maxChars 4 on "a, bc" gives "a, b...", 7
		// characters. A zero or negative limit means no cut.
		if (maxChars > 0 && result.length() > maxChars)
		{
			return result.substring(0, maxChars) + "...";
		}
		return result.toString();
	}

	/**
	 * Replaces the values by the single given value (null removes all values). Read-only
	 * attributes are not changed.
	 *
	 * @return true when the values changed
	 */
	public boolean setValue(Attribute dao, String value)
	{
		if (dao.getReadonly())
		{
			return false;
		}
		// A null value leaves the attribute without values.
		return setValuesIgnoreReadonly(dao, value == null ? new String[0] : new String[] {value});
	}

	public boolean setValues(Attribute dao, String[] values)
	{
		if (dao.getReadonly())
		{
			return false;
		}
		return setValuesIgnoreReadonly(dao, values);
	}

	public boolean setValues(Attribute dao, List<String> values)
	{
		// A null list reaches setValuesIgnoreReadonly and counts as no values.
		return setValues(dao, values == null ? null : values.toArray(new String[values.size()]));
	}

	/**
	 * Replaces the values also when the attribute is read-only.
	 *
	 * @return true when the values changed
	 */
	public boolean setValuesIgnoreReadonly(Attribute dao, String[] values)
	{
		String[] old = getValues(dao);
		String[] newValues = values == null ? new String[0] : values;
		// Equal values skip the write only for unencrypted attributes; an encrypted one is always
		// rewritten and reported as changed.
		if (java.util.Arrays.equals(old, newValues) && dao.getEncryption() == -1)
		{
			return false;
		}
		// Cleared and rebuilt in the given order, including duplicates and null entries.
		dao.valuesClear();
		for (String value : newValues)
		{
			addValueIgnoreReadonly(dao, value);
		}
		return true;
	}

	/**
	 * Adds a value at the end.
	 *
	 * @return false when the attribute is read-only
	 */
	public boolean addValue(Attribute dao, String value)
	{
		if (dao.getReadonly())
		{
			return false;
		}
		addValueIgnoreReadonly(dao, value);
		return true;
	}

	private void addValueIgnoreReadonly(Attribute dao, String value)
	{
		AttributeValue attributeValue = BAO_AttributeValue().newAttributeValue();
		// The value is linked to the attribute and added to its list before its string is set, so
		// the string is set on a value that already belongs to the attribute.
		attributeValue.setAttribute(dao);
		dao.valuesAdd(attributeValue);
		attributeValue.setStringValue(value);
	}

	/**
	 * Adds a value when the attribute does not have it yet.
	 *
	 * @return true when the value was added
	 */
	public boolean appendValue(Attribute dao, String value)
	{
		return appendValue(dao, value, false);
	}

	/**
	 * @param allowDuplicates true to add the value even when the attribute has it already
	 * @return true when the value was added
	 */
	public boolean appendValue(Attribute dao, String value, boolean allowDuplicates)
	{
		// Duplicates are checked against the strings getValues returns, not decrypted ones. The
		// read-only check happens in addValue.
		if (!allowDuplicates && getListOfValues(dao).contains(value))
		{
			return false;
		}
		return addValue(dao, value);
	}

	/**
	 * Removes every value equal to the given one.
	 *
	 * @return true when a value was removed
	 */
	public boolean removeValue(Attribute dao, String value)
	{
		if (dao.getReadonly())
		{
			return false;
		}
		boolean removed = false;
		// Runs backwards, so removing at an index does not shift values not yet checked.
		for (int i = dao.valuesSize() - 1; i >= 0; i--)
		{
			String current = dao.valuesGet(i).getStringValue();
			// A null argument removes the null values.
			if (value == null ? current == null : value.equals(current))
			{
				dao.valuesRemove(i);
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * @return true when there were values
	 */
	public boolean removeAllValues(Attribute dao)
	{
		// Read-only and empty attributes both give false without a change.
		if (dao.getReadonly() || dao.valuesIsEmpty())
		{
			return false;
		}
		dao.valuesClear();
		return true;
	}

	// ------------------------------------------------------------------ extension calls

	/**
	 * Encrypts (mode 1) or decrypts (mode 2) the values of the attribute and its language pairs.
	 */
	public void changeEncryptionState(Attribute dao, int encryptionMode)
	{
		changeEncryptionState(dao, encryptionMode, null);
	}

	public void changeEncryptionState(Attribute dao, int encryptionMode, AttributeValue newValue)
	{
		// Throws a NullPointerException while no extension is set.
		extension.changeEncryptionState(dao, encryptionMode, newValue);
	}

	public void fromFile(Attribute dao, File templateFile, boolean encryptAttributeValues)
			throws ParserConfigurationException, SAXException, IOException
	{
		extension.fromFile(dao, templateFile, encryptAttributeValues);
	}

	public Node toDisplayXmlNode(Attribute dao, Element element, boolean recursive, String mode)
	{
		return extension.toDisplayXmlNode(dao, element, recursive, mode);
	}

	private static List<Attribute> snapshot(Attribute dao)
	{
		List<Attribute> result = new ArrayList<Attribute>();
		Iterator<Attribute> iter = dao.childsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}
}
