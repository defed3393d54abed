/*
 * Declares an expression constraint: its expression text and a prepared form held as an untyped
 * Object.
 */
package de.elvotec.dbaccess.xmaps.constraints;

/**
 * Constraint given as expression.
 */
public interface ExpressionConstraint extends Constraint
{
	String getExpression();

	void setExpression(String value);

	Object getExpressionPrepared();

	void setExpressionPrepared(Object value);
}
