package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Hooks the persistence layer calls back into for attribute constraints. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface AttributeConstraintExtension
{
	/**
	 * True if the constraint allows reading in the given evaluation context.
	 */
	boolean grantsRead(Constraint constraint, ConstraintsEvaluationContext evaluationContext);
}
