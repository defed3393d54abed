/*
 * Describes the event raised when content attributes are created, deleted or changed, and turns
 * its EventContext into parameter maps. init() builds the constraint arrays that
 * getConstraintParameterTypes hands out by declaration level, so it must run before they are read.
 * getParameterMapForMethodAction gathers the event name, content information, user groups, old and
 * new attribute maps and the created, deleted or changed attribute data.
 * getRequestParametersForDynamentProcessingAction reuses that map and keeps only the keys listed
 * in DM_REQUEST_PARAMS_ARRAY, renamed with a prefix. checkParameterAsString matches the content
 * type through the superclass and the attribute path itself.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.ContentExcerpt;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Adds an attribute path constraint to the content type constraint of GenericContentEvent, and
 * overrides the constraint lookup so that declaration level 8 is offered only the path.
 */
@RevisionInfo(revision = "$Revision: 1.16 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentAttributeEvent extends GenericContentEvent {

  // from here the values will be collected
  private final static Map<String, String> DM_REQUEST_PARAMS_MAP;

  /**
   * Only parameter map keys listed here reach the request parameters; keys such as eventName,
   * contentAttributesOld and contentAttributesNew are dropped there.
   */
  private final static String[] DM_REQUEST_PARAMS_ARRAY = new String[] {
      "contentFinalStatus", "contentType", "contentName", "project", "contentGroupName",
      "contentGroupPath", "contentAttributeLanguage", "createdContentAttributeName",
      "createdContentAttributeValues", "deletedContentAttributeName",
      "deletedContentAttributeValues", "changedContentAttributeName",
      "changedContentAttributeNewValues", "changedContentAttributeOldValues", "user", "userGroups"
  };

  /**
   * Type and path constraints, offered at every declaration level except 8; null until init()
   * runs.
   */
  private EventParameter[] constraintParamTypesLvlGroup;

  /**
   * Path constraint only, offered at declaration level 8; null until init() runs.
   */
  private EventParameter[] constraintParamTypesLvlContent;

  /**
   * Same name as the superclass constant, so checkParameterAsString can route this parameter to
   * the superclass check.
   */
  private static final String CONSTRAINT_PARAM_CONTENT_TYPE = "type";

  // built after the array above has been initialized
  static {
    // Static initializers run in text order, so this block must stay below
    // DM_REQUEST_PARAMS_ARRAY; placed above it, the array would still be null and class
    // initialization would fail.
    DM_REQUEST_PARAMS_MAP = initDMRequestParamsMap();
  }

  // ----- utility methods -----

  private static Map<String, String> initDMRequestParamsMap() {
    Map<String, String> result = new HashMap<String, String>();

    // the convention is: destination request parameter name = rde-rd:eventParam- + event parameter
    // name
    for (int i = 0; i < DM_REQUEST_PARAMS_ARRAY.length; i++) {
      // Example: contentType is stored as rde-rd:eventParam-contentType.
      result.put(DM_REQUEST_PARAMS_ARRAY[i],
          "rde-rd:eventParam-" + DM_REQUEST_PARAMS_ARRAY[i]);
    }

    // Read-only because the one static map is shared by every instance.
    return Collections.unmodifiableMap(result);
  }

  // ---- methods -----

  @Override
  public void init() {
    // The superclass init() builds the single type constraint of GenericContentEvent; the call
    // below then builds this class's own arrays, which getConstraintParameterTypes returns
    // instead.
    super.init();
    initConstraintParameterTypes();
  }

  private void initConstraintParameterTypes() {
    List<EventParameter> paramList = new LinkedList<EventParameter>();

    // all content types
    EventParameter param =
        new EventParameter(CONSTRAINT_PARAM_CONTENT_TYPE, 4, "",
            ContentConstants.CONTENT_TYPES[7]);
    // Each row pairs a selectable content type with an option name; the first row's type is also
    // the parameter's default value.
    String[][] selValues =
        new String[][] {
            {
                ContentConstants.CONTENT_TYPES[7], "optHTML"
            }, {
                ContentConstants.CONTENT_TYPES[0], "optXML"
            },
            {
                ContentConstants.CONTENT_TYPES[1], "optXSL"
            }
        };
    param.setSelectValues(selValues);
    paramList.add(param);

    // attribute path
    param = new EventParameter("contentAttrPath", 1, "", "");
    paramList.add(param);
    // The group array gets type and path; the list is then cleared and reused, so the content
    // array holds a separate path parameter alone.
    constraintParamTypesLvlGroup = paramList.toArray(new EventParameter[paramList.size()]);
    paramList.clear();

    param = new EventParameter("contentAttrPath", 1, "", "");
    paramList.add(param);
    constraintParamTypesLvlContent = paramList.toArray(new EventParameter[paramList.size()]);
  }

  @Override
  public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
    EventParameter[] result = null;

    // Level 8 gets only the path constraint; every other level, including unknown ones, falls back
    // to the group array.
    if (declarationLevel == 8) {
      result = constraintParamTypesLvlContent;
    } else {
      result = constraintParamTypesLvlGroup;
    }

    return result;
  }

  @Override
  protected int getDeclarationLevels() {
    return 14;
  }

  @Override
  public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
    // Raw map because it mixes String values with whole attribute maps and whatever the content
    // excerpt supplies.
    Map result = new HashMap();

    // event name
    String eventName =
        (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
    // The context holds the internal event name; the map carries the name converted by
    // EventDeclarationHelper.
    eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
    result.put("eventName", eventName);

    // attributes
    ContentExcerpt contentExcerpt = (ContentExcerpt) eventCtx
        .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttrDataExcerpt");
    // content name, content final state, project, content type, content group name, content group
    // path
    Map contentInformations = contentExcerpt.getContentInformation();
    // contentExcerpt is dereferenced above without a check, so the context must carry a
    // ContentAttrDataExcerpt; its information map may be null or empty and is then skipped.
    if ((contentInformations != null) && (!contentInformations.isEmpty())) {
      result.putAll(contentInformations);
    }
    
    // user and user groups
    Session session =
        (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session"); 
    // An empty string means no groups, and the key is then left out; the returned value is used
    // without a null check.
    String userGroupNames =EventDeclarationHelper.getUserGroupNames(session);
    if (userGroupNames.length() > 0) {
      result.put("userGroups", userGroupNames);
    }

    // old attributes
    Map attributesData = contentExcerpt.getOldAttributes();
    // The old and new attribute maps are stored whole and are not in DM_REQUEST_PARAMS_ARRAY, so
    // they never reach the request parameters.
    if (!attributesData.isEmpty()) {
      result.put("contentAttributesOld", attributesData);
    }

    // new attributes
    attributesData = contentExcerpt.getNewAttributes();
    if (!attributesData.isEmpty()) {
      result.put("contentAttributesNew", attributesData);
    }

    // changed attribute old data
    String changedContentAttrOldData =
        (String) eventCtx
            .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ChangedContentAttributeOldData");

    // Old data marks a changed attribute; only then are name, language, old and new values put,
    // and the language or new values may be put as null.
    if (changedContentAttrOldData != null) {
      // attribute path composed by names of all ancestor elements
      String attrName =
          (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName");
      result.put("changedContentAttributeName", attrName);

      // language
      String language =
          (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeLanguage");
      result.put("contentAttributeLanguage", language);

      result.put("changedContentAttributeOldValues", changedContentAttrOldData);

      // changed attribute new data
      String changedContentAttrNewData =
          (String) eventCtx
              .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ChangedContentAttributeNewData");

      result.put("changedContentAttributeNewValues", changedContentAttrNewData);
    }

    // new attribute
    if (eventCtx.containsKey("de.elvotec.idea.bb.event.eventctx-param-key.CreatedContentAttributeData")) {
      // Created and deleted attributes share one helper, differing only in the context key read
      // and the map keys written.
      putCreatedOrDeleteCntAttributesIntoParamMap(result, eventCtx, "createdContentAttributeName",
          "de.elvotec.idea.bb.event.eventctx-param-key.CreatedContentAttributeData",
          "createdContentAttributeValues");
    }

    // deleted attribute
    if (eventCtx.containsKey("de.elvotec.idea.bb.event.eventctx-param-key.DeletedContentAttributeData")) {
      putCreatedOrDeleteCntAttributesIntoParamMap(result, eventCtx, "deletedContentAttributeName",
          "de.elvotec.idea.bb.event.eventctx-param-key.DeletedContentAttributeData",
          "deletedContentAttributeValues");
    }

    return result;
  }

  /**
   * Always writes the attribute name, which may be null, but writes the data and the language only
   * when the context holds them.
   */
  private void putCreatedOrDeleteCntAttributesIntoParamMap(Map<String, String> paramMap,
      EventContext eventCtx, String nameMapKey, String dataCtxKey, String dataMapKey) {
    // fullnames for attributes in tabs (relative to the tab)
    String attrName =
        (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName");
    paramMap.put(nameMapKey, attrName);
    String deletedContentAttrData = (String) eventCtx.getValue(dataCtxKey);

    // can be null for ordinary attributes without sub-attributes
    if (deletedContentAttrData != null) {
      paramMap.put(dataMapKey, deletedContentAttrData);
    }

    // language
    String language =
        (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeLanguage");

    if (language != null) {
      paramMap.put("contentAttributeLanguage", language);
    }
  }

  /**
   * Builds the full method action map and copies only the keys named in DM_REQUEST_PARAMS_MAP
   * under their prefixed names, e.g. user becomes rde-rd:eventParam-user; each copied value is
   * cast to String.
   */
  @Override
  public Map<String, String> getRequestParametersForDynamentProcessingAction(EventContext eventCtx) {
    Map<String, String> result = new HashMap<String, String>();
    Map paramMap = getParameterMapForMethodAction(eventCtx);

    for (Iterator iter = DM_REQUEST_PARAMS_MAP.keySet().iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      if (paramMap.containsKey(key)) {
        String value = (String) paramMap.get(key);
        String newKey = DM_REQUEST_PARAMS_MAP.get(key);
        result.put(newKey, value);
      }
    }

    return result;
  }

  @Override
  public int getDefaultDeclarationLevel() {
    return 2;
  }

  @Override
  protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
    boolean result = false;
    // The type constraint is checked by GenericContentEvent; any name other than type or
    // contentAttrPath yields false.
    if (CONSTRAINT_PARAM_CONTENT_TYPE.equals(paramName)) {
      result = super.checkParameterAsString(paramName, value, eventCtx);
    } else if ("contentAttrPath".equals(paramName)) {
      // result is still false here and is returned unchanged when the context has no attribute
      // name.
      result = checkParameterAttributePath(value, eventCtx, result);
    }
    return result;
  }

  /**
   * A null or empty value matches everything; a leading star matches a suffix, a trailing star a
   * prefix, and anything else must equal the attribute name; a value with stars at both ends takes
   * the suffix branch.
   */
  private boolean checkParameterAttributePath(String value, EventContext eventCtx, boolean result) {
    if (value != null && value.length() != 0) {
      // full name for current attribute as list of relative names, e.g. xyz/abc/klmn and not
      // xmpoff/.../xyz/abc/klmn
      String attrPath =
          (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentAttributeName");
      if (attrPath != null && attrPath.length() != 0) {
        if (value.startsWith("*")) {
          // suffix
          try {
            String suffix = value.substring(2);
            result = attrPath.endsWith(suffix);
          } catch (IndexOutOfBoundsException ex) {
            result = false;
          }
        } else if (value.endsWith("*")) {
          // prefix
          try {
            String prefix = value.substring(0, value.length() - 2);
            result = attrPath.startsWith(prefix);
          } catch (IndexOutOfBoundsException ex) {
            result = false;
          }
        } else {
          // equal
          result = value.equals(attrPath);
        }
      }
    } else {
      result = true;// value empty == ignore
    }

    return result;
  }
}
