/*
 * Finds the event actions for a content import by checking three tiers in order: declarations on
 * the import definition, then on the import task, then the project-wide list held in the shared
 * EventDeclarationStore. Project-wide declarations are loaded from the database on first use and
 * stored under the project id, with a dummy marker when there are none. Within each tier the first
 * declaration whose event name matches and whose constraint parameters pass wins, and its action
 * list is returned. Null means no tier matched.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.model.NamedTreeNode;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentImportTasklLookupStrategy implements LookupStrategy {
    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    public ContentImportTasklLookupStrategy() {
    }


    @Override
    public List<EventAction> lookup(Event event, EventContext eventCtx,
                                    EventDeclarationStore declarationStore, Set excludedParams) {

        List<EventAction> actionList = null;
        // Locking the store keeps the lazy project load and the search atomic for threads that
        // share the store.
        synchronized (declarationStore) {

            String projectId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
            String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
            ImportTask importTask = (ImportTask) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentImportTask");
            ContentImportDefinition importDefinition = (ContentImportDefinition) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentImportDefinition");
            String path = null;
            NamedTreeNode projectWideNode = null;
            //load project-wide event declarations if not yet present
            path = projectId + "." + "__project-wide__";
            projectWideNode = declarationStore.getDeclarationsByPath(path);
            if (projectWideNode == null || projectWideNode.getUserObject() == null) {
                loadProjectDeclarations(eventCtx, projectId, declarationStore);
            }

            //search in ContentImportDefinition and ContentImportTask declarations
            EventDeclaration declaration = null;
            // Each tier passes its own level to the constraint check: 64 for the import
            // definition, 32 for the import task and 2 for the project.
            if (importDefinition != null) {
                Attribute eventAttr = importDefinition.getEventDeclarations();
                List declarationList = EventDeclarationHelper.getEventDeclarationListFromAttribute(eventAttr, true);
                declaration = checkDeclaration(event, declarationList, eventName, eventCtx, excludedParams, 64);
            }

            if (declaration == null) {
                if (importTask != null) {
                    Attribute eventAttr = importTask.getEventDeclarations();
                    List declarationList = EventDeclarationHelper.getEventDeclarationListFromAttribute(eventAttr, true);
                    declaration = checkDeclaration(event, declarationList, eventName, eventCtx, excludedParams, 32);
                }
            }

            //search in project-wide event declarations
            if (declaration == null) {
                // Skipped for a null or empty project id, so project-wide declarations are not
                // consulted in that case.
                if (projectId != null && projectId.length() != 0) {
                    projectWideNode = declarationStore.getDeclarationsByPath(path);
                    declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx, projectWideNode, excludedParams, 2);
                }
            }

            if (eventLogger.isTraceEnabled()) {
                String declString = declaration != null ? declaration.toString() : null;
                eventLogger.trace("lookup by ContentImportTaskLookupStrategy event={}, project={}, declaration: {}",
                        new Object[]{eventName, projectId, declString});
            }

            if (declaration != null) {
                actionList = declaration.getActionList();
            }

            return actionList;
        }

    }

    /**
     * Checks the declarations stored in the given tree node.
     */
    protected EventDeclaration getListFromNodeAndCheckDeclarations(Event event, String eventName, EventContext eventCtx, NamedTreeNode treeNode, Set excludedParams, int declarationLevel) {

        EventDeclaration result = null;
        // Expects a non-null node. Its user object is the stored declaration list, or null when
        // nothing has been loaded, in which case no declaration matches.
        List declarationList = (List) treeNode.getUserObject();
        result = checkDeclaration(event, declarationList, eventName, eventCtx, excludedParams, declarationLevel);
        return result;
    }

    private EventDeclaration checkDeclaration(Event event, List declarationList, String eventName, EventContext eventCtx, Set excludedParams, int declarationLevel) {

        EventDeclaration result = null;
        // Null lists, and lists holding only the dummy marker, match nothing. Otherwise list order
        // decides which of several matching declarations wins. eventName must not be null.
        if (declarationList != null && !isDummyList(declarationList)) {
            Iterator iter = declarationList.iterator();

            while (iter.hasNext()) {
                EventDeclaration declaration = (EventDeclaration) iter.next();
                if (eventName.equals(declaration.getEventName())) {
                    if (event.checkConstraintParameters(declaration.getConstraintParams(), eventCtx, excludedParams, declarationLevel)) {
                        result = declaration;
                        break;
                    }
                }
            }
        }

        return result;
    }

    protected void loadProjectDeclarations(EventContext eventCtx, String projectId, EventDeclarationStore declarationStore) {
        eventLogger.trace("load event declarations on project level project={}", new Object[]{projectId});
        Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
        // A null project id loads nothing, so the store keeps no project node and the next lookup
        // tries again.
        if (projectId != null) {
            List<EventDeclaration> projDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId);
            // An empty result is stored as the single dummy declaration, so the node gains a user
            // object and the database is not queried on every lookup. isDummyList later treats
            // that list as empty.
            if (projDecls.isEmpty()) projDecls.add(EventDeclarationStore.DUMMY_DECLARATION);
            // Project-wide lists are always stored with the apply-inherited flag set to false.
            declarationStore.setEventDeclarations(projectId, "__project-wide__", projDecls, false);
        }
    }

    /**
     * Returns true if the list only holds the dummy declaration.
     */
    private boolean isDummyList(List list) {
        boolean result = false;
        // Only a one-element list holding that exact instance counts; the comparison is by
        // identity, not by equality.
        if (list.size() == 1) {
            EventDeclaration decl = (EventDeclaration) list.get(0);
            result = (decl == EventDeclarationStore.DUMMY_DECLARATION);
        }

        return result;
    }
}
