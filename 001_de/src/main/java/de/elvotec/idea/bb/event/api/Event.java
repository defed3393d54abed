package de.elvotec.idea.bb.event.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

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

	/**
	 * @return the parameters an action that calls a method (or rule) gets from the event; none by
	 *         default
	 */
	default Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
		// The empty map cannot be changed; an action that puts into it fails with
		// UnsupportedOperationException, so events whose actions write parameters must override
		// this.
		return Collections.emptyMap();
	}

	/**
	 * Takes back into the event context what such an action changed in the parameter map; nothing
	 * by default.
	 */
	default void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
	}
}
