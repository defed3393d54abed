package de.elvotec.api.common.connector;

import de.elvotec.api.common.content.CoaContent;

/**
 * One hit of a target dynament.
 */
public interface TargetDynamentResultItem {

	CoaContent getCoaContent();

	/**
	 * Each hit carries a constraint mode beside its content.
	 */
	int getConstraintMode();
}
