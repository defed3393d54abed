package de.elvotec.idea.bb.event.api;

import java.util.List;

/**
 * An event type: before the actions declared for an event run, the event may add values to the
 * event context and change the list of actions.
 */
public interface Event {

	/**
	 * @param ctx the context of the fired event; it holds the event object
	 * @param actionList the actions declared for the event, may be null
	 * @return the actions to run, in order
	 */
	List<EventAction> expandEventContextAndActionList(EventContext ctx, List<EventAction> actionList);
}
