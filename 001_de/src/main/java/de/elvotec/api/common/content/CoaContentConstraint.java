package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;

/**
 * A constraint that guards a content; check returns 0 when the session passes it.
 */
public interface CoaContentConstraint {

	/**
	 * Any result but 0 means the session does not pass.
	 */
	int check(CoaSession user);

	String getDescription();

	int getType();

	void setDescription(String description);
}
