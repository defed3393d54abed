/*
 * Lifecycle service that keeps remote collaboration user accounts in step with local user changes
 * announced over cluster communication. init creates the batching updater worker and the community
 * configuration, config wires the registry and cluster services and configures the static
 * inline-function and utility helpers, and start registers this listener, reads the
 * synchronization switch and opens a long-lived session for its own HTTP controller. Incoming user
 * actions are either sent at once as deletes or queued on the updater, while registry actions
 * reload the switch, the controller and the community configuration. The order init, config, start
 * must hold, since each step uses objects the previous one created.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;

/**
 * the vignette service
 */
@RevisionInfo(revision = "$Revision: 65605 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteService extends DefaultService implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.VIGNETTESERVICE);

    // service
    private RegistryService registryService;
    private ClusterCommunicationService clusterCommunicationService;

    /**
     * Synchronization switch read from the registry; while false, user actions are dropped.
     */
    private boolean active;
    /**
     * Null when the HTTP service could not be resolved, which also stops user actions from being
     * handled.
     */
    private VignetteSocialMediaHttpController controller;
    private VignetteSendUserUpdater sendUserUpdater;
    /**
     * Opened once in start and reused for every controller this service builds.
     */
    private IoletSession session;
    private CommunitySystemConfig communitySystemConfig;

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        sendUserUpdater = new VignetteSendUserUpdater();
        add(initcontext, sendUserUpdater);
        communitySystemConfig = new CommunitySystemConfig();
        communitySystemConfig.init();
    }

    @Override
    public void destroy() {
        // Relies on init having created the community configuration.
        communitySystemConfig.destroy();
        super.destroy();
    }
    
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        registryService = context.getService(RegistryService.class);
        clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
        communitySystemConfig.config(registryService);

        // we need the config
        VignetteInlineFunctions.config(context);
        VignetteSocialMediaUtils.config(context);
    }
    
    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        communitySystemConfig.reconfig(registryService);
        // Rebuilds the login maps from the changed mapping property.
        VignetteInlineFunctions.reconfig(context);
    }
    
    @Override
    public void start() {
        super.start();
        // Registered first, so notifications can arrive before active and controller are set
        // below; until then user actions are ignored.
        clusterCommunicationService.registerMessageListener(this);
        
        // is user synchronization enabled
        active = BasicStringTool.isPositive(registryService.getParameterHandler("reddot.sc_medias").getParameter("synchronize_users"));
        MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
        session = sessionPoolHelper.newIoletSession("SID-VIGNETTE-SERVICE"); 
        
        controller = null;
        try {
            // A failed lookup leaves controller null; the service keeps running but ignores user
            // actions until a registry action rebuilds it.
            controller = VignetteSocialMediaHttpController.newInstance(session);
        } catch (VignetteSocialMediaHttpController.NoSuchServiceException ex) {
            logger.error("VignetteService - can not configure service", ex);
        }
    }
    
    @Override
    public void stop() {
        // Guarded so stop still works when config never assigned the cluster service.
        if(clusterCommunicationService != null) {
            clusterCommunicationService.unregisterMessageListener(this);
        }
        super.stop();
    }
    
    @Override
    public NotificationResult handleNotification(Notification notification) {
        // Every path returns this ignore result; the real work happens as side effects.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        
        // Only plain notifications are examined; other types return the ignore result at once.
        if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
            ActionNotification  actionNotification = (ActionNotification) notification;
            // Actions are handled in order, so a registry action changes active and controller
            // only for the user actions after it in the same notification.
            for (Action action : actionNotification) {
                switch (action.getActionType()) {
                    case USER:
                        if (active && controller != null) {
                            UserAction userAction = (UserAction) action;
                            // The anonymous login is never synchronized.
                            if ( !"anonymous".equals(userAction.getLogin())) {
                                try {
                                    // Deletes go out at once on this thread, while other statuses
                                    // are queued for the updater's next batch; an IOException from
                                    // a delete is logged and the remaining actions still run.
                                    if ( userAction.getUserActionStatus() == UserAction.UserActionStatus.DELETE ) {
                                        controller.deleteUser(userAction.getLogin());
                                    } else {
                                        sendUserUpdater.addUserLogin(userAction.getLogin());
                                    }
                                } catch ( IOException ex) {
                                    logger.warn("VignetteService.handleNotification: sendUserUpdate={}", ex, userAction);
                                }
                            }
                        }
                        break;
                        
                    case REGISTRY:
                        active = BasicStringTool.isPositive(registryService.getParameterHandler("reddot.sc_medias").getParameter("synchronize_users"));
                        // Cleared first so a failed lookup leaves no stale controller in use.
                        controller = null;
                        try {
                            controller = VignetteSocialMediaHttpController.newInstance(session);
                        } catch (VignetteSocialMediaHttpController.NoSuchServiceException ex) {
                            logger.error("VignetteService - can not configure service", ex);
                        }
                        communitySystemConfig.reconfig(registryService);
                        break;
                }
            }
        }
        return result;
    }
    
    @Override
    public Priority getPriority() {
        return Priority.VIGNETTESERVICE;
    }
    
    public VignetteSendUserUpdater getSendUserUpdater() {
        return sendUserUpdater;
    }
}
