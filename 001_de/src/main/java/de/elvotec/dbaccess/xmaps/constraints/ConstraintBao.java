package de.elvotec.dbaccess.xmaps.constraints;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.xmaps.constraints.ConstraintConstants;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Business logic common to all {@link Constraint}s. Types: 1 attribute condition, 2 attribute
 * write, 3 expression, 4 user permission.
 */
public class ConstraintBao extends BAOBase
{
	public static final int TYPE_ATTRIBUTE_CONDITION = 1;
	public static final int TYPE_ATTRIBUTE_WRITE = 2;
	public static final int TYPE_EXPRESSION = 3;
	public static final int TYPE_PERMISSION = 4;

	/** Mode of an attribute constraint that writes the attribute instead of checking it. */
	public static final int MODE_WRITE = 1;

	/**
	 * @return a new constraint of the type
	 */
	public static Constraint newConstraint(ConstraintConstants.ConstraintType type)
	{
		// A null type throws NullPointerException from the switch before the default case.
		switch (type)
		{
		case ATTRIBUTE_CONDITION:
			return BAO.AttributeConstraint().newAttributeConstraint();
		// A write constraint is an attribute constraint with mode MODE_WRITE; getType recognises
		// it by that mode alone.
		case ATTRIBUTE_WRITE:
		{
			AttributeConstraint result = BAO.AttributeConstraint().newAttributeConstraint();
			result.setMode(MODE_WRITE);
			return result;
		}
		case EXPRESSION:
			return BAO.ExpressionConstraint().newExpressionConstraint();
		case PERMISSION:
			return BAO.UserPermissionConstraint().newUserPermissionConstraint();
		default:
			throw new IllegalArgumentException("unknown constraint type " + type);
		}
	}

	public int getType(Constraint dao)
	{
		// Checks run in this order, so the first matching interface decides the type.
		if (dao instanceof UserPermissionConstraint)
		{
			return TYPE_PERMISSION;
		}
		if (dao instanceof ExpressionConstraint)
		{
			return TYPE_EXPRESSION;
		}
		if (dao instanceof AttributeConstraint)
		{
			return ((AttributeConstraint) dao).getMode() == MODE_WRITE ? TYPE_ATTRIBUTE_WRITE : TYPE_ATTRIBUTE_CONDITION;
		}
		// 0 for any other constraint; getTypeDescriptionKey maps it to "constraint.type.unknown"
		// and grantsRead grants.
		return 0;
	}

	/**
	 * @return the resource key describing the type, e.g. "constraint.type.expression"
	 */
	public String getTypeDescriptionKey(Constraint dao)
	{
		switch (getType(dao))
		{
		case TYPE_ATTRIBUTE_CONDITION:
			return "constraint.type.attribute";
		case TYPE_ATTRIBUTE_WRITE:
			return "constraint.type.attribute.write";
		case TYPE_EXPRESSION:
			return "constraint.type.expression";
		case TYPE_PERMISSION:
			return "constraint.type.permission";
		default:
			return "constraint.type.unknown";
		}
	}

	/**
	 * @return whether the constraint grants read access in the context (done by the extension of
	 *         its type, for attribute constraints the one of DSHelperProvider; writing attribute
	 *         constraints always grant it)
	 */
	public boolean grantsRead(Constraint dao, ConstraintsEvaluationContext context)
	{
		switch (getType(dao))
		{
		case TYPE_ATTRIBUTE_CONDITION:
			// The attribute extension is looked up through DSHelperProvider, not the extension set
			// on AttributeConstraintBao.
			return DSHelperProvider.get(AttributeConstraintExtension.class).grantsRead(dao, context);
		case TYPE_EXPRESSION:
			return BAO.ExpressionConstraint().getExtension().grantsRead(dao, context);
		case TYPE_PERMISSION:
			return BAO.UserPermissionConstraint().getExtension().grantsRead(dao, context);
		// Reached for writing attribute constraints and for type 0, which both grant read.
		default:
			return true;
		}
	}
}
