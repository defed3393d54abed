/*
 * Keeps a DeclarationStore of attribute declarations for each project in step with the rest of the
 * cluster. config builds a fresh store and looks up the cluster communication and project monitor
 * services. start registers this object as a message listener and loads the global declarations,
 * and stop unregisters it. handleNotification passes RPC messages on for invocation against this
 * service, and uses action notifications to reload, drop or load a project's declarations. config
 * must run before start, because start uses the store that config creates.
 */
package de.elvotec.idea.bb.declaration;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DatabaseAction;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.project.ProjectMonitorService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@link DeclarationStoreServiceImpl} is the implementation of the {@link DeclarationStoreService}.
 *
 * @revision $Revision: 65609 $
 * @name $Name: 16.0.0.687_201612052302 $
 *
 */
@RevisionInfo(
  revision = "$Revision: 65609 $",
  name = "$Name: 16.0.0.687_201612052302 $")
public class DeclarationStoreServiceImpl extends DefaultService
    implements MessageListener, DeclarationStoreServiceMXBean, DeclarationStoreService {

  /**
   * Logger for <tt>DeclarationStoreServiceImpl</tt>
   */
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

  /**
   * The {@link ClusterCommunicationService} delivers notifications from other cluster nodes to this listener.
   */
  private ClusterCommunicationService clusterCommunicationService;

  /**
   * The {@link DeclarationStore} holds all the attribute-declarations
   */
  private DeclarationStore declarationStore;

  /**
   * The {@link ProjectMonitorService} is needed to decide if a DB in a cluster is open.
   */
  private ProjectMonitorService projectMonitorService;

  /** {@inheritDoc} */
  @Override
  public void config(final ServiceConfigContext context) {
    super.config(context);
    // A new store is assigned on every config call, so declarations loaded before are no longer
    // reachable through this service.
    this.declarationStore = new DeclarationStore();
    AttributeDeclarationUtils.config(context);
    // The service is looked up under DSClusterCommunicationService but held as a
    // ClusterCommunicationService; start and stop skip listener registration when it is null.
    this.clusterCommunicationService = (ClusterCommunicationService) context.getService(
        DSClusterCommunicationService.class);
    this.projectMonitorService = context.getService(ProjectMonitorService.class);
  }

  /** {@inheritDoc} */
  public Set<String> getProjects() {
    // The names are copied into a new HashSet, so changes a caller makes to the result do not
    // reach the store.
    Set<String> result = new HashSet<String>();
    for (String project : this.declarationStore.projects()) {
      result.add(project);
    }
    return result;
  }

  /** {@inheritDoc} */
  @Override
  public void start() {
    super.start();
    if (this.clusterCommunicationService != null) {
      this.clusterCommunicationService.registerMessageListener(this);
    }
    // Add global attribute-declarations
    this.declarationStore.addDeclarationsFromAttribute(null);
  }

  /** {@inheritDoc} */
  @Override
  public void stop() {
    super.stop();
    if (this.clusterCommunicationService != null) {
      this.clusterCommunicationService.unregisterMessageListener(this);
    }
  }

  /** {@inheritDoc} */
  public void clearAllCaches() {
    // Names are copied into a list before any removal, so the loops below never walk the store's
    // projects while removing from them; with projects A and B, both are removed first and then
    // both are reloaded.
    Collection<String> projects = new ArrayList<String>();
    for (String project : this.declarationStore.projects()) {
      projects.add(project);
    }
    for (String project : projects) {
      this.declarationStore.removeDeclaration(project);
    }
    for (String project : projects) {
      this.declarationStore.addDeclarationsFromAttribute(project);
    }
  }

  /** {@inheritDoc} */
  public DeclarationStore getDeclarationStore() {
    return this.declarationStore;
  }

  /** {@inheritDoc} */
  public NotificationResult handleNotification(final Notification notification) {
    // Only the RPC branch replaces this default, so action notifications and any other type return
    // the ignore result.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

    switch (notification.getType()) {

    case RPC:
      final RPCMessage rCPMessage = (RPCMessage) notification;
      // Hands the RPC message to ClusterCommunicationUtils with this service as the target and
      // this class's logger.
      result = ClusterCommunicationUtils.invoke(rCPMessage, this, logger);
      break;

    case NOTIFICATION:
      final ActionNotification actionNotification = (ActionNotification) notification;

      for (final Action action : actionNotification) {
        switch (action.getActionType()) {
        case DECLARATION:
          DeclarationAction attributeDeclarationAction = (DeclarationAction) action;
          String project = attributeDeclarationAction.getProject();
          // A null project, which start uses for the global declarations, is always reloaded; a
          // named project is reloaded only while its database is open, so a notification for a
          // closed project changes nothing.
          if (project == null || this.projectMonitorService.isProjectDbOpen(project)) {
            // Removing before adding means the project's declarations are rebuilt from scratch
            // instead of added on top of the old ones.
            this.declarationStore.removeDeclaration(project);
            this.declarationStore.addDeclarationsFromAttribute(project);
          }
          break;

        case DATABASE:
          DatabaseAction databaseAction = (DatabaseAction) action;
          // The database alias is used as the project key; database action types other than
          // CLOSEDB and OPEN fall through and leave the store unchanged.
          switch (databaseAction.getDatabaseActionType()) {

          case CLOSEDB:
            this.declarationStore.removeDeclaration(databaseAction.getDbAlias());
            break;

          case OPEN:
            this.declarationStore.addDeclarationsFromAttribute(databaseAction.getDbAlias());
            break;

          }
        }
      }
      // Ends the outer switch; notification types other than RPC and NOTIFICATION skip both cases.
      break;
    }

    return result;
  }

  /** {@inheritDoc} */
  public Priority getPriority() {
    return Priority.DECLARATIONSTORESERVICE;
  }
}
