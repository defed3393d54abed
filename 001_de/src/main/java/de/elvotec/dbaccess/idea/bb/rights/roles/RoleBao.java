/*
 * Creates new RoleImpl roles; the named variant calls the plain factory first, then sets the name.
 */
package de.elvotec.dbaccess.idea.bb.rights.roles;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link Role}.
 */
public class RoleBao extends BAOBase
{
	public Role newRole()
	{
		return new RoleImpl();
	}

	public Role newRole(String name)
	{
		Role result = newRole();
		result.setName(name);
		return result;
	}
}
