/*
 * Joins this server to the cluster and answers cluster messages for it. The service framework
 * calls init, then config, then start, then stop. init creates the node updater worker and adds
 * the "notification" and "lock" channel groups. config reads the server info, the bind address,
 * the port and the worker service. start joins the cluster, passes the node list to the handler,
 * starts the base service and registers the listeners, and stop undoes this in reverse order. RPC
 * notifications are routed back to methods of this object, such as serverGetInfo.
 */
package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.impl.ClusterNodeUpdater;
import com.weldero.deliveryserver.clustercommunication.impl.IoletCallListener;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.clustercommunication.model.ServerInfoBean;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.cluster.ClusterNodeManager;
import de.elvotec.dbaccess.cluster.ClusterNode;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.SessionHelper;
import de.elvotec.util.discovery.Service;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collection;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.31 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DSClusterCommunicationService extends ClusterCommunicationService implements MessageListener {

    private final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);

    /**
     * Stays null unless config found a weblet session pool service; it is then created once in
     * start.
     */
    private IoletCallListener ioletCallListener;
    private ServerInfoImpl serverInfo;
    private Service webletSessionPool;
    private ClusterNodeManager clusterNodeManager;
    /**
     * Created in init and handed to add(...) with the init context; awakeClusterNodeUpdater and
     * getStartedClusters delegate to it.
     */
    private ClusterNodeUpdater clusterNodeUpdater;
    private WorkerService workerService;
    /**
     * Defaults to the host address of the server info. The port below defaults to "45000" and is
     * parsed with toInt.
     */
    private String clusterBindIp;
    private int clusterPort;

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);

        clusterNodeUpdater = new ClusterNodeUpdater();
        add(initcontext, clusterNodeUpdater);


        // Both groups are added with a null second argument.
        addChannelGroup("notification", null);
        addChannelGroup("lock", null);

    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // serverInfo must be resolved first, because the default bind address on the next line
        // comes from serverInfo.getHostAddress().
        serverInfo = (ServerInfoImpl) context.getService(SingletonEnum.SERVERINFO);
        clusterBindIp = context.getProperty("reddot.cluster.communication.bindaddr", serverInfo.getHostAddress());
        clusterPort = BasicStringTool.toInt(context.getProperty("reddot.cluster.communication.port", "45000"));
        getClusterCommunicationHandler().setServerBean(serverInfo.getServerBean());

        webletSessionPool = context.getService(SingletonEnum.WEBLETSESSIONPOOL);
        workerService = (WorkerService) context.getService(SingletonEnum.WORKERSERVICE);
    }

    @Override
    public void start() {
        clusterNodeManager = ManagerFactory.getClusterNodeManager();
        // The cluster is started under the server bean key, and the node list is handed to the
        // handler before super.start(). The base service therefore starts with the nodes already
        // set.
        clusterNodeManager.startCluster(serverInfo.getServerBean().getKey(), clusterBindIp, clusterPort);
        Collection<ClusterNode> clusterNodes = clusterNodeManager.list();
        getClusterCommunicationHandler().setClusterNodes(clusterNodes);

        super.start();


        // The null check means a restart reuses the listener created the first time.
        if (ioletCallListener == null && webletSessionPool != null) {
            ioletCallListener = new IoletCallListener(SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA));
        }
        if (ioletCallListener != null) {
            registerMessageListener(ioletCallListener);
        }


        // Registers this service so that handleNotification receives RPC notifications.
        registerMessageListener(this);
    }

    @Override
    public void stop() {
        // Listeners are removed before the base service stops and before the cluster is left,
        // which is the reverse of start.
        unregisterMessageListener(this);
        if (ioletCallListener != null) {
            unregisterMessageListener(ioletCallListener);
        }

        super.stop();
        // Requires start() to have run first, since clusterNodeManager is only assigned there.
        clusterNodeManager.stopCluster(serverInfo.getServerBean().getKey());
    }

    public NotificationResult handleNotification(Notification notification) {
        // Every notification type except RPC yields the shared ignore result.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.RPC) {
            RPCMessage rCPMessage = (RPCMessage) notification;
            // The RPC is invoked against this object. For example, ClusterNodeUpdater sends an RPC
            // named "serverGetInfo", which reaches serverGetInfo below.
            result = DSClusterCommunicationUtils.invoke(rCPMessage, this, logger);
        }
        return result;
    }

    /**
     * Builds a new bean on each call and lets the broadcaster and then the handler each fill in
     * their part of the info.
     */
    @ReflectionMarker(caller = "RPCMessage.invoke")
    public ServerInfoBean serverGetInfo() {
        ServerInfoBean serverInfoBean = new ServerInfoBean();
        getBroadcaster().getInfo(serverInfoBean);
        getClusterCommunicationHandler().getInfo(serverInfoBean);
        return serverInfoBean;
    }

    public Priority getPriority() {
        return Priority.DSCLUSTERCOMMUNICATIONSERVICE;
    }

    public void awakeClusterNodeUpdater() {
        // Asks the worker service to wake the updater, which otherwise runs on its one-minute
        // sleeping time.
        workerService.awake(clusterNodeUpdater);
    }

    public Map<String, NotificationResult> getStartedClusters() {
        // Returns the updater's copy, so callers cannot change its internal map.
        return clusterNodeUpdater.getStartedClusters();
    }
}
