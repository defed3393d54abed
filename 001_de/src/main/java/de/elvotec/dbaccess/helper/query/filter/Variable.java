package de.elvotec.dbaccess.helper.query.filter;

import java.util.Map;

/**
 * A query variable standing for an element of a collection; it is bound by a
 * collection-contains condition and then used by the conditions after it.
 */
public class Variable extends FieldRef {
	private static final long serialVersionUID = 1L;

	private static int counter;

	private final int daoClassId;
	private final int number;

	public Variable(int daoClassId) {
		this.daoClassId = daoClassId;
		synchronized (Variable.class) {
			// The counter is shared by all variables and guarded by the class lock. The number
			// only labels the variable in toString; equality stays by identity, so map lookups use
			// the instance.
			this.number = ++counter;
		}
	}

	public int getDaoClassId() {
		return daoClassId;
	}

	@Override
	public Object resolve(Object start, Map<Variable, Object> variables) {
		// containsKey tells a variable bound to null apart from an unbound one.
		return variables != null && variables.containsKey(this) ? variables.get(this) : UNBOUND;
	}

	@Override
	public boolean find(int startClassId, int daoClassId, int memberId) {
		return false;
	}

	@Override
	public String toString() {
		return "var" + number + "(" + daoClassId + ")";
	}
}
