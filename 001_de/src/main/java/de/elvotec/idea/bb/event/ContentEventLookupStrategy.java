/*
 * Finds the event actions for a content item by searching declaration tiers from most to least
 * specific. The order is the content's own declarations, then its content group and each ancestor
 * group, then the project-wide list, and last the system-wide list. Project and group declarations
 * are loaded lazily into the shared EventDeclarationStore, and empty results are stored as a dummy
 * marker so they are not fetched again. The first declaration whose event name matches and whose
 * constraint parameters pass wins. A not-apply-inherited marker from a content or group ends the
 * search with no actions.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.model.ContentGroupEventDeclarationData;
import de.elvotec.idea.bb.event.model.NamedTreeNode;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.util.List;
import java.util.Set;

/**
 * LookupStrategy for content
 */
@RevisionInfo(revision = "$Revision: 1.32 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ContentEventLookupStrategy extends HierarchicalLookupStrategy {
    private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

    public ContentEventLookupStrategy() {
    }


    @Override
    public List<EventAction> lookup(Event event, EventContext eventCtx,
                                    EventDeclarationStore declarationStore, Set excludedParams) {

        // Locking the store serialises lazy loading and searching across threads that share it.
        // Two lookups then cannot load the same declarations at once or read a half-filled tier.
        synchronized (declarationStore) {

            Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

            String prjId = null;
            String groupPath = null;
            StandardContent content = (StandardContent) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
            // With a content object, the project and group come from the content itself, and a
            // content without a group gets an empty path so the group tiers are skipped. Without a
            // content object, both are read from the context.
            if (content != null) {
                prjId = content.getDbIdent().getProjectId();
                ContentGroup contentGroup = content.getContentGroup();
                groupPath = contentGroup == null ? "" : contentGroup.getPath();
            } else {
                prjId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
                groupPath = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.GroupPath");
            }
            String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");

            // Project-wide declarations live under the project id followed by .__project-wide__. A
            // missing node, or one without a user object, means they have not been loaded yet.
            String path = prjId + "." + "__project-wide__";
            NamedTreeNode projectWideNode = declarationStore.getDeclarationsByPath(path);
            if (projectWideNode == null || projectWideNode.getUserObject() == null) {
                loadProjectDeclarations(eventCtx, prjId, declarationStore);
            }

            // Every group from the current one up to the root is loaded before searching, so the
            // walk below finds each ancestor's node in the store.
            loadContentGroupDeclarations(session, prjId, groupPath, declarationStore);

            List<EventAction> actionList = null;
            EventDeclaration declaration = null;

            //search in content eventDeclarations
            declaration = searchInContentDeclarations(event, eventName, eventCtx, content, excludedParams);

            //search in the contentGroup eventDeclarations
            if (declaration == null) {
                // Each tier runs only when the earlier ones found nothing, and the group walk runs
                // only with a non-empty path. Each tier passes its own level to the constraint
                // check: 8 for content, 4 for group, 2 for project and 1 for system.
                if (groupPath != null && groupPath.length() != 0) {
                    declaration = searchInContentGroupDeclarations(event, eventName, eventCtx,
                            prjId, groupPath, declarationStore, excludedParams);
                }
            }

            // search in project-wide event declarations
            if (declaration == null) {
                projectWideNode = declarationStore.getDeclarationsByPath(path);
                declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx, projectWideNode, excludedParams, 2);
            }

            // search in system-wide event declarations
            if (declaration == null) {
                NamedTreeNode systemNode = declarationStore.getDeclarationsByPath("__System__");
                declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx, systemNode, excludedParams, 1);
            }

            if (eventLogger.isTraceEnabled()) {
                String declString = declaration != null ? declaration.toString() : null;
                String contentName = content != null ? BAO.StandardContent().getIdentity(content) : null;
                eventLogger.trace("lookup by ContentEventLookupStrategy event={}, content={}, group={}, declaration: {}",
                        new Object[]{eventName, contentName, groupPath, declString});
            }

            // The not-apply-inherited marker ends the search without actions, so null is returned
            // just as when nothing matched.
            if (declaration != null && declaration != EventDeclarationStore.NOT_APPLY_INHERITED_EVENTS_DECLARATION) {
                actionList = declaration.getActionList();
            }

            return actionList;
        }
    }

    private EventDeclaration searchInContentGroupDeclarations(Event event, String eventName,
                                                              EventContext eventCtx, String prjId,
                                                              String groupPath, EventDeclarationStore declarationStore,
                                                              Set excludedParams) {

        EventDeclaration result = null;
        NamedTreeNode groupNode;

        NamedTreeNode projectNode = declarationStore.getDeclarationsByPath(prjId);
        if (groupPath == null || groupPath.length() == 0) return result;

        // walk up from the group to the root group
        while (groupPath.length() > 0) {
            groupNode = projectNode.getChild(groupPath);
            result = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx, groupNode, excludedParams,
                    4);
            if (result != null) {
                break;
            }

            // search if no event declarations are allowed for all contents recursively
            if (declarationStore.isGroupInExcludeSet(prjId + "." + groupPath)) {
                result = EventDeclarationStore.NOT_APPLY_INHERITED_EVENTS_DECLARATION;
                break;
            }
            groupPath = ContentDirectoryPathSeparator.getParentPath(groupPath);
        }

        return result;

    }

    private void loadContentGroupDeclarations(Session session, String prjId, String currentGroupPath, EventDeclarationStore declarationStore) {

        if (currentGroupPath == null || currentGroupPath.length() <= 0)
            return;

        StringBuilder pathFirst = new StringBuilder(prjId);

        while (currentGroupPath.length() > 0) {
            // Group nodes are addressed as the project id, a colon, then the group path, with the
            // colon passed as the separator for this lookup.
            String completePath = pathFirst.toString() + ":" + currentGroupPath;
            NamedTreeNode groupNode = declarationStore.getDeclarationsByPath(completePath, ':');
            if (groupNode == null || groupNode.getUserObject() == null) {
                // load event declarations from database
                ContentGroupEventDeclarationData groupEventData =
                        EventDeclarationHelper.getEventDeclarationsFromContentgroup(session, prjId, currentGroupPath);

                List<EventDeclaration> declarations = groupEventData.getDeclarations();
                // An empty result is stored as the dummy declaration. The node then has a user
                // object and is not fetched from the database again on later lookups.
                if (declarations.isEmpty()) declarations.add(EventDeclarationStore.DUMMY_DECLARATION);
                declarationStore.setEventDeclarations(prjId, currentGroupPath, declarations, groupEventData.getApplyInheritedEventsStatus());
            }

            currentGroupPath = ContentDirectoryPathSeparator.getParentPath(currentGroupPath);

        }
    }

    private EventDeclaration searchInContentDeclarations(Event event, String eventName, EventContext eventCtx,
                                                         StandardContent content, Set excludedParams) {
        EventDeclaration result = null;

        if (content != null) {
            // Declarations parsed from the content's attribute are checked in list order, and the
            // first whose name matches and whose constraints pass wins.
            if (content.getEventDeclarations() != null) {
                List<EventDeclaration> declsList =
                        EventDeclarationHelper.getEventDeclarationListFromAttribute(content.getEventDeclarations(), true);
                for (EventDeclaration declaration : declsList) {
                    if (eventName.equals(declaration.getEventName())) {
                        if (event.checkConstraintParameters(declaration.getConstraintParams(), eventCtx, excludedParams, 8)) {
                            result = declaration;
                            break;
                        }
                    }
                }
            }
            // When nothing matched, a content flagged not to apply inherited events returns the
            // marker, which stops the group, project and system tiers.
            if (result == null && content.getNotApplyInheritedEvents()) {
                result = EventDeclarationStore.NOT_APPLY_INHERITED_EVENTS_DECLARATION;
            }
        }

        return result;
    }
}
