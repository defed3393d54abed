/*
 * Handles content indexing by handing a method action the content's details and text data, then
 * copying its changes back. getParameterMapForMethodAction wraps the context's text data and, when
 * present, the content itself. It also adds names, the project, the content group, the type and
 * the MIME type. postProcessMethodAction then writes the possibly modified text data, content type
 * and MIME type back into the event context, so later steps see what the action changed. The event
 * has no constraint parameters and two declaration levels, with level 2 as the default.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.HierarchicalLookupStrategy;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.xmaps.apiutil.common.content.CoaContentDataImpl;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Event that is triggered when a content is indexed.
 */
@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"PublicMethodNotExposedInInterface"})
public class OnContentIndexEvent extends Event {

    // Public constant for the name "type".
    public static final String CONSTRAINT_PARAM_CONTENT_TYPE = "type";

    // Hierarchical strategy held per instance; unlike the attribute events, its getter is public.
    private LookupStrategy lookupStrategy = new HierarchicalLookupStrategy();

    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return RdeEventConstants.EMPTY_PARAM_ARRAY;
    }


    public LookupStrategy getLookupStrategy() {
        return lookupStrategy;
    }


   public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {


        Map result = new HashMap();

       String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
       eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);

        result.put("mimeType", eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentMimeType"));

       StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");

        // Without content, the project, group, name and "content" entries are all left out. The
        // mime type, content type and content data are still added.
        if (content != null) {
          result.put("project", content.getDbIdent().getProjectId());

          ContentGroup contentGroup = content.getContentGroup();
          // The group path and name are added only when the content belongs to a group.
          if (contentGroup != null) {
             result.put("contentGroupPath", contentGroup.getPath());
             result.put("contentGroupName", contentGroup.getName());
          }
          result.put("contentName", content.getName());

          Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
          // The "content" wrapper needs a session, so a missing session drops only that entry.
          if (session != null) {
             CoaContent coaContent = new CoaContentImpl(content, session);
             result.put("content", coaContent);
          }
       }

        result.put("contentType", eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentType"));

       TextData cntData = (TextData) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
       // Text data is always wrapped, even when absent, so "contentData" is always present.
       // postProcessMethodAction unwraps it again.
       CoaContentData coaContentData = new CoaContentDataImpl(cntData);
        result.put("contentData", coaContentData);

      return result;
    }


   public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
      // The action may have replaced or changed the wrapped data. Its real data goes back into the
      // context under the same key it came from.
      CoaContentDataImpl coaContentDataImpl = (CoaContentDataImpl) paramMap.get("contentData");
      if (coaContentDataImpl != null) {
         eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData",
                 coaContentDataImpl.getRealContentData());
      }

      // Type and MIME type are written back whatever the map now holds, so a removed entry becomes
      // null in the context.
      eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentType", paramMap.get("contentType"));
      eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentMimeType", paramMap.get("mimeType"));
   }


    protected int getDeclarationLevels() {
        return 2;
    }

    
    public int getDefaultDeclarationLevel() {
        return 2;
    }



}
