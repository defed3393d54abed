package de.elvotec.api.common.content;

/**
 * A constraint given as an expression.
 */
public interface CoaExpressionConstraint extends CoaContentConstraint {

	String getExpression();

	/**
	 * IllegalArgumentException is unchecked; declaring it marks that an expression can be
	 * rejected.
	 */
	void setExpression(String expression) throws IllegalArgumentException;
}
