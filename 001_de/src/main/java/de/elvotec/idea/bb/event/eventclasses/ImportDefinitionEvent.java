/*
 * Describes a named event that hands content text to a method action and writes the text back if
 * the action changed it. getParameterMapForMethodAction puts the content text, its metadata, a
 * CoaSession and a CoaContentData wrapper into the map, and stores the text's hashCode in the
 * EventContext. postProcessMethodAction later hashes the CONTENT entry of that same map and, when
 * the hash differs, sets it as the new content data value. It therefore needs the map built
 * earlier and the digest stored in the context.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.NamedEventLookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;
import de.elvotec.xmaps.apiutil.common.content.CoaContentDataImpl;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ImportDefinitionEvent extends Event {
  
  /**
   * Map key for the locale of the content data.
   */
  public static final String LOCALE = "locale";
  
  /**
   * Map key of the content text; postProcessMethodAction reads the possibly edited text back from
   * it.
   */
  public static final String CONTENT = "content";
  
  private  static final LookupStrategy LOOKUP_STRATEGY = new NamedEventLookupStrategy();
  
  
  @Override
  public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
    return RdeEventConstants.EMPTY_PARAM_ARRAY;
  }

  @Override
  protected LookupStrategy getLookupStrategy() {
    return LOOKUP_STRATEGY;
  }

  @Override
  protected int getDeclarationLevels() {
    return 2;
  }

  @Override
  public int getDefaultDeclarationLevel() {
    return 2;
  }
  
  @Override
  public Map getParameterMapForMethodAction(EventContext eventCtx) {
    // Stays null when the context lacks content or text data, so callers then get no map.
    Map result = null;
    
    StandardContent content = (StandardContent) eventCtx
    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");

    ContentData contentData = (ContentData) eventCtx
    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
    if (content != null && contentData != null) {
      result = new HashMap();
      String eventName =
        (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
      eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
      result.put("eventName", eventName);

      Session session  = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
      // The session entry is left out when no CoaSession can be created.
      CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
      if (coaSession != null) {
        result.put("session", coaSession); 
      }

      result.put("contentName", content.getName());
      result.put("project", content.getDbIdent().getProjectId());
      result.put("contentType", BAO.StandardContent().getTypeName(content));
      result.put(LOCALE, BAO.ContentData().getLocale(contentData));
      String contentStr = EventDeclarationHelper.getContentDataValue(contentData, content.getType());
      // This digest is what postProcessMethodAction compares against; a change is seen only when
      // the hash code differs.
      int contentStrDigest = contentStr.hashCode();
      eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentStringDigest", contentStrDigest);
      result.put(CONTENT, contentStr);
      
      CoaContentData coaContentData = new CoaContentDataImpl(contentData);

      result.put("coaContentData", coaContentData);
 
      // can be null
      ContentGroup contentGroup =
        (ContentGroup) eventCtx
          .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentGroup");

      if (contentGroup != null) {
        // Group name and path go in only when they are non-empty.
        putNonNullValueIntoMap(result, "contentGroupName", contentGroup.getName());
        putNonNullValueIntoMap(result, "contentGroupPath", BAO.ContentGroup().getIdentity(contentGroup));
      }
    }

    return result;
  }

  private void putNonNullValueIntoMap(Map map, String key,
      String value) {
    // Skips null keys and null or empty values, so absent group data leaves no entry.
    if (key != null && value != null && value.length() != 0) {
      map.put(key, value);
    }
    
  }

  @Override
  public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
    StandardContent content = (StandardContent) eventCtx
    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");

    ContentData contentData = (ContentData) eventCtx
    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");

    // The map must come from getParameterMapForMethodAction: a missing CONTENT entry throws on
    // hashCode, and a missing digest throws on unboxing.
    String contentStr = (String)paramMap.get(CONTENT);
    int newContentStrDigest = contentStr.hashCode();
    int contentStrDigest = (Integer)eventCtx
    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentStringDigest");
 
    // Example: text a is stored as digest 97; if the action sets CONTENT to b, the new digest is
    // 98 and the text is written back.
    boolean contentModified = (newContentStrDigest != contentStrDigest);
    
    if ( contentModified ) {
      // Written back only when both the content and its data are in the context.
      if (contentData != null && content != null) {
        EventDeclarationHelper.setContentDataValue(contentData, content.getType(), contentStr);
      } 
    } else {
      CoaContentDataImpl coaContentDataImpl = (CoaContentDataImpl)paramMap.get("coaContentData");
      contentData = coaContentDataImpl.getRealContentData();
    }
  }
  
  @Override
  public boolean compareDeclarationsForDialog(EventDeclaration declLeft,
      EventDeclaration declRight) {
    // Reports any two declarations as different.
    return false;
  }

}
