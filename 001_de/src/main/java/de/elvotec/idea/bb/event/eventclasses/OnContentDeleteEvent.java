/*
 * Handles the content delete event, offering a content-type constraint and building the parameter
 * map passed to a method action. The map starts from a content excerpt of the session and content.
 * It then gains the public event name, and also the user group names, content attribute data and a
 * content wrapper whenever these are available. Content type constraints accept a special
 * all-types value before deferring to the generic content check. Fifteen declaration levels are
 * reported, with level 2 as the default.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Event that is triggered when a content is deleted.
 *
 */
@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnContentDeleteEvent extends GenericContentEvent {


   protected int getDeclarationLevels() {
      return 15;
   }

    /**
     * The excerpt's map is used directly and extended, so its keys are the base of the result.
     */
    public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
        StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
       ContentExcerpt contentExcerpt = new ContentExcerpt();
       contentExcerpt.setContentInformation(session, content);
       Map result = contentExcerpt.getContentInformation();

        // The internal event name from the context is converted to its public form before it is
        // stored under "eventName".
        String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        String userGroupNames = EventDeclarationHelper.getUserGroupNames(session);
        // An empty group string leaves out "userGroups" altogether rather than storing an empty
        // value.
        if (userGroupNames.length() > 0) {
            result.put("userGroups", userGroupNames);
        }
        Map<String, ? extends Object> contentAttributeMap = EventDeclarationHelper.excerptContentAttributeData(content);
        // "contentAttributes" appears only when the content has attribute data.
        if (!contentAttributeMap.isEmpty()) {
            result.put("contentAttributes", contentAttributeMap);
        }

        // The wrapper needs both content and session. OnContentCreateEvent later reads this
        // "coaContent" entry in postProcessMethodAction.
        if (content != null && session != null) {
           CoaContent coaContent = new CoaContentImpl(content, session);
           result.put("coaContent", coaContent);
        }
      return result;
    }




    public int getDefaultDeclarationLevel() {
        return 2;
    }


    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        EventParameter[] result = null;

        // Level 8 takes no constraint parameters. Every other level gets exactly one parameter
        // named "type".
        if (declarationLevel == 8) {
            result = RdeEventConstants.EMPTY_PARAM_ARRAY; // no constraint parameters in this case
        } else {
            List<EventParameter> paramList = new LinkedList<EventParameter>();

            // a param for the content type
            EventParameter param = new EventParameter("type",
                    4,
                    "", ContentConstants.CONTENT_TYPES[7]);
            // Each row pairs a content-type value with a label key. The first row repeats the
            // parameter's default value.
            String[][] selValues = new String[][]{{ContentConstants.CONTENT_TYPES[7], "optHTML"},
                    {ContentConstants.CONTENT_TYPES[0], "optXML"},
                    {ContentConstants.CONTENT_TYPES[1], "optXSL"},
                    {ContentConstants.CONTENT_TYPES[9], "cvs_precheck-contenttype-all"}
            };
            param.setSelectValues(selValues);

            paramList.add(param);

            result = paramList.toArray(new EventParameter[paramList.size()]);
        }

        return result;
    }


    protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
        boolean result = false;

        // The all-types value matches regardless of the content's actual type. Any other value is
        // checked by the superclass.
        if (ContentConstants.CONTENT_TYPES[9].equals(value)) {// matches all content types
            result = true;
        } else {
            result = super.checkParameterAsString(paramName, value, eventCtx);
        }

        return result;
    }
}
