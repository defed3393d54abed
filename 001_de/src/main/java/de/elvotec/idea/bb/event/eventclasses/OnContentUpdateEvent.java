/*
 * Declares the content-update event, with a content-type constraint at one declaration level and a
 * parameter map describing the updated content for method actions. init must run before
 * getConstraintParameterTypes, which hands out the built array only for level 4 and an empty array
 * for every other level. Matching reads the content from the event context and compares its type
 * name with the constraint value. The parameter map starts from a ContentExcerpt of the content
 * and session and adds optional entries only when they carry data; postProcessMethodAction then
 * acts on the coaContent entry that the map may hold.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.ContentEventLookupStrategy;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.20 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnContentUpdateEvent extends Event {

    /**
     * Shared logger for trace output about unsupported declaration levels.
     */
    private static Logger trackLogger = LoggerFactory.getLogger(BasicLoggerConstants.TRACK);

    /**
     * A single ContentEventLookupStrategy shared by all instances of this event.
     */
    private static final LookupStrategy CONTENT_LOOKUP_STRATEGY = new ContentEventLookupStrategy();

    /**
     * Used both when declaring the parameter and when checking it, so the declaration and the
     * check always agree on the name.
     */
    private static final String CONSTRAINT_PARAM_CONTENT_TYPE = "type";

    /**
     * Filled by init; it stays null until then.
     */
    private EventParameter[] constraintParamTypesLvlContentGroup;

    public void init() {
        super.init();
        initConstraintParams();
    }

    private void initConstraintParams() {

        List eventParams = new LinkedList();

        // content type constraint
        EventParameter param = new EventParameter(
                CONSTRAINT_PARAM_CONTENT_TYPE,
                4,
                "",
                ContentConstants.CONTENT_TYPES[7]);
        // Only three selectable types, with no catch-all row; checkParameterAsString has no
        // wildcard value either.
        String[][] selValues = {
                new String[]{ContentConstants.CONTENT_TYPES[7], "optHTML"},
                new String[]{ContentConstants.CONTENT_TYPES[0], "optXML"},
                new String[]{ContentConstants.CONTENT_TYPES[1], "optXSL"}
        };
        param.setSelectValues(selValues);
        eventParams.add(param);

        constraintParamTypesLvlContentGroup = (EventParameter[]) eventParams.toArray(new EventParameter[eventParams.size()]);
    }

    public Map getParameterMapForMethodAction(EventContext eventCtx) {
        // set the basic values
        StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        ContentExcerpt contentExcerpt = new ContentExcerpt();
        contentExcerpt.setContentInformation(session, content);

        // The excerpt's map becomes the result and is extended in place, so the keys added below
        // sit beside the excerpt's own content information.
        Map result = contentExcerpt.getContentInformation();

        // user groups, if any
        String userGroupNames = EventDeclarationHelper.getUserGroupNames(session);
        // An empty user group string means the key is left out rather than mapped to an empty
        // value.
        if (userGroupNames.length() > 0) {
            result.put("userGroups", userGroupNames);
        }

        // eventName
        String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        // content attributes, if any
        Map attributeMap = EventDeclarationHelper.excerptContentAttributeData(content);
        // contentAttributes is added only when the content has at least one attribute entry.
        if (!attributeMap.isEmpty()) {
            result.put("contentAttributes", attributeMap);
        }

        // coa content
        if (content != null && session != null) {
            CoaContent coaContent = new CoaContentImpl(content, session);
            result.put("coaContent", coaContent);
        }
        return result;
    }


    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
        // The coaContent entry must be a CoaContentImpl or absent; nothing happens when the action
        // removed it or it was never added.
        CoaContentImpl coaContentImpl = (CoaContentImpl) paramMap.get("coaContent");
        if (coaContentImpl != null) {
            coaContentImpl.getRealContent();
        }
    }


    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        EventParameter[] result = null;

        // For example, level 4 returns the one "type" parameter and level 8 returns the empty
        // array silently. Any other level, say 2, also gets the empty array but writes a trace
        // line with the level and the class name.
        switch (declarationLevel) {
            case 4:
                result = constraintParamTypesLvlContentGroup;
                break;
            case 8:
                result = RdeEventConstants.EMPTY_PARAM_ARRAY;
                break;
            default:
                result = RdeEventConstants.EMPTY_PARAM_ARRAY;
                trackLogger.trace("unknown event declaration level, return an empty constraint parameters array level={}, event={}", new Object[] {declarationLevel, this.getClass().getName()});
        }
        return result;
    }

    protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
        boolean result = false;
        // Any other parameter name yields false, and so does a context without content; otherwise
        // the content's type name must equal the value exactly.
        if (CONSTRAINT_PARAM_CONTENT_TYPE.equals(paramName)) {
            StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
            if (content != null) {
                result = BAO.StandardContent().getTypeName(content).equals(value);
            }
        }
        return result;
    }

    protected LookupStrategy getLookupStrategy() {
        return CONTENT_LOOKUP_STRATEGY;
    }

    protected int getDeclarationLevels() {
        return 12;
    }

    public int getDefaultDeclarationLevel() {
        return 8;
    }

}
