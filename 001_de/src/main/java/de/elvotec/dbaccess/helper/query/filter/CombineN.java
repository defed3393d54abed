/*
 * Joins an array of filters: OR tries them in order and stops at the first success, while AND
 * chains them through nested continuations built by evaluateFrom.
 */
package de.elvotec.dbaccess.helper.query.filter;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;

import java.util.List;
import java.util.Map;

/**
 * Several filters joined by AND ({@link FilterImpl#OP_AND}) or OR ({@link FilterImpl#OP_OR}).
 */
public class CombineN extends FilterImpl {
	private static final long serialVersionUID = 1L;

	private final int op;
	private final Filter[] filters;

	public CombineN(int op, Filter[] filters) {
		this.op = op;
		this.filters = filters;
	}

	public int getOp() {
		return op;
	}

	public Filter[] getFilter() {
		return filters;
	}

	@Override
	public boolean evaluate(Object candidate, Map<Variable, Object> variables, Map<Parameter, Object> parameters, Continuation next) {
		if (op == OP_OR) {
			for (Filter filter : filters) {
				if (((FilterImpl) filter).evaluate(candidate, variables, parameters, next)) {
					return true;
				}
			}
			return false;
		}
		// With an empty array, AND calls next directly and OR returns false.
		return evaluateFrom(0, candidate, variables, parameters, next);
	}

	/**
	 * Evaluates filters[index] with a continuation that moves on to index + 1 using the bindings
	 * just made; once index passes the end, next sees the bindings of all filters. For three
	 * filters a, b and c this nests as a, then b, then c, then next, so a failure in c makes b and
	 * a try other bindings.
	 */
	private boolean evaluateFrom(final int index, final Object candidate, Map<Variable, Object> variables, final Map<Parameter, Object> parameters, final Continuation next) {
		if (index >= filters.length) {
			return next.apply(variables);
		}
		return ((FilterImpl) filters[index]).evaluate(candidate, variables, parameters, new Continuation() {
			public boolean apply(Map<Variable, Object> bound) {
				return evaluateFrom(index + 1, candidate, bound, parameters, next);
			}
		});
	}

	@Override
	public Object acceptVisitor(FilterVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	@Override
	public void collectParameters(List<Parameter> result) {
		for (Filter filter : filters) {
			((FilterImpl) filter).collectParameters(result);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("(");
		for (int i = 0; i < filters.length; i++) {
			if (i > 0) {
				result.append(op == OP_OR ? " || " : " && ");
			}
			result.append(filters[i]);
		}
		return result.append(')').toString();
	}
}
