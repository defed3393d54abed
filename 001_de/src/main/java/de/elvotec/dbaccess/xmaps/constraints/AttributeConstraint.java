package de.elvotec.dbaccess.xmaps.constraints;

/**
 * Constraint comparing a user attribute with a value.
 */
public interface AttributeConstraint extends Constraint
{
	String getAttribute();

	void setAttribute(String value);

	int getMode();

	void setMode(int value);

	/**
	 * Index into AttributeConstraintBao.OPERATORS, e.g. 0 is "==" and 8 is "exists".
	 */
	int getOperatorIndex();

	void setOperatorIndex(int value);

	String getStringValue();

	void setStringValue(String value);
}
