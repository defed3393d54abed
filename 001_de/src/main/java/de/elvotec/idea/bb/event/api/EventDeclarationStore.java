package de.elvotec.idea.bb.event.api;

import java.util.List;
import java.util.Set;

/**
 * Finds the actions declared (system, project, content, content group, import task or import
 * definition wide) for a fired event; set at start with FireEventUtils.config.
 */
public interface EventDeclarationStore {

	/**
	 * @param excludedParams names of constraint parameters not to compare, may be null
	 * @return the declared actions whose constraints match the event context, never null
	 */
	List<EventAction> lookup(Event event, EventContext eventCtx, Set<String> excludedParams);
}
