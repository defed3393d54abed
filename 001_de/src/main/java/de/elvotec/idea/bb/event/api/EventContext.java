package de.elvotec.idea.bb.event.api;

import de.elvotec.idea.bb.event.model.EventActionErrorMessage;

/**
 * The values an event hands to its actions (e.g. the event object, its name and the session,
 * see the eventctx-param-key values) and the error messages the actions leave.
 */
public interface EventContext {

	/**
	 * @return the value stored under the key, null if there is none
	 */
	<T> T getValue(String key);

	/**
	 * @return whether a value (null too) is stored under the key
	 */
	boolean containsKey(String key);

	/**
	 * @return the value stored before under the key
	 */
	Object putValue(String key, Object value);

	/**
	 * @return the value that was stored under the key
	 */
	Object removeValue(String key);

	/**
	 * Notes an error of an event action.
	 */
	void addEventActionErrorMessage(EventActionErrorMessage message);

	/**
	 * Notes an error of an event action (see {@link #addEventActionErrorMessage}).
	 */
	default void addErrorMessage(String actionName, String msg, int errorCode) {
		// The arguments are reordered here: the message takes the error code before the text.
		addEventActionErrorMessage(new EventActionErrorMessage(actionName, errorCode, msg));
	}

	/**
	 * True after the first error message, whatever its code; getHighestErrorCode alone cannot tell
	 * an error with code 0 from none.
	 */
	boolean hasEventActionErrorMessages();

	/**
	 * @return the most severe (lowest) error code of the actions, 0 if there was no error
	 */
	int getHighestErrorCode();

	/**
	 * @return the message of the most severe error, null if there was no error
	 */
	EventActionErrorMessage getHighestEventActionErrorMessage();
}
