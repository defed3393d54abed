package de.elvotec.idea.bb.event.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for event parameters.
 */
public final class EventParameterHelper {

	private EventParameterHelper() {
	}

	/**
	 * @return the parameters by name, in the order of the list; null gives an empty map
	 */
	public static Map<String, EventParameter> eventParameterListToMap(List<EventParameter> parameters) {
		Map<String, EventParameter> result = new LinkedHashMap<String, EventParameter>();
		if (parameters != null) {
			for (EventParameter parameter : parameters) {
				if (parameter != null) {
					// A later parameter of the same name replaces the earlier one but keeps its
					// position; null entries are skipped.
					result.put(parameter.getName(), parameter);
				}
			}
		}
		return result;
	}
}
