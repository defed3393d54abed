/*
 * Describes the event raised around a content import task and flattens the ImportTask from the
 * EventContext into a string map. The map carries the task's fields, creation and last update
 * times formatted by EventDeclarationHelper, the current time under startedAt or completedAt
 * depending on the raw event name, and the import definition ID when one is set. The request
 * parameters for dynamic processing are derived from that same map by EventDeclarationHelper. No
 * constraint parameters are offered, and lookup goes through a shared
 * ContentImportTasklLookupStrategy.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.event.ContentImportTasklLookupStrategy;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.idea.bb.event.RdeEventConstants;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentImportTaskEvent extends Event {

  /**
   * One instance shared by all events of this class.
   */
  private final static LookupStrategy LOOKUP_STRATEGY = new ContentImportTasklLookupStrategy();

  // ----- the tags for the parameter map -----

  private static final String MAP_PARAM_TASK_ID = "contentImportTaskId";

  private static final String MAP_PARAM_PROJECT = "project";

  private static final String MAP_PARAM_BASE_DIRECTORY = "baseDirectory";

  private static final String MAP_PARAM_CREATED_BY = "createdBy";

  private static final String MAP_PARAM_LAST_UPDATE_BY = "lastUpdateBy";

  private static final String MAP_PARAM_METHOD = "method";

  private static final String MAP_PARAM_START_FILE = "startFile";

  private static final String MAP_PARAM_TIME_FORMAT = "timeFormat";

  private static final String MAP_PARAM_CREATION_TIME = "creationTime";

  private static final String MAP_PARAM_LAST_UPDATE_TIME = "lastUpdateTime";

  private static final String MAP_PARAM_STARTED_AT = "startedAt";

  private static final String MAP_PARAM_COMPLETED_AT = "completedAt";

  private static final String MAP_PARAM_IMPORT_DEFINITION_ID = "contentImportDefinitionId";

  // ----- event configuration -----

  @Override
  public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
    // no constraints at all
    return RdeEventConstants.EMPTY_PARAM_ARRAY;
  }

  @Override
  protected LookupStrategy getLookupStrategy() {
    return LOOKUP_STRATEGY;
  }

  @Override
  protected int getDeclarationLevels() {
    return 98;
  }

  @Override
  public Map<String, String> getParameterMapForMethodAction(EventContext eventCtx) {
    Map<String, String> result = new HashMap<String, String>();

    // import task
    ImportTask importTask =
        (ImportTask) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentImportTask");

    // event name
    String eventName =
        (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
    // eventName keeps the raw internal name for the start or completion test below; only the
    // converted name goes into the map.
    String eventNameValue = EventDeclarationHelper.getEventNameFromInternalName(eventName);
    result.put("eventName", eventNameValue);

    // The import task is dereferenced without a null check, so the context must carry a
    // ContentImportTask.
    result.put(MAP_PARAM_BASE_DIRECTORY, importTask.getBasisDirectory());
    result.put(MAP_PARAM_CREATED_BY, importTask.getCreatedBy());
    // The last update user and time come through the BAO accessor rather than from the task object
    // itself.
    result.put(MAP_PARAM_LAST_UPDATE_BY, BAO.ImportTask().getLastUpdateBy(importTask));
    result.put(MAP_PARAM_METHOD, importTask.getMethod());
    result.put(MAP_PARAM_PROJECT, importTask.getDbIdent().getProjectId());
    result.put(MAP_PARAM_START_FILE, importTask.getStartFile());
    result.put(MAP_PARAM_TASK_ID, importTask.getTaskID());
    result.put(MAP_PARAM_TIME_FORMAT, importTask.getTimeFormat());

    // date fields
    long creationTime = importTask.getCreationTime();
    // Times are long values formatted by EventDeclarationHelper, so the map holds only strings.
    String creationTimeStr = EventDeclarationHelper.formatDateToMapParamValue(creationTime);
    result.put(MAP_PARAM_CREATION_TIME, creationTimeStr);

    long lastUpdateTime = BAO.ImportTask().getLastUpdateTime(importTask);
    String lastUpdateTimeStr = EventDeclarationHelper.formatDateToMapParamValue(lastUpdateTime);
    result.put(MAP_PARAM_LAST_UPDATE_TIME, lastUpdateTimeStr);

    // current time, as start or completion time depending on the event
    String currentTimeStr = EventDeclarationHelper.formatDateToMapParamValue(System
        .currentTimeMillis());

    String key = MAP_PARAM_STARTED_AT;
    // Compared against the raw internal name; any other name records the current time as startedAt
    // instead.
    if ("de.elvotec.idea.bb.event.AfterContentImportTaskEvent".equals(eventName)) {
      key = MAP_PARAM_COMPLETED_AT;
    }
    result.put(key, currentTimeStr);

    // content import definition
    ContentImportDefinition importDefinition =
        (ContentImportDefinition) eventCtx
            .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentImportDefinition");

    // The import definition is optional, and its ID is added only when it is non-empty.
    if (importDefinition != null) {
      String defName = importDefinition.getDefinitionID();

      if ((defName != null) && (defName.length() != 0)) {
        result.put(MAP_PARAM_IMPORT_DEFINITION_ID, defName);
      }
    }

    return result;
  }

  @Override
  public Map<String, String> getRequestParametersForDynamentProcessingAction(EventContext eventCtx) {

    // Builds the same map as the method action and lets EventDeclarationHelper turn it into
    // request parameters.
    Map<String, String> paramMap = getParameterMapForMethodAction(eventCtx);

    Map<String, String> result =
        EventDeclarationHelper.getRequestParametersForDynamentProcessingAction(paramMap);

    return result;
  }

  @Override
  public int getDefaultDeclarationLevel() {
    return 2;
  }
}
