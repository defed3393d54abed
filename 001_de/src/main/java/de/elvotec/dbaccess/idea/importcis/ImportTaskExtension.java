package de.elvotec.dbaccess.idea.importcis;

import de.elvotec.idea.bb.event.api.EventContext;

/**
 * Hooks the persistence layer calls back into for import tasks. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface ImportTaskExtension
{
	/**
	 * Called on every ImportTaskImpl.getEventContext call; the result is not kept there.
	 */
	EventContext createEventContext(ImportTask dao);
}
