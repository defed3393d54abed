package de.elvotec.dbaccess.xmaps.constraints;

/**
 * Constraint granting read permission to users, groups or roles.
 */
public interface UserPermissionConstraint extends Constraint
{
	/**
	 * May be null: the field starts null and setPermission stores null.
	 */
	String[] getPermission();

	void setPermission(String[] value);
}
