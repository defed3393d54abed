package de.elvotec.api.common.user;

/**
 * A group of users as the public API sees it.
 */
public interface CoaUserGroup {

	/**
	 * @return the unique identifier of the group
	 */
	String getGuidString();

	/**
	 * Name, GUID and tree path are three separate identifiers of a group.
	 */
	String getName();

	/**
	 * @return the path of the group in the group tree
	 */
	String getPath();
}
