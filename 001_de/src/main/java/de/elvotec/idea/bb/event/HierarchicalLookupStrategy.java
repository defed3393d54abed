/*
 * Finds the actions to run for an event by searching declarations in two tiers: the project's own
 * declarations first, then the system-wide ones. lookup reads the project id and event name from
 * the context. If the project node has no list yet, it loads that project's declarations from the
 * database into the store. It then asks getListFromNodeAndCheckDeclarations for the first
 * declaration whose event name and constraint parameters match. A project-level match shadows any
 * system-level one, and the whole lookup holds the store's monitor.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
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

@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HierarchicalLookupStrategy implements LookupStrategy {

  private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

  public List<EventAction> lookup(Event event, EventContext eventCtx,
                                  EventDeclarationStore declarationStore, Set excludedParams)
  {
    // Locking the store makes the check for a loaded project node and the load that follows atomic
    // with respect to other lookups on the same store object.
    synchronized (declarationStore) {

      String projectId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
      String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
      String path = null;
      NamedTreeNode projectWideNode = null;
      if ((projectId != null) && (projectId.length() != 0)) {
        // Project declarations sit under a path built from the id; for example, project "P1" gives
        // "P1.__project-wide__".
        path = projectId + "." + "__project-wide__";
        projectWideNode = declarationStore.getDeclarationsByPath(path);
        if ((projectWideNode == null) || (projectWideNode.getUserObject() == null)) {
          // A missing node, or a node without a list, means this project has not been loaded yet,
          // so the database is queried here.
          loadProjectDeclarations(eventCtx, projectId, declarationStore);
        }
      } else {
        path = "__System__";
      }

      EventDeclaration declaration = null;
      if ((projectId != null) && (projectId.length() != 0)) {
        // The node is fetched again because the load above may have created or filled it, which
        // leaves the earlier reference null or stale.
        projectWideNode = declarationStore.getDeclarationsByPath(path);
        // Level 2 marks a project-level declaration for the constraint check; the system tier
        // below passes 1.
        declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx,
                                                          projectWideNode, excludedParams, 2);
      }
      // Falls back to the system-wide declarations when there is no project id or no project
      // declaration matched.
      if (declaration == null) {
        NamedTreeNode systemNode = declarationStore.getDeclarationsByPath("__System__");
        declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx,
                                                          systemNode, excludedParams, 1);
      }

      if (eventLogger.isTraceEnabled()) {
        String declString = (declaration != null) ? declaration.toString() : null;
        eventLogger.trace("lookup by HierarchicalLookupStrategy " +
                                  "event={}, project={}, declaration: {}",
                          new Object[] { eventName, projectId, declString });
      }

      // Null when neither tier yields a matching declaration.
      List<EventAction> result = (declaration != null) ? declaration.getActionList() : null;

      return result;
    }
  }

  @SuppressWarnings("unchecked")
  protected EventDeclaration getListFromNodeAndCheckDeclarations(Event event, String eventName,
                                                                 EventContext eventCtx, NamedTreeNode treeNode, Set excludedParams, int declarationLevel)
  {
    EventDeclaration result = null;
    List declarationList = (List) treeNode.getUserObject();
    // A null list and the dummy placeholder both mean there is nothing to match, so the method
    // returns null.
    if ((declarationList != null && !isDummyList(declarationList))) {
      Iterator iter = declarationList.iterator();
      EventDeclaration declaration;
      // Candidates are tried in list order, and the first whose event name matches and whose
      // constraint parameters pass wins; any later match is ignored.
      while (iter.hasNext()) {
        declaration = (EventDeclaration) iter.next();
        if (eventName
                .equals(declaration.getEventName())
                && event.checkConstraintParameters(declaration.getConstraintParams(),
                                                   eventCtx, excludedParams, declarationLevel)) {
          result = declaration;
          break;
        }
      }
    }
    return result;
  }

  protected void loadProjectDeclarations(EventContext eventCtx, String projectId,
                                         EventDeclarationStore declarationStore) {
    eventLogger.trace("load event declarations on project level project={}", new Object[] { projectId });
    Session session = (Session) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");
    if (projectId != null) {
      List<EventDeclaration> projDecls = null;
      projDecls = EventDeclarationHelper.getEventDeclarationsFromDb(session, projectId);
      // An empty database result becomes a list holding only DUMMY_DECLARATION, which isDummyList
      // recognises, so the stored list is non-empty yet matches nothing.
      if (projDecls.isEmpty()) {
        projDecls.add(EventDeclarationStore.DUMMY_DECLARATION);
      }
      declarationStore.setEventDeclarations(
          projectId, "__project-wide__", projDecls, false);
    }
  }


  /**
   * Checks whether the list consists of the dummy declaration only.
   * @param list
   * @return true, if the list has exactly one element and it is the DUMMY_DECLARATION
   */
  private boolean isDummyList(List list) {
    boolean result = false;
    if (list.size() == 1) {
      EventDeclaration decl = (EventDeclaration) list.get(0);
      // The comparison is by identity, so only the shared DUMMY_DECLARATION instance counts; a
      // list that mixes it with real declarations is searched normally.
      result = (decl == EventDeclarationStore.DUMMY_DECLARATION);
    }
    return result;
  }
}
