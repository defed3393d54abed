/*
 * Caches each project's standard attribute declaration in a two-level store keyed by project and
 * representation type. Each entry holds the plain declaration and three fast-access forms derived
 * from it. config must run before start so the cluster and project monitor services are set. start
 * registers for cluster messages and loads the entry for a null project. Declaration actions and
 * database opens then reload a project, database closes drop it, and RPC messages are handed to a
 * generic invoker against this object. Every write to the store happens inside a block locked on
 * the store.
 */
package de.elvotec.idea.bb.attrdecl;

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
import com.weldero.deliveryserver.util.TwoLevelStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 67071 $", name = "")
public class AttributeDeclarationServiceImpl extends DefaultService implements MessageListener, AttributeDeclarationServiceMXBean, AttributeDeclarationService {
  private static final Logger logger = LoggerFactory.getLogger(new LoggerId("halll"));

  
  private ClusterCommunicationService clusterCommunicationService;
  private ProjectMonitorService projectMonitorService;

  /**
   * The outer key is the project name, which can be null as start shows; the inner key selects one
   * of the four representations stored by read.
   */
  private final TwoLevelStore<String, AttributeDeclarationConstants.RepresentationType, Object> declarationStore = new TwoLevelStore<>("AttributeDeclarationService");

  @Override
  public void config(ServiceConfigContext context) {
    super.config(context);
    AttributeDeclarationUtils.config(context);
    // The cluster service can be absent, which is why start and stop check it for null; the
    // project monitor service is used in handleNotification without such a check.
    this.clusterCommunicationService = (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
    this.projectMonitorService = context.getService(ProjectMonitorService.class);
  }

  @Override
  public Set<String> getProjects() {
    // Returns a copy, so callers cannot change the store's key set through it.
    return new HashSet<>(declarationStore.getKeys());
  }

  @Override
  public void start() {
    super.start();
    if (this.clusterCommunicationService != null) {
      this.clusterCommunicationService.registerMessageListener(this);
    }
    // Loads the cache entry for a null project as soon as the service starts.
    read(null);
  }

  @Override
  public void stop() {
    super.stop();
    if (this.clusterCommunicationService != null) {
      this.clusterCommunicationService.unregisterMessageListener(this);
    }
  }

  @Override
  public void clearAllCaches() {
    // Keys are copied and the store cleared under the lock; each project is then reloaded one by
    // one, with the database read in read running before read takes the lock.
    Collection<String> projects = new HashSet<>();
    synchronized (declarationStore) {
      projects.addAll(declarationStore.getKeys());
      declarationStore.clear();
    }
    for (String project : projects) {
      read(project);
    }
  }

  @Override
  public void read(String project) {
    // Read from DB
    final AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
    // The database read runs before the lock is taken, so other store users are not held up during
    // it.
    final AttributeDeclaration attributeDeclaration = manager.getStandardAttributeDeclaration(DBIdent.getProject(project), null);

    synchronized (declarationStore) {
      // Removing first means a project whose declaration is gone ends up with no entries, not
      // stale ones.
      declarationStore.remove(project);
      // Store in caches
      if (attributeDeclaration != null) {
        declarationStore.put(project, AttributeDeclarationConstants.RepresentationType.PLAIN, attributeDeclaration);
        // Each fast-access form is derived from the same declaration object stored under PLAIN.
        declarationStore.put(project, AttributeDeclarationConstants.RepresentationType.ACCESS_CIS, BAO.AttributeDeclaration().getFastAccessRepresentation(attributeDeclaration, AttributeDeclarationConstants.RepresentationType.ACCESS_CIS));
        declarationStore.put(project, AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP, BAO.AttributeDeclaration().getFastAccessRepresentation(attributeDeclaration, AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP));
        declarationStore.put(project, AttributeDeclarationConstants.RepresentationType.ACCESS_SE, BAO.AttributeDeclaration().getFastAccessRepresentation(attributeDeclaration, AttributeDeclarationConstants.RepresentationType.ACCESS_SE));
      }
    }
  }

  @Override
  public <T> T get(String project, AttributeDeclarationConstants.RepresentationType type) {
    // The caller chooses T, and it must match what read stored for the given type, for example an
    // AttributeDeclaration for PLAIN.
    T result = ReflectionHelper.cast(declarationStore.get(project, type));
    return result;
  }

  @Override
  public NotificationResult handleNotification(Notification notification) {
    // Only an RPC message replaces this default result; notifications are always answered with the
    // ignore result.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

    switch (notification.getType()) {
      case RPC:
        RPCMessage rpcMessage = (RPCMessage) notification;
        result = ClusterCommunicationUtils.invoke(rpcMessage, this, logger);
        break;
      case NOTIFICATION:
        ActionNotification actionNotification = (ActionNotification) notification;
        for (Action action : actionNotification) {
          switch (action.getActionType()) {
            case DECLARATION:
              final DeclarationAction attributeDeclarationAction = (DeclarationAction) action;
              final String project = attributeDeclarationAction.getProject();
              // Declarations for projects whose database is not open are skipped; a null project
              // is always reloaded. Here continue moves on to the next action, just as break
              // would.
              if (project != null && !projectMonitorService.isProjectDbOpen(project)) {
                continue;
              }
              read(project);
              break;
            case DATABASE:
              DatabaseAction databaseAction = (DatabaseAction) action;
              switch (databaseAction.getDatabaseActionType()) {
                case CLOSEDB:
                  synchronized (declarationStore) {
                    // Drops every representation of the closed database's alias, so later get
                    // calls no longer find its entries.
                    declarationStore.remove(databaseAction.getDbAlias());
                  }
                  break;
                case OPEN:
                  // An opened database is loaded right away rather than on first use.
                  read(databaseAction.getDbAlias());
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
    return result;
  }

  @Override
  public Map<String, Map<AttributeDeclarationConstants.RepresentationType, Object>> getDeclarationStore() {
    return declarationStore.getStore();
  }

  @Override
  public MessageListener.Priority getPriority() {
    return MessageListener.Priority.ATTRIBUTEDECLARATIONSERVICE;
  }
}
