package de.elvotec.idea.bb.event.helper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImportTaskEventHelper
{
    /** ImportTaskEventHelper instance. */
    private static final ImportTaskEventHelper INSTANCE = new ImportTaskEventHelper();

    private ImportTaskEventHelper()
    {}

    public static ImportTaskEventHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * This method collects the inherited event declarations for an import task.
     */
    public List<EventDeclaration.ListEntry> getInheritedEventsOfImportTask(WebletSession session, ImportTask importTask)
    {
        // The project id comes from the session; the project's declarations are the base level of
        // inheritance.
        String projectId = (String)session.getValue("xmaps.project.id");

        // get project events
        List<EventDeclaration> allProjectDecls =
            EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId);
        // The numbers 2, 32 and 64 passed to createEventDeclarationEntryList mark the level an
        // entry comes from: project, import task and import definition.
        List<EventDeclaration.ListEntry> projectDecls = EventDeclarationHelper.createEventDeclarationEntryList(allProjectDecls,
            2, null);

        // get the import task events
        List<EventDeclaration> importTaskDecls =
            EventDeclarationHelper.getEventDeclarationListFromAttribute(importTask.getEventDeclarations(), true);

        List<EventDeclaration.ListEntry> importTaskDeclLists = EventDeclarationHelper.createEventDeclarationEntryList(
            importTaskDecls, 32, null);

        // Project entries are combined with the task's own entries; the result is then limited to
        // IMPORT_TASK_EVENT_NAMES.
        List<EventDeclaration.ListEntry> result =
            EventDeclarationHelper.getInheritedEventDeclarations(projectDecls, importTaskDeclLists);

        // filter the received event names with the event names to be shown
        result =
            EventDeclarationHelper.filterDeclarationListEntries(result, EventDeclarationHelper.IMPORT_TASK_EVENT_NAMES);

        return result;
    }

    /**
     * This method creates a WebFormElement for an import task with all event names inherited
     * by the projects and events which has already been assigned to the import task.
     */
    public WebFormElement getCurrentEventsOfImportTask(WebletSession session, ImportTask importTask)
    {
        List<EventDeclaration.ListEntry> finalList = this.getInheritedEventsOfImportTask(session, importTask);

        // get the import task events
        List<EventDeclaration> importTaskDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(
            importTask.getEventDeclarations(), true);

        // build a list of all currently assigned events
        List<EventDeclaration.ListEntry> importTaskDeclLists = EventDeclarationHelper.createEventDeclarationEntryList(
            importTaskDecls, 32, null);
        // The inherited list is a fresh result from getInheritedEventsOfImportTask, so appending
        // the task's own entries does not change stored data.
        finalList.addAll(importTaskDeclLists);

        // convert all collected events in a list with their eventnames
        List<String> declNames =
            EventDeclarationHelper.getEventDeclarationNamesAsList(session, finalList,
                EventDeclarationHelper.IMPORT_TASK_EVENT_NAMES);

        // create web form select
        WebFormElement result =
            EventDeclarationHelper.getEventDeclarationNamesAsWebFormSelect(session, declNames);

        return result;
    }

    /**
     * This method collects the inherited event declarations for an import definition.
     */
    public List<EventDeclaration.ListEntry> getInheritedEventsOfImportDefinition(WebletSession session,
        ImportTask importTask, ContentImportDefinition importDefinition)
    {
        // get task- and project-events
        List<EventDeclaration.ListEntry> result = getInheritedEventsOfImportTask(session, importTask);

        // get the import task events
        List<EventDeclaration> importTaskDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(
            importTask.getEventDeclarations(), true);

        // build a list of all currently assigned events
        List<EventDeclaration.ListEntry> importTaskDeclLists = EventDeclarationHelper.createEventDeclarationEntryList(
            importTaskDecls, 32, null);
        result.addAll(importTaskDeclLists);

        // get the import definition events
        List<EventDeclaration> importDefinitionDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(
            importDefinition.getEventDeclarations(), true);

        List<EventDeclaration.ListEntry> importDefinitionDeclLists = EventDeclarationHelper.createEventDeclarationEntryList(
            importDefinitionDecls, 64, null);

        // Definition entries (level 64) are combined with everything from project and task, in
        // that order.
        result =
            EventDeclarationHelper.getInheritedEventDeclarations(result, importDefinitionDeclLists);

        return result;
    }

    /**
     * This method creates a WebFormElement for an import definition with all event names inherited
     * by the project and import task and events which has already been assigned to the import definition.
     */
    public WebFormElement getCurrentEventsOfImportDefinition(WebletSession session, ImportTask importTask,
        ContentImportDefinition importDefinition)
    {
        List<EventDeclaration.ListEntry> finalList =
            this.getInheritedEventsOfImportDefinition(session, importTask, importDefinition);

        // get the import definition events
        List<EventDeclaration> importDefinitionDecls = EventDeclarationHelper.getEventDeclarationListFromAttribute(
            importDefinition.getEventDeclarations(), true);

        // build a list of all currently assigned events
        List<EventDeclaration.ListEntry> importDefinitionDeclLists = EventDeclarationHelper.createEventDeclarationEntryList(
            importDefinitionDecls, 64, null);
        // Definition entries are added again so the options show both inherited and assigned
        // events.
        finalList.addAll(importDefinitionDeclLists);

        // convert all collected events in a list with their eventnames
        List<String> declNames =
            EventDeclarationHelper.getEventDeclarationNamesAsList(session, finalList,
                EventDeclarationHelper.IMPORT_TASK_EVENT_NAMES);

        // create web form select
        WebFormElement result =
            EventDeclarationHelper.getEventDeclarationNamesAsWebFormSelect(session, declNames);

        return result;
    }

}
