package de.elvotec.idea.util;

import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Evaluates the compare operators of attribute conditions (operator indexes 0-15 of
 * AttributeConstants.OPERATOR_LIST): contains, eq, eqmulti, ne, gt, ge, lt, le, containsany,
 * containsall, existsinany, existsinall and their negations. A result of 0 means the condition
 * holds, 1 that it does not, -1 an unknown operator.
 */
public class ParameterProcessor {

	/** Separator of several values in one condition value. */
	public static final String VALUE_SEPARATOR = ";";

	/**
	 * Compares the values of the attribute named by the name bean with the value.
	 *
	 * @param value one condition value (String) or a value list (String[])
	 * @param defaultValue the value of an attribute that is not set, or null
	 */
	public int getResult(ParameterHandler handler, NameBean nameBean, int operatorIndex, Object value, String defaultValue) {
		// A name bean index >= 0 selects one value; otherwise all values are compared.
		String[] values = null;
		if (handler != null && nameBean != null) {
			String name = nameBean.getRawAttributeName();
			if (nameBean.getIndex() >= 0) {
				String single = handler.getParameter(name, nameBean.getIndex());
				values = single == null ? null : new String[] { single };
			} else {
				values = handler.getParameterValues(name);
			}
		}
		// The default applies to an unset or empty attribute, not to one whose values are empty
		// strings.
		if ((values == null || values.length == 0) && defaultValue != null) {
			values = new String[] { defaultValue };
		}
		return getResult(values, operatorIndex, value);
	}

	/**
	 * @return true for the operators that compare value lists (eqmulti, containsany ... notexistsinall)
	 */
	public boolean isMulitValueOperation(int operatorIndex) {
		// Must match the operator set in split(), or a String value would be split for one check
		// and not the other.
		return operatorIndex == 2 || (operatorIndex >= 8 && operatorIndex <= 15);
	}

	/**
	 * Compares a value list with a value that is either a list (String[]) or one condition value
	 * (String, split like the value of a condition).
	 */
	public int getResult(String[] values1, int operatorIndex, Object values2) {
		// A String is split at ';' only for multi-value operators, e.g. "a; b" gives [a, b] with
		// operator 8 but stays "a; b" with operator 1.
		String[] right = values2 instanceof String ? split((String) values2, operatorIndex) : (String[]) values2;
		return getResult(values1, operatorIndex, right);
	}

	/**
	 * Compares two value lists.
	 */
	public int getResult(String[] values1, int operatorIndex, String[] values2) {
		List<String> left = values1 == null ? new ArrayList<>() : Arrays.asList(values1);
		List<String> right = values2 == null ? new ArrayList<>() : Arrays.asList(values2);
		String first = left.isEmpty() ? null : left.get(0);
		// Single-value operators compare only the first value on each side. A missing right side
		// counts as "".
		String other = right.isEmpty() ? "" : right.get(0);
		boolean result;
		switch (operatorIndex) {
			case 0:
				result = false;
				for (String v : left) {
					// Holds if any left value contains the right one; with "" every non-null value
					// matches.
					result |= v != null && v.contains(other);
				}
				break;
			case 1:
				result = first != null && first.equals(other);
				break;
			case 2:
				result = new HashSet<>(left).equals(new HashSet<>(right));
				break;
			case 3:
				// ne holds for an attribute that is not set.
				result = first == null || !first.equals(other);
				break;
			case 4:
				result = first != null && compare(first, other) > 0;
				break;
			case 5:
				result = first != null && compare(first, other) >= 0;
				break;
			case 6:
				result = first != null && compare(first, other) < 0;
				break;
			case 7:
				result = first != null && compare(first, other) <= 0;
				break;
			case 8:
			case 12:
				result = containsAny(left, right);
				break;
			case 9:
			case 13:
				// An empty right list makes containsall false, not true.
				result = !right.isEmpty() && new HashSet<>(left).containsAll(right);
				break;
			case 10:
			case 14:
				// The roles are swapped: holds if a right value occurs in the left list.
				result = containsAny(right, left);
				break;
			case 11:
			case 15:
				result = !left.isEmpty() && new HashSet<>(right).containsAll(left);
				break;
			default:
				return -1;
		}
		// Operators 12-15 reuse 8-11 and negate the result.
		if (operatorIndex >= 12 && operatorIndex <= 15) {
			result = !result;
		}
		return result ? 0 : 1;
	}

	private static boolean containsAny(List<String> values, List<String> candidates) {
		Set<String> set = new HashSet<>(values);
		for (String candidate : candidates) {
			if (set.contains(candidate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares numerically if both are numbers, else as strings.
	 */
	private static int compare(String a, String b) {
		try {
			// Compares as numbers when both parse, e.g. "10" > "9", while string order would give
			// "10" < "9". Otherwise compares as strings.
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException ex) {
			return a.compareTo(b);
		}
	}

	private static String[] split(String value, int operatorIndex) {
		if (value == null) {
			return new String[0];
		}
		if (operatorIndex == 2 || (operatorIndex >= 8 && operatorIndex <= 15)) {
			List<String> parts = new ArrayList<>();
			// The limit -1 keeps trailing empty parts: "a;" gives [a, ""].
			for (String part : value.split(VALUE_SEPARATOR, -1)) {
				parts.add(part.trim());
			}
			return parts.toArray(new String[0]);
		}
		return new String[] { value };
	}
}
