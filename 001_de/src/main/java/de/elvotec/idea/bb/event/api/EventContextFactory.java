/*
 * Creates new event contexts backed by a private class that keeps values in a HashMap and error
 * messages in a list in the order they are added. The severity lookup scans that list for the
 * lowest error code. The error code lookup builds on it and falls back to 0 when nothing was
 * added.
 */
package de.elvotec.idea.bb.event.api;

import de.elvotec.idea.bb.event.model.EventActionErrorMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates event contexts.
 */
public final class EventContextFactory {

	private EventContextFactory() {
	}

	/**
	 * @return a new, empty event context
	 */
	public static EventContext newInstance() {
		return new MapEventContext();
	}

	/**
	 * An event context that keeps its values in a map.
	 */
	private static final class MapEventContext implements EventContext, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * A HashMap accepts null values, so containsKey can tell a stored null from a missing key,
		 * which getValue alone cannot.
		 */
		private final Map<String, Object> values = new HashMap<String, Object>();
		private final List<EventActionErrorMessage> errorMessages = new ArrayList<EventActionErrorMessage>();

		@Override
		@SuppressWarnings("unchecked")
		public <T> T getValue(String key) {
			return (T) values.get(key);
		}

		@Override
		public boolean containsKey(String key) {
			return values.containsKey(key);
		}

		@Override
		public Object putValue(String key, Object value) {
			return values.put(key, value);
		}

		@Override
		public Object removeValue(String key) {
			return values.remove(key);
		}

		@Override
		public void addEventActionErrorMessage(EventActionErrorMessage message) {
			errorMessages.add(message);
		}

		@Override
		public boolean hasEventActionErrorMessages() {
			return !errorMessages.isEmpty();
		}

		@Override
		public int getHighestErrorCode() {
			EventActionErrorMessage message = getHighestEventActionErrorMessage();
			return message == null ? 0 : message.getErrorCode();
		}

		@Override
		public EventActionErrorMessage getHighestEventActionErrorMessage() {
			EventActionErrorMessage result = null;
			for (EventActionErrorMessage message : errorMessages) {
				// The strict less-than keeps the earliest message on ties: for codes -3, -7, -7
				// the result is the first -7 message.
				if (result == null || message.getErrorCode() < result.getErrorCode()) {
					result = message;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			// Only the keys are printed, not their values.
			return "EventContext" + values.keySet();
		}
	}
}
