package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Creates the context in which the constraints of a content are evaluated.
 */
public interface ConstraintsFilterExtension {

	/**
	 * Reached through ConstraintsFilter.createContext once set there with setExtension.
	 */
	ConstraintsEvaluationContext createContext(Requestor requestor, StandardContent content);
}
