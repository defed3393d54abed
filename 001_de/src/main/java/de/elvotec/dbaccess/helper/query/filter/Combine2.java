/*
 * Holds two filters and evaluates them as OR or AND, reports itself to a FilterVisitor, and
 * collects the parameters of the first filter before those of the second.
 */
package de.elvotec.dbaccess.helper.query.filter;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;

import java.util.List;
import java.util.Map;

/**
 * Two filters joined by AND ({@link FilterImpl#OP_AND}) or OR ({@link FilterImpl#OP_OR}).
 */
public class Combine2 extends FilterImpl {
	private static final long serialVersionUID = 1L;

	private final int op;
	private final Filter filter1;
	private final Filter filter2;

	public Combine2(int op, Filter filter1, Filter filter2) {
		this.op = op;
		this.filter1 = filter1;
		this.filter2 = filter2;
	}

	public int getOp() {
		return op;
	}

	public Filter getFilter1() {
		return filter1;
	}

	public Filter getFilter2() {
		return filter2;
	}

	@Override
	public boolean evaluate(final Object candidate, Map<Variable, Object> variables, final Map<Parameter, Object> parameters, final Continuation next) {
		// Any op but OP_OR acts as AND. Both OR branches share the continuation, and the second
		// runs only when the first yields no accepted binding.
		if (op == OP_OR) {
			return ((FilterImpl) filter1).evaluate(candidate, variables, parameters, next)
					|| ((FilterImpl) filter2).evaluate(candidate, variables, parameters, next);
		}
		// AND runs filter2 inside the continuation of filter1, so bindings made by filter1 (for
		// example a variable bound by collectionContains) reach filter2, and if filter2 rejects
		// one binding, filter1 can try its next element.
		return ((FilterImpl) filter1).evaluate(candidate, variables, parameters, new Continuation() {
			public boolean apply(Map<Variable, Object> bound) {
				return ((FilterImpl) filter2).evaluate(candidate, bound, parameters, next);
			}
		});
	}

	@Override
	public Object acceptVisitor(FilterVisitor visitor, Object param) {
		return visitor.visit(this, param);
	}

	@Override
	public void collectParameters(List<Parameter> result) {
		((FilterImpl) filter1).collectParameters(result);
		((FilterImpl) filter2).collectParameters(result);
	}

	@Override
	public String toString() {
		return "(" + filter1 + (op == OP_OR ? " || " : " && ") + filter2 + ")";
	}
}
