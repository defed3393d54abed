package de.elvotec.api.common.content;

/**
 * A constraint that grants a content to members of user groups.
 */
public interface CoaPermissionConstraint extends CoaContentConstraint {

	String[] getUserGroups();

	/**
	 * The given groups can be rejected with an unchecked IllegalArgumentException.
	 */
	void setUserGroups(String[] userGroups) throws IllegalArgumentException;
}
