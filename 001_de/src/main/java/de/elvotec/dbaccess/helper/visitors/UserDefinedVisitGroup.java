package de.elvotec.dbaccess.helper.visitors;

import java.util.HashSet;
import java.util.Set;

/**
 * A visit group based on another one for one class, with members left out.
 */
public class UserDefinedVisitGroup implements VisitGroup {
	private final int daoClassId;
	private final int baseVisitGroupId;
	private final Set<Integer> excluded = new HashSet<Integer>();

	protected UserDefinedVisitGroup(int daoClassId, int baseVisitGroupId) {
		this.daoClassId = daoClassId;
		this.baseVisitGroupId = baseVisitGroupId;
	}

	/**
	 * @param daoClassId the class the exclusions apply to
	 * @param baseVisitGroupId the visit group whose members are followed otherwise
	 */
	public static UserDefinedVisitGroup newInstance(int daoClassId, int baseVisitGroupId) {
		return new UserDefinedVisitGroup(daoClassId, baseVisitGroupId);
	}

	public void excludeMember(int memberId) {
		excluded.add(Integer.valueOf(memberId));
	}

	/**
	 * Reports the id of the base group, not an id of its own.
	 */
	public int getVisitGroupId() {
		return baseVisitGroupId;
	}

	public int getDaoClassId() {
		return daoClassId;
	}

	public boolean isMemberIncluded(int classId, int memberId) {
		// Members of other classes are always followed; for daoClassId only the excluded member
		// ids are left out.
		return classId != daoClassId || !excluded.contains(Integer.valueOf(memberId));
	}
}
