package de.elvotec.idea.bb.event.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the {@link Event} of an event name and the resource key of its display name.
 * Event names without an event type of their own get the plain event, which runs the declared
 * actions as they are.
 */
public final class EventFactory {

	private static final EventFactory INSTANCE = new EventFactory();

	/**
	 * One stateless instance serves every event name that has no event type of its own.
	 */
	private static final Event PLAIN_EVENT = new Event() {
		@Override
		public List<EventAction> expandEventContextAndActionList(EventContext ctx, List<EventAction> actionList) {
			// A new list on each call, so callers may change it without touching the declaration's
			// list; null gives an empty list.
			return actionList == null ? new ArrayList<EventAction>() : new ArrayList<EventAction>(actionList);
		}
	};

	private EventFactory() {
	}

	public static EventFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the event of the name (see EventNameMappings), the plain event for a name without one
	 */
	public Event getEventInstance(String eventName) {
		Event result = de.elvotec.idea.bb.event.EventFactory.getInstance().getEventInstance(eventName);
		return result != null ? result : PLAIN_EVENT;
	}

	/**
	 * @return the resource key of the display name of the event; for a name without one the event
	 *         name itself, "" for none
	 */
	public String getResourceKey(String eventName) {
		String result = de.elvotec.idea.bb.event.EventFactory.getInstance().getResourceKey(eventName);
		// Without a mapped key the event name is the key, e.g. "" for "x" gives "x"; a null name
		// then gives "".
		return result.length() > 0 ? result : eventName != null ? eventName : "";
	}
}
