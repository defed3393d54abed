/*
 * Adapts the event-declaration extension interface to the static helpers EventDeclarationHelper
 * and FireEventUtils. The methods that take a Requestor cast it to Session, so a requestor that is
 * not a Session fails with a ClassCastException. Each method forwards its arguments unchanged.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclarationExtension;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.util.Requestor;

import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class EventDeclarationExtensionImpl implements EventDeclarationExtension {

    /**
     * Fills the caller-supplied ContentExcerpt in place from the old and new content, leaving out
     * the listed constraint parameters.
     */
    public void getContentExcerpt(ContentExcerpt result, Requestor session, StandardContent oldContent, StandardContent newContent, Set<String> excludedEventConstraintParams){
        EventDeclarationHelper.getContentExcerpt(result, (Session) session, oldContent, newContent, excludedEventConstraintParams);
    }

    /**
     * This overload discards any result. The EventObject overload below returns the EventContext
     * produced by firing.
     */
    public void fireEvent(Requestor session, String eventName, EventContext content){
        FireEventUtils.fireEvent((Session) session, eventName, content);
    }

    public EventContext fireEvent(Requestor session, String eventName, EventObject eventObj){
        return FireEventUtils.fireEvent((Session) session, eventName, eventObj);
    }

    /**
     * Does not need a session, because it only compares the two content objects.
     */
    public boolean isContentDataUpdated(StandardContent oldContent, StandardContent newContent){
        return EventDeclarationHelper.isContentDataUpdated(oldContent, newContent);
    }

    public void fireContentAttributeEvents(Requestor session, ContentExcerpt contentExcerpt){
        EventDeclarationHelper.fireContentAttributeEvents((Session) session, contentExcerpt);
    }
}
