/*
 * Resolves a chain of references by feeding each step's result into the next step, and stops early
 * on null or UNBOUND. find reports a member when any step uses it, and equality and hash follow
 * the step array element by element.
 */
package de.elvotec.dbaccess.helper.query.filter;

import java.util.Arrays;
import java.util.Map;

/**
 * A path of references: each step is applied to the value the previous step gave. The first step
 * may be a {@link Variable}.
 */
public class Navigate extends FieldRef {
	private static final long serialVersionUID = 1L;

	private final FieldRef[] path;

	public Navigate(FieldRef... path) {
		this.path = path;
	}

	public FieldRef[] getPath() {
		return path;
	}

	@Override
	public Object resolve(Object start, Map<Variable, Object> variables) {
		Object value = start;
		for (FieldRef step : path) {
			// UNBOUND is passed out unchanged, so a chain whose variable is unbound yields
			// UNBOUND, not null.
			if (value == UNBOUND) {
				break;
			}
			// A Variable step takes its value from the bindings and ignores the incoming value, so
			// only member steps stop at null.
			if (step instanceof Variable) {
				value = step.resolve(value, variables);
			} else {
				if (value == null) {
					break;
				}
				value = step.resolve(value, variables);
			}
		}
		return value;
	}

	@Override
	public boolean find(int startClassId, int daoClassId, int memberId) {
		for (FieldRef step : path) {
			if (step.find(startClassId, daoClassId, memberId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Navigate && Arrays.equals(((Navigate) obj).path, path);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(path);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (FieldRef step : path) {
			if (result.length() > 0) {
				result.append('.');
			}
			result.append(step);
		}
		return result.toString();
	}
}
