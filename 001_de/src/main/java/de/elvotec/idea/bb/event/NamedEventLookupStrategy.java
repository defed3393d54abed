/*
 * Finds the actions for an event by searching a project's declarations and then the system-wide
 * ones. A declaration matches only if its declaration name equals the one given in the event
 * context, so a caller can pick one specific declaration rather than the first applicable one.
 * lookup loads a project's declarations from the database into the store when its node has no list
 * yet. It then filters each tier by event name, declaration name and constraint parameters,
 * passing level 2 for project declarations and 1 for system ones. All of this runs under the
 * store's monitor.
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

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class NamedEventLookupStrategy implements LookupStrategy {

  private static Logger eventLogger = LoggerFactory.getLogger(BasicLoggerConstants.EVENT);

  /**
   * This implementation do as follows:
   * <ol>
   *   <li/>Lookup into event's project wide declarations
   *   <li/>If no declarations are found look for event's system wide declarations
   * </ol>
   * Only declarations with the declaration name given in the event context are considered.
   *
   * @param event
   * @param eventCtx
   * @param declarationStore
   * @param excludedParams
   * @return the actionlist or {@code null} if there is no list with actions.
   */
  public List<EventAction> lookup(Event event, EventContext eventCtx,
                                  EventDeclarationStore declarationStore, Set excludedParams)
  {
    // Holding the store's monitor keeps the check for a loaded project node and the load that
    // follows atomic with respect to other lookups on this store.
    synchronized (declarationStore) {

      String projectId = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId");
      String eventName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
      // With a null declaration name every candidate fails in both tiers, so lookup returns null.
      String declName = (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventDeclarationName");

      String path = null;
      NamedTreeNode projectWideNode = null;
      if ((projectId != null) && (projectId.length() != 0)) {
        // For example, project "P1" resolves to the path "P1.__project-wide__".
        path = projectId + "." + "__project-wide__";
        projectWideNode = declarationStore.getDeclarationsByPath(path);
        if ((projectWideNode == null) || (projectWideNode.getUserObject() == null)) {
          // A missing node, or one without a list, means the project's declarations have not been
          // loaded yet, so the database is queried here.
          loadProjectDeclarations(eventCtx, projectId, declarationStore);
        }
      } else {
        path = "__System__";
      }

      EventDeclaration declaration = null;
      if ((projectId != null) && (projectId.length() != 0)) {
        // The node is fetched again because the load above may have created or filled it.
        projectWideNode = declarationStore.getDeclarationsByPath(path);
        declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx,
                                                          projectWideNode, excludedParams, 2, declName);
      }
      // Falls back to the system tier when there is no project id or no project declaration
      // matched both names and the constraints.
      if (declaration == null) {
        NamedTreeNode systemNode = declarationStore.getDeclarationsByPath("__System__");
        declaration = getListFromNodeAndCheckDeclarations(event, eventName, eventCtx,
                                                          systemNode, excludedParams, 1, declName);
      }

      if (eventLogger.isTraceEnabled()) {
        String declString = (declaration != null) ? declaration.toString() : null;
        eventLogger.trace("lookup by HierarchicalLookupStrategy " +
                                  "event={}, project={}, declaration: {}",
                          new Object[] { eventName, projectId, declString });
      }

      // Null when no declaration in either tier matched.
      List<EventAction> result = (declaration != null) ? declaration.getActionList() : null;

      return result;
    }
  }

  @SuppressWarnings("unchecked")
  protected EventDeclaration getListFromNodeAndCheckDeclarations(Event event, String eventName,
                                                                 EventContext eventCtx, NamedTreeNode treeNode,
                                                                 Set excludedParams, int declarationLevel, String declName)
  {
    EventDeclaration result = null;
    List declarationList = (List) treeNode.getUserObject();
    // Testing declName once here lets the loop call declName.equals without a null check; a
    // dummy-only list is skipped as empty.
    if ((declarationList != null && !isDummyList(declarationList) && declName != null)) {
      Iterator iter = declarationList.iterator();
      EventDeclaration declaration;
      while (iter.hasNext()) {
        declaration = (EventDeclaration) iter.next();
        // The first declaration in list order that matches event name, declaration name and
        // constraint parameters wins; later ones are never examined.
        if (eventName
                .equals(declaration.getEventName())
                && declName.equals(declaration.getDeclarationName())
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
      // An empty result is replaced by a list holding only DUMMY_DECLARATION, which isDummyList
      // treats as holding no declarations.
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
      // The comparison is by identity: only the shared DUMMY_DECLARATION instance marks a
      // placeholder list.
      result = (decl == EventDeclarationStore.DUMMY_DECLARATION);
    }
    return result;
  }
}
