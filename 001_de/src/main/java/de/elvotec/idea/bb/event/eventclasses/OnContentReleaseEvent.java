/*
 * Declares a content-release event whose only constraint is the content type, and builds the map
 * handed to the event's method actions. init must run first, because it fills the constraint array
 * that getConstraintParameterTypes returns for every declaration level. When the event fires,
 * checkParameterAsString matches the "type" constraint against the content taken from the event
 * context. getParameterMapForMethodAction wraps that same context entry, together with the
 * session, into API objects for the action.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * PluginEvent job that will be called when a content is released
 */
public class OnContentReleaseEvent extends AbstractContentEvent {

    /**
     * Built once by init and shared by all declaration levels; it stays null until init has run.
     */
    private EventParameter[] constraintParameterTypes;

    /**
     * Per-instance strategy, returned as is by getLookupStrategy.
     */
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    public void init() {
        super.init();
        initConstraintParameterTypes();
    }

    /**
     * The level argument is ignored, so every level gets the same one-element array holding the
     * "type" parameter.
     */
    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return this.constraintParameterTypes;
    }

    protected int getDeclarationLevels() {
        return 3;
    }

    public int getDefaultDeclarationLevel() {
        return 2;
    }

    private void initConstraintParameterTypes() {
        List<EventParameter> paramList = new LinkedList<EventParameter>();

        // content type constraint; the last select value accepts every content type
        EventParameter param = new EventParameter("type",
                4,
                "", ContentConstants.CONTENT_TYPES[7]);

        // Each row pairs a stored value with a label key; the first column is what
        // checkParameterAsString later compares against the content's type name.
        String[][] selValues = new String[][]{
                new String[]{ContentConstants.CONTENT_TYPES[7],
                        "optHTML"},
                new String[]{ContentConstants.CONTENT_TYPES[0],
                        "optXML"},
                new String[]{ContentConstants.CONTENT_TYPES[1],
                        "optXSL"},
                new String[]{ContentConstants.CONTENT_TYPES[9],
                        "cvs_precheck-contenttype-all"}};
        param.setSelectValues(selValues);
        paramList.add(param);

        this.constraintParameterTypes = paramList.toArray(new EventParameter[paramList.size()]);
    }

    public LookupStrategy getLookupStrategy() {
        return this.lookupStrategy;
    }

    /**
     * Returns false for any parameter other than "type", and also when the context holds no
     * content. A value equal to CONTENT_TYPES[9], the last select row, matches any content without
     * looking up its type. Any other value must exactly equal the content's type name as returned
     * by BAO.
     */
    protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
        boolean result = false;
        StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        if (content != null) {
            if ("type".equals(paramName)) {
                if (ContentConstants.CONTENT_TYPES[9].equals(value)) {
                    result = true;
                } else {
                    result = BAO.StandardContent().getTypeName(content).equals(value);
                }
            }
        }
        return result;
    }



    public Map getParameterMapForMethodAction(EventContext eventCtx) {
        Map result = new HashMap();

        // The internal event name stored in the context is converted before it is exposed to the
        // action under "eventName".
        String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        // session
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        // The session entry is left out of the map when no API session can be built from the
        // context's session.
        CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
        if (coaSession != null) {
            result.put("session", coaSession);
        }

        // coa content
        StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        // Unlike the session, coaContent is always put, built from whatever content and session
        // the context holds.
        CoaContent coaContent = new CoaContentImpl(content, session);
        result.put("coaContent", coaContent);

        return result;
    }

}
