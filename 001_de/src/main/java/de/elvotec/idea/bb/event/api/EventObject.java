package de.elvotec.idea.bb.event.api;

/**
 * An object events are fired for; it builds the context the event actions get.
 */
public interface EventObject {

	/**
	 * @return a new context holding the values of this object
	 */
	EventContext getEventContext();

	/**
	 * @return a name of the object for logs
	 */
	String getEventObjectName();
}
