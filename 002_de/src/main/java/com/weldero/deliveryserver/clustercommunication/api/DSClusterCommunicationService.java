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

    private ServerInfoImpl serverInfo;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        serverInfo = (ServerInfoImpl) context.getService(SingletonEnum.SERVERINFO);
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

    @Override
    protected ServerBean getServerBean() {
        return serverInfo == null ? null : serverInfo.getServerBean();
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
