package de.elvotec.api.common.content;

/**
 * A constraint on an attribute value of the user: path, operator (an index of the attribute operators) and value.
 */
public interface CoaAttributeConstraint extends CoaContentConstraint {

	String getAttributePath();

	/**
	 * An index into the attribute operators, not an operator symbol.
	 */
	int getOperator();

	String getValue();

	void setAttributePath(String attributePath);

	void setOperator(int iOperator);

	void setValue(String value);
}
