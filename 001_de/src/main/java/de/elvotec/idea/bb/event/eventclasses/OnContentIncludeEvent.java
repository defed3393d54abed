/*
 * Handles include requests during transformation by reusing the default content constraints and
 * building the parameter map for a method action. The map carries the public event name, an API
 * session when one can be made, and the content and locale taken from the event context. Four
 * declaration levels are reported, and level 4 is the default.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Event handler for includes during the transformation process
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnContentIncludeEvent extends AbstractContentEvent {

    protected int getDeclarationLevels() {
        return 4;
    }

    public int getDefaultDeclarationLevel() {
        return 4;
    }

    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return getDefaultContentEventConstraintParameterTypes();
    }

    public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
        Map result = new HashMap();

        String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        // "session" is added only when a CoaSession could be created from the context's session.
        CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
        if (coaSession != null) {
            result.put("session", coaSession);
        }

        // Content and locale are copied as found in the context. A HashMap keeps these entries
        // even when their values are null.
        result.put("content", eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.CoaContent"));
        result.put("locale", eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Locale"));

        return result;
    }


}
