package de.elvotec.dbaccess.helper.query.filter;

/**
 * Visits the nodes of a filter (see FilterImpl.acceptVisitor).
 */
public interface FilterVisitor {

	/**
	 * There is one overload per filter node type; the visitor decides what param and the result
	 * mean.
	 */
	Object visit(FieldFilter filter, Object param);

	Object visit(Combine2 combine2, Object param);

	Object visit(CombineN combineN, Object param);
}
