/*
 * Resolves one member of an object by member id through DAOHelper.getMemberValue; equality and
 * hash code depend only on the id, and toString prints it as "#id".
 */
package de.elvotec.dbaccess.helper.query.filter;

import de.elvotec.dbaccess.helper.DAOHelper;

import java.util.Map;

/**
 * A member of the object the reference is applied to, given by its member id.
 */
public class Field extends FieldRef {
	private static final long serialVersionUID = 1L;

	private final int memberId;

	public Field(int memberId) {
		this.memberId = memberId;
	}

	public int getMemberId() {
		return memberId;
	}

	@Override
	public Object resolve(Object start, Map<Variable, Object> variables) {
		// A null or UNBOUND start is passed on unchanged, so a missing value stays missing through
		// later steps instead of a member being read from it.
		if (start == null || start == UNBOUND) {
			return start;
		}
		return DAOHelper.getMemberValue(start, memberId);
	}

	@Override
	public boolean find(int startClassId, int daoClassId, int memberId) {
		return this.memberId == memberId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Field && ((Field) obj).memberId == memberId;
	}

	@Override
	public int hashCode() {
		return memberId;
	}

	@Override
	public String toString() {
		return "#" + memberId;
	}
}
