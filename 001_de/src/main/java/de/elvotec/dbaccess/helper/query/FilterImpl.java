package de.elvotec.dbaccess.helper.query;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.query.filter.Combine2;
import de.elvotec.dbaccess.helper.query.filter.CombineN;
import de.elvotec.dbaccess.helper.query.filter.Field;
import de.elvotec.dbaccess.helper.query.filter.FieldFilter;
import de.elvotec.dbaccess.helper.query.filter.FieldRef;
import de.elvotec.dbaccess.helper.query.filter.FilterVisitor;
import de.elvotec.dbaccess.helper.query.filter.Navigate;
import de.elvotec.dbaccess.helper.query.filter.Parameter;
import de.elvotec.dbaccess.helper.query.filter.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of all filters and the factory for them.
 * <p>
 * Members are named by member id; a path of member ids (e.g. <code>eq(36, 4, path)</code>: member 36,
 * then its member 4) navigates through referenced objects, -1 in a path is skipped. Operators:
 * {@link #OP_LIKE} 3, {@link #OP_GT} 5, {@link #OP_LT} 6, {@link #OP_EQ} 7, {@link #OP_GE} 8,
 * {@link #OP_LE} 9, {@link #OP_NE} 10, {@link #OP_CONTAINS} 12, {@link #OP_AND} 15,
 * {@link #OP_OR} 16, {@link #OP_IN} 17. Filters are evaluated on the candidate objects by
 * {@link #evaluate}.
 */
public abstract class FilterImpl implements Filter {
	private static final long serialVersionUID = 1L;

	public static final int OP_EQUALS_IGNORE_CASE = 1;
	public static final int OP_LIKE_IGNORE_CASE = 2;
	public static final int OP_LIKE = 3;
	public static final int OP_GT = 5;
	public static final int OP_LT = 6;
	public static final int OP_EQ = 7;
	public static final int OP_GE = 8;
	public static final int OP_LE = 9;
	public static final int OP_NE = 10;
	public static final int OP_NE_IGNORE_CASE = 11;
	public static final int OP_CONTAINS = 12;
	public static final int OP_AND = 15;
	public static final int OP_OR = 16;
	public static final int OP_IN = 17;

	/**
	 * Receives the variable bindings under which a filter holds.
	 */
	public interface Continuation {
		/**
		 * Return true to end the search with a match; false makes the filter try its further
		 * bindings, if any.
		 */
		boolean apply(Map<Variable, Object> variables);
	}

	/** the end of a chain: the filter holds */
	public static final Continuation TRUE = new Continuation() {
		// Accepts any bindings, so the first binding under which all filters hold ends the search.
		public boolean apply(Map<Variable, Object> variables) {
			return true;
		}
	};

	/**
	 * @return true if there are variable bindings (extending the given ones) under which the
	 * filter holds for the candidate and the continuation accepts
	 */
	public abstract boolean evaluate(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next);

	public abstract Object acceptVisitor(FilterVisitor visitor, Object param);

	/**
	 * Adds the parameters of this filter in order of appearance.
	 */
	public abstract void collectParameters(List<Parameter> result);

	/**
	 * @return true if the filter holds for the candidate
	 */
	public static boolean matches(Filter filter, Object candidate, Map<Parameter, Object> parameters) {
		// A null filter matches every candidate. Each call starts with empty, identity-keyed
		// variable bindings.
		return filter == null || ((FilterImpl) filter).evaluate(candidate, new IdentityHashMap<Variable, Object>(), parameters, TRUE);
	}

	/**
	 * Assigns the given parameter values to the parameters of the filter.
	 *
	 * @param params null, an Object[] (one value per parameter) or a single value
	 */
	public static Map<Parameter, Object> bindParameters(Filter filter, Object params) {
		// Keyed by identity, so two equal parameters of one filter still get separate values.
		Map<Parameter, Object> result = new IdentityHashMap<Parameter, Object>();
		if (filter != null) {
			List<Parameter> parameters = new ArrayList<Parameter>();
			((FilterImpl) filter).collectParameters(parameters);
			// A single value, null included, counts as a one-element array, so null binds every
			// parameter to null. Any object array, e.g. a String[], is spread over the parameters
			// and not bound as one value.
			Object[] values = params instanceof Object[] ? (Object[]) params : new Object[] {params};
			for (int i = 0; i < parameters.size(); i++) {
				// Missing values become null and extra values are ignored. Example: two parameters
				// with {5} bind 5 and null.
				result.put(parameters.get(i), i < values.length ? values[i] : null);
			}
		}
		return result;
	}

	public String toParamString(int daoClassId) {
		// Example: class 12 with filter "#3 op7 x" gives "[12] #3 op7 x".
		return "[" + daoClassId + "] " + toString();
	}

	// ---- factory ----

	public static Parameter param(Class<?> type) {
		// Each call makes a distinct parameter; bindParameters fills them in the order they appear
		// in the filter.
		return new Parameter(type);
	}

	public static Variable var(int daoClassId) {
		return new Variable(daoClassId);
	}

	/**
	 * @return a reference following the given member ids, -1 entries skipped
	 */
	public static FieldRef path(FieldRef start, int... memberIds) {
		List<FieldRef> steps = new ArrayList<FieldRef>();
		if (start != null) {
			steps.add(start);
		}
		for (int memberId : memberIds) {
			if (memberId != -1) {
				steps.add(new Field(memberId));
			}
		}
		// A single step is returned as it is, without a Navigate. Example: path(null, 36, -1, 4)
		// gives Navigate(#36, #4), and path(null, 36) gives #36. With no start and only -1 ids,
		// the result is a Navigate with no steps.
		return steps.size() == 1 ? steps.get(0) : new Navigate(steps.toArray(new FieldRef[steps.size()]));
	}

	public static Filter op(int op, FieldRef ref, Object value) {
		return new FieldFilter(op, ref, value);
	}

	public static Filter op(int op, int memberId, Object value) {
		return new FieldFilter(op, path(null, memberId), value);
	}

	public static Filter op(Variable var, int op, int m1, Object value) {
		return new FieldFilter(op, path(var, m1), value);
	}

	public static Filter op(Variable var, int op, int m1, int m2, Object value) {
		return new FieldFilter(op, path(var, m1, m2), value);
	}

	public static Filter op(Variable var, int op, int m1, int m2, int m3, Object value) {
		return new FieldFilter(op, path(var, m1, m2, m3), value);
	}

	/**
	 * @param op {@link #OP_AND} or {@link #OP_OR}
	 */
	public static Filter op(int op, Filter... filters) {
		// Null filters are dropped before combining, so and(a, null) is just a.
		List<Filter> list = new ArrayList<Filter>();
		if (filters != null) {
			for (Filter filter : filters) {
				if (filter != null) {
					list.add(filter);
				}
			}
		}
		Filter result;
		// No filter left gives null, which matches treats as matching everything. A single filter
		// is returned as it is, and op is ignored.
		if (list.isEmpty()) {
			result = null;
		} else if (list.size() == 1) {
			result = list.get(0);
		} else if (list.size() == 2) {
			// Both Combine2 and CombineN keep the given order, and AND evaluates left to right in
			// it.
			result = new Combine2(op, list.get(0), list.get(1));
		} else {
			result = new CombineN(op, list.toArray(new Filter[list.size()]));
		}
		return result;
	}

	/**
	 * @return the conjunction of the given filters; null entries are left out
	 */
	public static Filter and(Filter... filters) {
		return op(OP_AND, filters);
	}

	public static Filter and(Collection<? extends Filter> filters) {
		// A null collection throws NullPointerException here, while the varargs form accepts null.
		return op(OP_AND, filters.toArray(new Filter[filters.size()]));
	}

	/**
	 * @return the disjunction of the given filters; null entries are left out
	 */
	public static Filter or(Filter... filters) {
		return op(OP_OR, filters);
	}

	public static Filter or(Collection<? extends Filter> filters) {
		return op(OP_OR, filters.toArray(new Filter[filters.size()]));
	}

	/**
	 * A Collection or Object[] value makes this match a member equal to any of its elements.
	 */
	public static Filter eq(int m, Object value) {
		return op(OP_EQ, m, value);
	}

	public static Filter eq(int m1, int m2, Object value) {
		return op(OP_EQ, path(null, m1, m2), value);
	}

	public static Filter eq(int m1, int m2, int m3, Object value) {
		return op(OP_EQ, path(null, m1, m2, m3), value);
	}

	public static Filter eq(FieldRef ref, Object value) {
		return op(OP_EQ, ref, value);
	}

	public static Filter eq(Variable var, int m1, Object value) {
		return op(var, OP_EQ, m1, value);
	}

	public static Filter eq(Variable var, int m1, int m2, Object value) {
		return op(var, OP_EQ, m1, m2, value);
	}

	/**
	 * Persistent objects compare by identity or database id, see FieldFilter.valueEquals.
	 */
	public static Filter eqDAO(int m, DAO dao) {
		return op(OP_EQ, m, dao);
	}

	/**
	 * With a Collection or Object[] value, this holds only when no element equals the member.
	 */
	public static Filter ne(int m, Object value) {
		return op(OP_NE, m, value);
	}

	public static Filter ne(int m1, int m2, Object value) {
		return op(OP_NE, path(null, m1, m2), value);
	}

	/**
	 * The ordering operators never match when the member or the value is null.
	 */
	public static Filter lt(int m, Object value) {
		return op(OP_LT, m, value);
	}

	public static Filter lt(int m1, int m2, Object value) {
		return op(OP_LT, path(null, m1, m2), value);
	}

	public static Filter le(int m, Object value) {
		return op(OP_LE, m, value);
	}

	public static Filter le(int m1, int m2, Object value) {
		return op(OP_LE, path(null, m1, m2), value);
	}

	public static Filter gt(int m, Object value) {
		return op(OP_GT, m, value);
	}

	public static Filter gt(int m1, int m2, Object value) {
		return op(OP_GT, path(null, m1, m2), value);
	}

	public static Filter ge(int m, Object value) {
		return op(OP_GE, m, value);
	}

	public static Filter ge(int m1, int m2, Object value) {
		return op(OP_GE, path(null, m1, m2), value);
	}

	/**
	 * @param pattern a pattern with * (any characters) and ? (one character)
	 */
	public static Filter stringLike(int m, String pattern) {
		// % and _ work like * and ?; every other character matches only itself.
		return op(OP_LIKE, m, pattern);
	}

	public static Filter stringLike(int m1, int m2, String pattern) {
		return op(OP_LIKE, path(null, m1, m2), pattern);
	}

	public static Filter stringLikeIgnoreCase(int m, String pattern) {
		return op(OP_LIKE_IGNORE_CASE, m, pattern);
	}

	public static Filter stringLikeIgnoreCase(int m1, int m2, String pattern) {
		return op(OP_LIKE_IGNORE_CASE, path(null, m1, m2), pattern);
	}

	/**
	 * Compares the toString forms; null on either side never matches.
	 */
	public static Filter stringEqualsIgnoreCase(int m, Object value) {
		return op(OP_EQUALS_IGNORE_CASE, m, value);
	}

	public static Filter stringEqualsIgnoreCase(int m1, int m2, Object value) {
		return op(OP_EQUALS_IGNORE_CASE, path(null, m1, m2), value);
	}

	/**
	 * @return a filter binding the variable to an element of the collection member
	 */
	public static Filter collectionContains(int m, Object varOrValue) {
		// If varOrValue is a Variable not yet bound, each element is tried as its binding.
		// Otherwise the collection must hold an element equal to the value.
		return op(OP_CONTAINS, m, varOrValue);
	}

	public static Filter collectionContains(FieldRef ref, Object varOrValue) {
		return op(OP_CONTAINS, ref, varOrValue);
	}

	public static Filter collectionContains(Variable var, int m, Object varOrValue) {
		return op(var, OP_CONTAINS, m, varOrValue);
	}
}
