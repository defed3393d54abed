package de.elvotec.dbaccess.idea.bb.rights.roles;

import de.elvotec.dbaccess.helper.BAOBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link Roles}, the role list of a user.
 */
public class RolesBao extends BAOBase
{
	public Roles newRoles()
	{
		return new RolesImpl();
	}

	public void add(Roles dao, Role role)
	{
		// Null roles and roles the list already contains are skipped, so adding the same role
		// twice keeps one entry.
		if (role != null && !dao.rolesContains(role))
		{
			dao.rolesAdd(role);
		}
	}

	public void removeAll(Roles dao)
	{
		dao.rolesClear();
	}

	public Iterator<Role> iterator(Roles dao)
	{
		// Copies the roles first. The returned iterator does not see later changes, and its remove
		// leaves the roles untouched.
		List<Role> result = new ArrayList<Role>();
		Iterator<Role> iter = dao.rolesIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	public int size(Roles dao)
	{
		return dao.rolesSize();
	}

	/**
	 * @return whether the list holds a role with the name
	 */
	public boolean containValidRole(Roles dao, String name)
	{
		Iterator<Role> iter = dao.rolesIterator();
		while (iter.hasNext())
		{
			Role role = iter.next();
			// Roles without a name never match, and a null name argument always gives false.
			if (role.getName() != null && role.getName().equals(name))
			{
				return true;
			}
		}
		return false;
	}
}
