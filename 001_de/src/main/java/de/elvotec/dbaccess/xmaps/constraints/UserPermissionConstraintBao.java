/*
 * Creates user permission constraints, formats constraints for reports and holds an extension
 * object that it only stores and returns. Creating a constraint by type is passed on to
 * ConstraintBao.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.xmaps.constraints.ConstraintConstants;

import java.util.Arrays;

/**
 * Business logic of {@link UserPermissionConstraint}: the users, groups or roles that may read.
 */
public class UserPermissionConstraintBao extends BAOBase
{
	private UserPermissionConstraintExtension extension;

	public void setExtension(UserPermissionConstraintExtension extension)
	{
		this.extension = extension;
	}

	public UserPermissionConstraintExtension getExtension()
	{
		return extension;
	}

	public UserPermissionConstraint newUserPermissionConstraint()
	{
		return new UserPermissionConstraintImpl();
	}

	public static Constraint newConstraint(ConstraintConstants.ConstraintType type)
	{
		return ConstraintBao.newConstraint(type);
	}

	public String reportToString(Constraint dao)
	{
		if (dao instanceof UserPermissionConstraint)
		{
			String[] permission = ((UserPermissionConstraint) dao).getPermission();
			// A null permission array prints as "UserPermissionConstraint[]". The array {"a","b"}
			// prints as "UserPermissionConstraint[[a, b]]" because Arrays.toString adds its own
			// brackets. Other constraints, and null, fall back to String.valueOf.
			return "UserPermissionConstraint[" + (permission == null ? "" : Arrays.toString(permission)) + "]";
		}
		return String.valueOf(dao);
	}
}
