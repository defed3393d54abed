/*
 * Keeps the scheduler's prefetch and content renewal entries in step with the policies stored on
 * the projects. Starting the service reconciles once and then registers it for cluster
 * notifications. A registry action from a server whose alias equals this server's alias, touching
 * "reddot.xmaps.projects" or naming no paths, triggers another reconciliation. Reconciliation
 * loads the current scheduler entries into a map keyed by project and content identity. It writes
 * each project policy that is new or differs, deletes the entries left over, and saves the
 * schedules only if something changed.
 */
package de.elvotec.xmaps.rendering;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RegistryAction;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.asynch.SchedulerSupportUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.PrefetchRenewalPolicy;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.Projects;

import java.util.HashMap;
import java.util.Map;

/* $Revision: 65605 $ */
@RevisionInfo(
   revision = "$Revision: 65605 $",
   name = "$Name: 16.0.0.687_201612052302 $"
)
public class PrefetchRenewalCacheBuilderService extends DefaultService implements MessageListener {
   /**
    * Set in config, so config must run before start, stop or any notification handling.
    */
   private ClusterCommunicationService clusterCommunicationService;
   private ServerInfo serverInfo;
   private DBDataStore dBDataStore;

   @Override
   public void config(ServiceConfigContext context) {
      super.config(context);
      this.clusterCommunicationService = (ClusterCommunicationService)context.getService(DSClusterCommunicationService.class);
      this.dBDataStore = context.getService(DBDataStore.class);
      this.serverInfo = context.getService(ServerInfo.class);
   }

   @Override
   public void start() {
      super.start();
      // The first reconciliation runs before the listener is registered, so start syncs the
      // scheduler even if no notification ever arrives.
      this.updateScheduler();
      this.clusterCommunicationService.registerMessageListener(this);
   }

   @Override
   public void stop() {
      this.clusterCommunicationService.unregisterMessageListener(this);
      super.stop();
   }

   private String buildKey(final PrefetchRenewalPolicy policy) {
      // Every dot becomes an underscore, so project "a.b" with content identity "c" gives "a_b-c";
      // this key names the policy's child entry under the schedules.
      return (policy.getProject() + "-" + policy.getContentIdentity()).replace('.', '_');
   }

   /**
    * Inspects the validity of Scheduler data of the prefetching and content
    * renewal projects as compared to the given Projects and fixes any
    * inconsistencies.
    */
   private void updateScheduler() {
      Attribute schedulerAttribute = SchedulerSupportUtils.getSchedules();
      ParameterHandler schedulerParameterHandler = new AttributeParameterHandler(schedulerAttribute, AttributeConstants.Source.SERVICE);
      boolean modified = false;

      // Read existing policies from scheduler
      Map<String, PrefetchRenewalPolicy> policies = readSchedulerPolicies();

      // Iterate over all existing projects
      Projects projects = dBDataStore.get(Projects.class);
      for (Project project : projects.values()) {
         for (PrefetchRenewalPolicy projectPolicy : project.getPrefetchRenewalPolicies()) {
            String key = buildKey(projectPolicy);

            // Find matching scheduler entry, if available
            PrefetchRenewalPolicy schedulerPolicy = policies.remove(key);

            // Compare scheduler and project entry
            if (schedulerPolicy != null && projectPolicy.equals(schedulerPolicy)) {
               continue;
            }

            // The key addresses the same child that readSchedulerPolicies read, so a differing
            // entry is overwritten in place and a new one is created.
            ParameterHandler scheduleHandler = SubTreeParameterHandler.newInstance(schedulerParameterHandler, key);
            projectPolicy.toScheduler(scheduleHandler);
            modified = true;
         }
      }

      // The remaining entries have no more corresponding projects.
      if (!policies.isEmpty()) {
         // Keys are rebuilt from the parsed policy, which matches the child name whenever that
         // name was itself produced by buildKey.
         for (PrefetchRenewalPolicy policy : policies.values()) {
            schedulerParameterHandler.removeAttribute(buildKey(policy));
         }
         modified = true;
      }

      if (modified) {
         // The schedules are written back only when at least one entry was added, changed or
         // removed.
         SchedulerSupportUtils.setSchedules(schedulerAttribute);
      }
   }

   @Override
   public NotificationResult handleNotification(final Notification notification) {
      // The result stays the ignore value on every path, so the notification only ever triggers a
      // local reconciliation.
      NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

      switch (notification.getType()) {
         case NOTIFICATION:
            ActionNotification actionNotification = (ActionNotification)notification;
            for (Action action : actionNotification) {
               switch (action.getActionType()) {
                  case REGISTRY:
                     // Only actions whose source server alias equals this server's alias are acted
                     // on; actions from other aliases are skipped.
                     if (this.serverInfo.getServerAlias().equals(notification.getSourceServer().getServerIpObject().getServerAlias())) {
                        RegistryAction registryAction = (RegistryAction)action;
                        // An empty list of modified paths counts as a change to any path, so a
                        // reconciliation runs.
                        if (registryAction.getModifiedAttributePaths().isEmpty() ||
                              RegistryUtils.watchAttributePath(registryAction.getModifiedAttributePaths(),
                                    "reddot.xmaps.projects")) {
                           this.updateScheduler();
                        }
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
   public com.weldero.deliveryserver.clustercommunication.api.MessageListener.Priority getPriority() {
      return MessageListener.Priority.RENEWALCACHEBUILDERSERVICE;
   }

   private Map<String, PrefetchRenewalPolicy> readSchedulerPolicies() {
      Map<String, PrefetchRenewalPolicy> policies = new HashMap<>();
      // A fresh schedules attribute is read here, separate from the one updateScheduler edits and
      // saves.
      Attribute schedulerAttribute = SchedulerSupportUtils.getSchedules();
      ParameterHandler scheduler = new AttributeParameterHandler(schedulerAttribute, AttributeConstants.Source.SERVICE);
      for (String child : scheduler.getChildren("")) {
         PrefetchRenewalPolicy policy = new PrefetchRenewalPolicy();
         // Children that fromScheduler rejects never enter the map, so updateScheduler never
         // deletes them as orphans; it only overwrites one whose key a project policy produces.
         if (policy.fromScheduler(SubTreeParameterHandler.newInstance(scheduler, child))) {
            policies.put(buildKey(policy), policy);
         }
      }
      return policies;
   }
}
