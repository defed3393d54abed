/*
 * Evaluates one comparison between a referenced member and a value and supplies the shared
 * comparison rules. evaluate resolves the left side from the candidate, resolves the right side
 * from a constant, a bound parameter or another reference, and applies compare; OP_CONTAINS goes
 * through evaluateContains instead, which can bind a variable to each collection element. Dates,
 * enums, characters and locales are normalised to milliseconds, name or string before equality and
 * ordering.
 */
package de.elvotec.dbaccess.helper.query.filter;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.query.FilterImpl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A condition on one referenced value: <code>field op value</code>. The value may be a constant, a
 * {@link Parameter}, a {@link Variable} or another {@link FieldRef}; for {@link FilterImpl#OP_IN}
 * an array or collection of constants.
 */
public class FieldFilter extends FilterImpl {
	private static final long serialVersionUID = 1L;

	private final int op;
	private final FieldRef fieldId;
	private final Object value;

	public FieldFilter(int op, FieldRef fieldId, Object value) {
		this.op = op;
		this.fieldId = fieldId;
		this.value = value;
	}

	public int getOp() {
		return op;
	}

	public FieldRef getFieldId() {
		return fieldId;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Object acceptVisitor(FilterVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	@Override
	public void collectParameters(List<Parameter> result) {
		// Only a Parameter held directly as the value counts; constants and references add
		// nothing, so the positional binding in bindParameters skips them.
		if (value instanceof Parameter) {
			result.add((Parameter) value);
		}
	}

	@Override
	public boolean evaluate(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next) {
		Object left = fieldId.resolve(candidate, variables);
		if (left == FieldRef.UNBOUND) {
			return false;
		}
		if (op == OP_CONTAINS) {
			return evaluateContains(left, variables, parameters, next);
		}
		Object right = resolveValue(candidate, variables, parameters);
		if (right == FieldRef.UNBOUND) {
			return false;
		}
		boolean result;
		// When the member is a collection and the value is not, one matching element is enough:
		// with left [1, 2], OP_EQ 2 holds, and OP_NE 2 also holds because 1 differs.
		if (left instanceof Collection && !(right instanceof Collection)) {
			// a multi valued member holds if one of its elements does
			result = false;
			for (Object element : (Collection<?>) left) {
				if (compare(op, element, right)) {
					result = true;
					break;
				}
			}
		} else {
			result = compare(op, left, right);
		}
		// next runs only after the comparison holds and gets the unchanged bindings, since a plain
		// comparison binds nothing.
		return result && next.apply(variables);
	}

	private Object resolveValue(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters) {
		Object result = value;
		if (value instanceof Parameter) {
			result = parameters == null ? null : parameters.get(value);
		} else if (value instanceof FieldRef) {
			// A Variable is resolved with a null start instead of the candidate; any other
			// reference starts at the candidate.
			result = ((FieldRef) value).resolve(value instanceof Variable ? null : candidate, variables);
		}
		return result;
	}

	private boolean evaluateContains(Object collection, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next) {
		Collection<?> elements = toCollection(collection);
		if (elements == null) {
			return false;
		}
		// A variable not yet bound is bound in turn to each element, each time in a fresh copy of
		// the bindings, so a rejected element leaves no trace for the next try or in the caller's
		// map; the first element that next accepts ends the search with true.
		if (value instanceof Variable && !variables.containsKey(value)) {
			for (Object element : new ArrayList<Object>(elements)) {
				Map<Variable, Object> bound = new HashMap<Variable, Object>(variables);
				bound.put((Variable) value, element);
				if (next.apply(bound)) {
					return true;
				}
			}
			return false;
		}
		// Otherwise the value is a constant, a parameter or an already bound variable, and next is
		// called once if any element equals it.
		Object right = resolveValue(null, variables, parameters);
		for (Object element : elements) {
			if (valueEquals(element, right)) {
				return next.apply(variables);
			}
		}
		return false;
	}

	/**
	 * Maps and arrays are read as collections too (map values, and array elements by reflection,
	 * so primitive arrays work); anything else, null included, gives null.
	 */
	private static Collection<?> toCollection(Object value) {
		Collection<?> result = null;
		if (value instanceof Collection) {
			result = (Collection<?>) value;
		} else if (value instanceof Map) {
			result = ((Map<?, ?>) value).values();
		} else if (value != null && value.getClass().isArray()) {
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
			result = list;
		}
		return result;
	}

	/**
	 * @return true if <code>left op right</code> holds
	 */
	public static boolean compare(int op, Object left, Object right) {
		switch (op) {
			case OP_EQ:
				// A collection or Object[] on the right makes EQ a membership test and NE its
				// negation.
				return anyOf(right) ? in(left, right) : valueEquals(left, right);
			case OP_NE:
				return !(anyOf(right) ? in(left, right) : valueEquals(left, right));
			case OP_IN:
				return in(left, right);
			case OP_GT:
				// Null on either side makes the four ordering operators false, though
				// compareValues itself would order null first.
				return compareValues(left, right) > 0 && left != null && right != null;
			case OP_GE:
				return compareValues(left, right) >= 0 && left != null && right != null;
			case OP_LT:
				return compareValues(left, right) < 0 && left != null && right != null;
			case OP_LE:
				return compareValues(left, right) <= 0 && left != null && right != null;
			case OP_LIKE:
				return like(left, right, false);
			case OP_LIKE_IGNORE_CASE:
				return like(left, right, true);
			case OP_EQUALS_IGNORE_CASE:
				return left != null && right != null && left.toString().equalsIgnoreCase(right.toString());
			case OP_NE_IGNORE_CASE:
				return !compare(OP_EQUALS_IGNORE_CASE, left, right);
			default:
				throw new IllegalArgumentException("unknown filter operator " + op);
		}
	}

	private static boolean anyOf(Object value) {
		return value instanceof Collection || (value instanceof Object[]);
	}

	private static boolean in(Object left, Object values) {
		Collection<?> elements = toCollection(values);
		if (elements == null) {
			// A right side that is no collection, map or array reduces to plain equality.
			return valueEquals(left, values);
		}
		for (Object element : elements) {
			if (valueEquals(left, element)) {
				return true;
			}
		}
		return false;
	}

	private static boolean like(Object left, Object pattern, boolean ignoreCase) {
		if (left == null || pattern == null) {
			return false;
		}
		Collection<?> patterns = toCollection(pattern);
		if (patterns != null) {
			for (Object p : patterns) {
				if (like(left, p, ignoreCase)) {
					return true;
				}
			}
			return false;
		}
		// Each * or % becomes .*, each ? or _ a single-character dot, and every other character is
		// quoted; the match must cover the whole string. So "a*b?" matches "axxbc" but not "ab",
		// and DOTALL lets * span line breaks.
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toString().toCharArray()) {
			if (c == '*' || c == '%') {
				regex.append(".*");
			} else if (c == '?' || c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		return Pattern.compile(regex.toString(), flags).matcher(left.toString()).matches();
	}

	private static Object normalize(Object value) {
		Object result = value;
		if (value instanceof Date) {
			result = Long.valueOf(((Date) value).getTime());
		} else if (value instanceof Enum) {
			result = ((Enum<?>) value).name();
		} else if (value instanceof Character) {
			result = value.toString();
		} else if (value instanceof Locale) {
			result = value.toString();
		}
		return result;
	}

	/**
	 * @return true if both values are equal; numbers are compared by value, persistent objects by
	 * identity or database id
	 */
	public static boolean valueEquals(Object left, Object right) {
		if (left == null || right == null) {
			return left == right;
		}
		// If either side is a DAO, both are reduced with DAOBase.getRoot and then match by
		// identity or, when both are DAOs, by dbEquals.
		if (left instanceof DAO || right instanceof DAO) {
			Object l = DAOBase.getRoot(left);
			Object r = DAOBase.getRoot(right);
			return l == r || (l instanceof DAO && r instanceof DAO && ((DAO) l).dbEquals((DAO) r));
		}
		Object l = normalize(left);
		Object r = normalize(right);
		if (l instanceof Number && r instanceof Number) {
			return compareNumbers((Number) l, (Number) r) == 0;
		}
		// A number and a string compare by text, so 5 equals "5" but 5.0 does not, since it prints
		// as "5.0".
		if (l instanceof Number && r instanceof String || l instanceof String && r instanceof Number) {
			return l.toString().equals(r.toString());
		}
		if (l instanceof byte[] && r instanceof byte[]) {
			return Arrays.equals((byte[]) l, (byte[]) r);
		}
		return l.equals(r);
	}

	/**
	 * Compares two values; null sorts before everything else.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static int compareValues(Object left, Object right) {
		if (left == null || right == null) {
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		Object l = normalize(left);
		Object r = normalize(right);
		if (l instanceof Number && r instanceof Number) {
			return compareNumbers((Number) l, (Number) r);
		}
		// compareTo is used only when r is an instance of l's class; otherwise the text forms are
		// compared, so Integer 10 against "9" compares "10" with "9" and sorts first.
		if (l instanceof Comparable && l.getClass().isInstance(r)) {
			return ((Comparable) l).compareTo(r);
		}
		return l.toString().compareTo(r.toString());
	}

	private static int compareNumbers(Number l, Number r) {
		// Any float or double side compares as double, so Integer 3 equals Double 3.0; otherwise
		// BigDecimal compares by value ignoring scale, so 1.50 equals 1.5; all other numbers
		// compare as long.
		if ((l instanceof Double || l instanceof Float || r instanceof Double || r instanceof Float)) {
			return Double.compare(l.doubleValue(), r.doubleValue());
		}
		if (l instanceof BigDecimal || r instanceof BigDecimal) {
			return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
		}
		return Long.compare(l.longValue(), r.longValue());
	}

	@Override
	public String toString() {
		Object shown = value;
		if (value instanceof Object[]) {
			shown = Arrays.toString((Object[]) value);
		}
		return fieldId + " op" + op + " " + shown;
	}
}
