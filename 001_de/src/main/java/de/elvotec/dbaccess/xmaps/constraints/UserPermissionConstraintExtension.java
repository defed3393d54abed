package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Hooks the persistence layer calls back into for user permission constraints. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface UserPermissionConstraintExtension
{
	/**
	 * Returns whether the given constraint grants read access in the given evaluation context.
	 */
	boolean grantsRead(Constraint superDao, ConstraintsEvaluationContext icontext);
}
