/*
 * Business helpers for attribute constraints: they create the field-backed implementation, pass
 * values to its setters, and render the operator name and a report string. The extension is set
 * from outside and is only stored and returned here. ConstraintBao.grantsRead looks up the
 * attribute extension through DSHelperProvider, not through this field.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link AttributeConstraint}: compares a user attribute with a value using one
 * of the operators (index into {@link #OPERATORS}).
 */
public class AttributeConstraintBao extends BAOBase
{
	/** The operators by operator index. */
	public static final String[] OPERATORS = {"==", "!=", "<", "<=", ">", ">=", "contains", "!contains", "exists", "!exists"};

	private AttributeConstraintExtension extension;

	public void setExtension(AttributeConstraintExtension extension)
	{
		this.extension = extension;
	}

	public AttributeConstraintExtension getExtension()
	{
		return extension;
	}

	public AttributeConstraint newAttributeConstraint()
	{
		return new AttributeConstraintImpl();
	}

	/**
	 * Each setter writes through the object's interceptor chain, whose layer 0 also marks the
	 * member as changed.
	 */
	public void setMode(AttributeConstraint dao, int mode)
	{
		dao.setMode(mode);
	}

	public void setOperatorIndex(AttributeConstraint dao, int index)
	{
		dao.setOperatorIndex(index);
	}

	public void setAttribute(AttributeConstraint dao, String attribute)
	{
		dao.setAttribute(attribute);
	}

	public void setStringValue(AttributeConstraint dao, String value)
	{
		dao.setStringValue(value);
	}

	public String getOperatorName(AttributeConstraint dao)
	{
		int index = dao.getOperatorIndex();
		// An index outside 0 to 9 falls back to its number. For example, 2 gives "<", while 10
		// gives "10" and -1 gives "-1".
		return index >= 0 && index < OPERATORS.length ? OPERATORS[index] : Integer.toString(index);
	}

	public String reportToString(AttributeConstraint dao)
	{
		// Null values print as "null", e.g. "AttributeConstraint[lang == de, mode=0]".
		return "AttributeConstraint[" + dao.getAttribute() + " " + getOperatorName(dao) + " " + dao.getStringValue()
				+ ", mode=" + dao.getMode() + "]";
	}
}
