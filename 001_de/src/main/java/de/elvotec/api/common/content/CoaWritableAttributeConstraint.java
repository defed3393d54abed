package de.elvotec.api.common.content;

/**
 * A constraint on a writable attribute: path, operator and value.
 */
public interface CoaWritableAttributeConstraint extends CoaContentConstraint {

	String getAttributePath();

	/**
	 * The operator is a plain int; its codes are not defined here.
	 */
	int getOperator();

	String getValue();

	void setAttributePath(String path);

	void setOperator(int operator);

	void setValue(String value);
}
