package de.elvotec.dbaccess.helper.query.filter;

import java.io.Serializable;
import java.util.Map;

/**
 * Names a value reachable from the candidate object of a query: a member ({@link Field}), a path
 * of members ({@link Navigate}) or a bound variable ({@link Variable}).
 */
public abstract class FieldRef implements Serializable {
	private static final long serialVersionUID = 1L;

	/** returned by {@link #resolve} when a variable on the path is not bound */
	public static final Object UNBOUND = new Object() {
		// A distinct object that callers compare by identity, so no real value, not even null, can
		// be mistaken for it. The text only shows up in debugging output.
		@Override
		public String toString() {
			return "<unbound>";
		}
	};

	/**
	 * @param start the object the reference starts at (the candidate of the query)
	 * @param variables the values of the bound variables
	 * @return the referenced value, null if a step on the path is null, {@link #UNBOUND} if a
	 * variable on the path is not bound
	 */
	public abstract Object resolve(Object start, Map<Variable, Object> variables);

	/**
	 * @return true if this reference uses the given member
	 */
	public abstract boolean find(int startClassId, int daoClassId, int memberId);
}
