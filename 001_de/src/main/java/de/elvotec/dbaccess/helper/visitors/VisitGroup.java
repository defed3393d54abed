package de.elvotec.dbaccess.helper.visitors;

/**
 * Decides which members of which classes a visitor follows.
 */
public interface VisitGroup {

	/**
	 * @return the id of the group
	 */
	int getVisitGroupId();

	/**
	 * @return true if the visitor follows the member of the class
	 */
	boolean isMemberIncluded(int daoClassId, int memberId);
}
