/*
 * The hooks the database access layer calls once CommonEventDeclarationUtils holds an
 * implementation: filling content excerpts, firing an event with a ready context or from an event
 * object, and firing the content attribute events.
 */
package de.elvotec.idea.bb.event.api;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;

import java.util.Set;

/**
 * The event handling the database access layer calls; set at startup (see
 * CommonEventDeclarationUtils).
 */
public interface EventDeclarationExtension {

	/**
	 * Fills the excerpt the caller passes in instead of returning a new one.
	 */
	void getContentExcerpt(ContentExcerpt result, Requestor session, StandardContent oldContent, StandardContent newContent, Set<String> excludedEventConstraintParams);

	void fireEvent(Requestor session, String eventName, EventContext content);

	EventContext fireEvent(Requestor session, String eventName, EventObject eventObj);

	boolean isContentDataUpdated(StandardContent oldContent, StandardContent newContent);

	void fireContentAttributeEvents(Requestor session, ContentExcerpt contentExcerpt);
}
