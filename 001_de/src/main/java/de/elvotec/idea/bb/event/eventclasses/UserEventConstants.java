package de.elvotec.idea.bb.event.eventclasses;

/**
 * Marks the user events (see UserEvent).
 */
public interface UserEventConstants {
}
