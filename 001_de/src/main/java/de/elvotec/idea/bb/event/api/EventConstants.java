package de.elvotec.idea.bb.event.api;

/**
 * Constants of the event handling.
 */
public interface EventConstants {

	/** the parameters of an action without parameters */
	EventParameter[] EMPTY_PARAM_ARRAY = new EventParameter[0];
}
