package de.elvotec.idea.bb.event.model;

import java.io.Serializable;

/**
 * The result of an event action. Actions that have nothing to report return null; errors go to
 * the event context.
 */
public class EventActionResult implements Serializable {

	/**
	 * Declares no state; only the type is carried.
	 */
	private static final long serialVersionUID = 1L;
}
