/*
 * Creates expression constraints, keeps each expression and its prepared form in step, and formats
 * constraints for reports. It also holds an extension object that it only stores and returns.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link ExpressionConstraint}.
 */
public class ExpressionConstraintBao extends BAOBase
{
	private ExpressionConstraintExtension extension;

	public void setExtension(ExpressionConstraintExtension extension)
	{
		this.extension = extension;
	}

	public ExpressionConstraintExtension getExtension()
	{
		return extension;
	}

	public ExpressionConstraint newExpressionConstraint()
	{
		return new ExpressionConstraintImpl();
	}

	/**
	 * Sets the expression and drops the prepared form of the old one.
	 */
	public void setExpression(ExpressionConstraint dao, String expression)
	{
		dao.setExpression(expression);
		// Clearing the prepared form stops a form built from the old expression from being used
		// with the new text.
		dao.setExpressionPrepared(null);
	}

	public String reportToString(Constraint dao)
	{
		if (dao instanceof ExpressionConstraint)
		{
			return "ExpressionConstraint[" + ((ExpressionConstraint) dao).getExpression() + "]";
		}
		return String.valueOf(dao);
	}
}
