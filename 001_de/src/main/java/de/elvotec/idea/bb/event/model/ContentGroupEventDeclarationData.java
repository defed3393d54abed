package de.elvotec.idea.bb.event.model;

import de.elvotec.idea.bb.event.api.EventDeclaration;

import java.io.Serializable;
import java.util.List;

/**
 * The event declarations of a content group, read from the database, together with the group's
 * flag that inherited events are not applied.
 */
public class ContentGroupEventDeclarationData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<EventDeclaration> declarations;
	private final boolean applyInheritedEventsStatus;

	/**
	 * @param declarations the active declarations of the group
	 * @param applyInheritedEventsStatus the group's "not apply inherited events" flag
	 */
	public ContentGroupEventDeclarationData(List<EventDeclaration> declarations, boolean applyInheritedEventsStatus) {
		// The list is kept as given, not copied, so later changes by the caller show through
		// getDeclarations.
		this.declarations = declarations;
		this.applyInheritedEventsStatus = applyInheritedEventsStatus;
	}

	public List<EventDeclaration> getDeclarations() {
		return declarations;
	}

	/**
	 * @return true if the group does not apply inherited events
	 */
	public boolean getApplyInheritedEventsStatus() {
		// True means inherited events are not applied; the name reads the other way.
		return applyInheritedEventsStatus;
	}
}
