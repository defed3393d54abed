package de.elvotec.idea.bb.event.eventclasses;

/**
 * Marks the content events (see AbstractContentEvent).
 */
public interface ContentEventConstants {
}
