package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;

import java.util.UUID;

/**
 * Business logic common to all {@link PamObject}s: the global id (guid) and the display name.
 */
public class PamObjectBao extends BAOBase
{
	/** Name syntax of logins: letters, digits and ".-_@". */
	public static final int SYNTAX_LOGIN = 1;
	/** Name syntax of group and content names: anything but the path separators "/" and "\". */
	public static final int SYNTAX_NAME = 2;

	/**
	 * Gives the object a new, unique guid.
	 */
	public void setNewGuid(PamObject dao)
	{
		// Replaces any existing guid with a random 36-character UUID string.
		dao.setGuidString(UUID.randomUUID().toString());
	}

	/**
	 * @return the guid, created when the object has none
	 */
	public String getUniqueId(PamObject dao)
	{
		// A read that can write, because an object without a guid is given one here.
		if (dao.getGuidString() == null)
		{
			setNewGuid(dao);
		}
		return dao.getGuidString();
	}

	/**
	 * @return the name users know the object by: login, group path, content or group name
	 */
	public String getName(PamObject dao)
	{
		// Checks run in this order and the first matching type wins, which matters for objects
		// implementing more than one of them.
		if (dao instanceof User)
		{
			return ((User) dao).getLogin();
		}
		if (dao instanceof UserGroup)
		{
			return ((UserGroup) dao).getPath();
		}
		if (dao instanceof StandardContent)
		{
			return ((StandardContent) dao).getName();
		}
		if (dao instanceof ContentGroup)
		{
			return ((ContentGroup) dao).getPath();
		}
		if (dao instanceof Attribute)
		{
			return ((Attribute) dao).getPath();
		}
		if (dao instanceof BLOB)
		{
			return ((BLOB) dao).getName();
		}
		// Falls back to the bind name, then the guid. Unlike getUniqueId this does not create a
		// guid, so it can return null.
		String bindName = dao.getBindName();
		return bindName != null ? bindName : dao.getGuidString();
	}

	/**
	 * @param syntax {@link #SYNTAX_LOGIN} or {@link #SYNTAX_NAME}
	 * @return whether the name is not empty and has only the characters allowed by the syntax
	 */
	public static boolean checkNameSyntax(String name, int syntax)
	{
		// Null, empty and blank names fail. Otherwise surrounding spaces are kept and checked like
		// any other character.
		if (name == null || name.trim().length() == 0)
		{
			return false;
		}
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Control characters fail under every syntax.
			if (Character.isISOControl(c))
			{
				return false;
			}
			// isLetterOrDigit also accepts non-ASCII letters, so "über_1" passes, but a space
			// fails.
			if (syntax == SYNTAX_LOGIN && !(Character.isLetterOrDigit(c) || ".-_@".indexOf(c) >= 0))
			{
				return false;
			}
			// Any syntax other than SYNTAX_LOGIN is checked as SYNTAX_NAME, so "a/b" fails and "a
			// b" passes.
			if (syntax != SYNTAX_LOGIN && (c == '/' || c == '\\'))
			{
				return false;
			}
		}
		return true;
	}

	public String getBindName(PamObject dao)
	{
		return dao.getBindName();
	}
}
