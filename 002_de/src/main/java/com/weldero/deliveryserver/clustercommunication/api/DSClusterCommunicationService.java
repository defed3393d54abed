package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;

import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

/**
 * The cluster communication service of the delivery server (DSCLUSTERCOMMUNICATION). It hands
 * every notification to the listeners of this node, and answers RPC notifications addressed to
 * its own methods.
 */
public class DSClusterCommunicationService extends ClusterCommunicationService implements MessageListener {

    private final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);

    /** Kept to find the server info, which starts at a later level than this service. */
    private ServiceConfigContext configContext;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        configContext = context;
    }

    @Override
    public void start() {
        super.start();
        registerMessageListener(this);
    }

    @Override
    public void stop() {
        unregisterMessageListener(this);
        super.stop();
    }

    /**
     * @return the server bean of this node, or null before the server info is configured
     */
    @Override
    protected ServerBean getServerBean() {
        ServerBean result = null;
        ServerInfoImpl serverInfo = configContext == null ? null : (ServerInfoImpl) configContext.getService(SingletonEnum.SERVERINFO);
        if (serverInfo != null) {
            result = serverInfo.getServerBean();
        }
        return result;
    }

    /**
     * Handles only RPC notifications, by invoking the named method on this service; every other
     * type returns the ignore result.
     */
    @Override
    public NotificationResult handleNotification(Notification notification) {
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.RPC) {
            result = ClusterCommunicationUtils.invoke((RPCMessage) notification, this, logger);
        }
        return result;
    }

    @Override
    public Priority getPriority() {
        return Priority.DSCLUSTERCOMMUNICATIONSERVICE;
    }
}
