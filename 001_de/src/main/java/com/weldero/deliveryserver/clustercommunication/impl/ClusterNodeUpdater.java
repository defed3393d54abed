/*
 * A background worker that checks cluster health once a minute. Each run updates this node's own
 * cluster record, sends a "serverGetInfo" RPC to every node and compares the replies with the
 * manager's node list. From that comparison it finds the started, visible nodes and announces any
 * nodes that left or joined. It also keeps the lock server status at ISOLATED or CONNECTED, and
 * schedules a lock server switch whenever no healthy lock server answered. config must run before
 * start, and start sets clusterNodeManager, which process needs. startedClusters is written by the
 * worker and copied out under its own lock for readers.
 */
package com.weldero.deliveryserver.clustercommunication.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ClusterNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerInfoBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;
import com.weldero.deliveryserver.systemevent.LSSystemEventService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.event.DefaultEvent;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.cluster.ClusterNodeComparator;
import de.elvotec.db.access.manager.cluster.ClusterNodeManager;
import de.elvotec.dbaccess.cluster.ClusterNode;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.sis.OnlineReportUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.utils.scheduler.SchedulerTask;
import de.elvotec.liveserver.utils.scheduler.ServerScheduler;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ClusterNodeUpdater extends DefaultWorker {

    private final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);

    //supplied services
    private ServerInfo serverInfo;
    /**
     * These three values are read in config and read again in reconfig, so a changed alias, bind
     * address or port takes effect on the next run.
     */
    private String serverAlias;
    private String clusterBindIp;
    private int clusterPort;
    private ClusterNodeManager clusterNodeManager;
    private LSSystemEventService eventService;
    private ServerScheduler scheduler;
    /**
     * Maps node alias to that node's serverGetInfo reply, as recorded by the last run. Only
     * internProcess replaces its contents.
     */
    private final Map<String, NotificationResult> startedClusters = new HashMap<String, NotificationResult>();

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        eventService = (LSSystemEventService) context.getService(SingletonEnum.EVENTSERVICE);
        serverInfo = (ServerInfo) context.getService(SingletonEnum.SERVERINFO);
        scheduler = (ServerScheduler) context.getService(SingletonEnum.SERVERSCHEDULER);

        serverAlias = serverInfo.getServerAlias();
        clusterBindIp = context.getProperty("reddot.cluster.communication.bindaddr", serverInfo.getHostAddress());
        clusterPort = BasicStringTool.toInt(context.getProperty("reddot.cluster.communication.port", "45000"));
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        serverAlias = serverInfo.getServerAlias();
        clusterBindIp = context.getProperty("reddot.cluster.communication.bindaddr", serverInfo.getHostAddress());
        clusterPort = BasicStringTool.toInt(context.getProperty("reddot.cluster.communication.port", "45000"));
    }

    @Override
    public boolean canStart() {
        // The worker will not start while this server has no alias, because updateCluster and the
        // lock server switch both depend on it.
        return !StringUtils.isEmptyString(serverAlias) && super.canStart();
    }

    @Override
    public void start() {
        super.start();
        clusterNodeManager = ManagerFactory.getClusterNodeManager();
    }

    public String getThreadName() {
        return "ClusterNodeUpdater";
    }

    public Logger getLogger() {
        return logger;
    }

    public long getSleepingTime() {
        // 1 * 60 * 1000 = 60000 ms between runs.
        return 1 * 60 * 1000l;
    }

    public void process(WorkerProcessContext context) {

        context.setProcessed(true);
        // Refreshes this node's own record before the list is read. This keeps its updatedAt
        // within the two-minute check below.
        clusterNodeManager.updateCluster(serverAlias, clusterBindIp, clusterPort);
        internProcess();
    }


    public Map<String, NotificationResult> getStartedClusters() {
        // A snapshot copied under the same lock used for the swap in internProcess, so a reader
        // never sees the map half rebuilt.
        Map<String, NotificationResult> result = new HashMap();
        synchronized (startedClusters) {
            result.putAll(startedClusters);
        }
        return result;
    }


    private void internProcess() {
        Map<String, NotificationResult> nowStartedClusterNodes = new HashMap();
        // Nodes are visited in ClusterNodeComparator order, and records that the comparator treats
        // as equal collapse to a single node.
        Collection<ClusterNode> clusterNodes = new TreeSet<ClusterNode>(new ClusterNodeComparator());
        clusterNodes.addAll(clusterNodeManager.list());

        Map<String, NotificationResult> serverInfos = new HashMap();
        // The replies are keyed by the alias each responder reports. A later reply with the same
        // alias replaces an earlier one.
        List<NotificationResult> notificationResults = DSClusterCommunicationUtils.sendStandardNotification(DSClusterCommunicationUtils.createRPCNotification("serverGetInfo", null, null));
        for (NotificationResult notificationResult : notificationResults) {
            serverInfos.put(notificationResult.getServerBean().getServerIpObject().getServerAlias(), notificationResult);
        }

        NotificationResult notificationResult;
        ServerIpObject tempIp;
        boolean visibleLockServer = false;
        for (ClusterNode clusterNode : clusterNodes) {
            if ("started".equals(clusterNode.getStatus())) {
                if (!serverInfos.containsKey(clusterNode.getAlias())) {
                    logger.error("ClusterNodeUpdater.check: cluster {} {} started, but not visible!", new Object[]{clusterNode.getAlias(), clusterNode.getIp()});
                } else {
                    // Removing the reply matches it to at most one started node record.
                    notificationResult = serverInfos.remove(clusterNode.getAlias());
                    ServerInfoBean serverInfoBean = (ServerInfoBean) notificationResult.getValue();
                    tempIp = notificationResult.getServerBean().getServerIpObject();
                    // A reply missing its IP object or info bean is logged, and that node is not
                    // counted as started.
                    if (tempIp == null || serverInfoBean == null) {
                        logger.error("ClusterNodeUpdater.check: cluster {} {} !", new Object[]{clusterNode.getAlias(), clusterNode.getIp()});
                    } else {
                        // A node counts as started even if it is unstable or stale. Those two
                        // checks only decide whether it can serve as the visible lock server.
                        nowStartedClusterNodes.put(clusterNode.getAlias(), notificationResult);
                        if (eventService.getClusterNodeEventListener().hasProblems(clusterNode.getAlias())) {
                            logger.error("ClusterNodeUpdater.check: cluster {} {} unstable!", new Object[]{clusterNode.getAlias(), clusterNode.getIp()});
                        } else if (Math.abs(clusterNode.getUpdatedAt().getTime() - System.currentTimeMillis()) > 120000l) {
                            logger.error("ClusterNodeUpdater.check: cluster {} {} not updated!", new Object[]{clusterNode.getAlias(), clusterNode.getIp()});
                        } else {
                            // visibleLockServer becomes true only for a started node that answered
                            // with complete data, has no reported problems, is fresh and holds the
                            // LOCK role.
                            if (tempIp.isServerRole(ServerIpObject.ServerRole.LOCK)) {
                                visibleLockServer = true;
                            }
                        }
                    }
                }
            } else {
                if (serverInfos.containsKey(clusterNode.getAlias())) {
                    logger.error("ClusterNodeUpdater.check: cluster {} {} stopped, but visible!", new Object[]{clusterNode.getAlias(), clusterNode.getIp()});
                }
            }
        }
        // Example: with previous {A,B} and now {B,C}, the joined set is {C} and the left set is
        // {A}. If only the values differ, both sets are empty and the send methods do nothing.
        if (!nowStartedClusterNodes.equals(startedClusters)) {
            Collection<String> joinedClusters = new HashSet(nowStartedClusterNodes.keySet());
            joinedClusters.removeAll(startedClusters.keySet());
            Collection<String> leafedClusters = new HashSet(startedClusters.keySet());
            leafedClusters.removeAll(nowStartedClusterNodes.keySet());
            // Departures are announced before arrivals.
            sendLeaf(leafedClusters);
            sendJoin(joinedClusters);
        }
        // The whole map is replaced under the lock so that getStartedClusters copies either the
        // old state or the new state.
        synchronized (startedClusters) {
            startedClusters.clear();
            startedClusters.putAll(nowStartedClusterNodes);
        }

        if (!visibleLockServer) {
            // A switch is scheduled on every run in which no healthy lock server was seen.
            scheduler.process(new SwitchLockServerTask(this));
        }
        // ISOLATED becomes CONNECTED once a lock server is visible. Any other status becomes
        // ISOLATED when none is visible, and UNSPECIFIED becomes CONNECTED when one is visible.
        if (serverInfo.getLockServerStatus() == ServerInfo.LockServerStatus.ISOLATED) {
            if (visibleLockServer) {
                SystemEventLogger.info("cluster.lockserver.connect: time={}", new Object[]{System.currentTimeMillis()});
                logger.log("ClusterStatusChecker.process: LockServer accessible! initialize the cluster communication.", new Object[0]);
                serverInfo.setLockServerStatus(ServerInfo.LockServerStatus.CONNECTED);
            }
        } else {
            if (!visibleLockServer) {
                serverInfo.setLockServerStatus(ServerInfo.LockServerStatus.ISOLATED);
                SystemEventLogger.info("cluster.lockserver.isolated: time={}", new Object[]{System.currentTimeMillis()});
                logger.log("ClusterStatusChecker.process: LockServer not accessible! change the server status to ISOLATED", new Object[0]);
            } else {
                if (serverInfo.getLockServerStatus() == ServerInfo.LockServerStatus.UNSPECIFIED) {
                    serverInfo.setLockServerStatus(ServerInfo.LockServerStatus.CONNECTED);
                }
            }
        }

    }


    /**
     * Broadcasts a local "leaf" event, then sends a LEAF cluster notification. Does nothing for an
     * empty set.
     */
    private void sendLeaf(Collection<String> leafedNodes) {
        if (!leafedNodes.isEmpty()) {
            SystemEventLogger.info("cluster.leafnodes: time={}; nodes={}", new Object[]{System.currentTimeMillis(), leafedNodes});
            logger.log("ClusterNodeUpdater.sendLeaf: nodes={}", new Object[]{leafedNodes});
            ClusterNotification cn = new ClusterNotification("local");
            cn.setClusterNotificationType(ClusterNotification.ClusterNotificationType.LEAF);
            cn.setServerAliases(leafedNodes);
            eventService.brodcast(new DefaultEvent("ClusterNodeUpdater", "leaf", leafedNodes));
            ClusterCommunicationUtils.sendStandardNotification(cn);


        }
    }

    /**
     * The join counterpart of sendLeaf. It uses dispatchStandardNotification instead of
     * sendStandardNotification.
     */
    private void sendJoin(Collection<String> joinClusterNodes) {
        if (!joinClusterNodes.isEmpty()) {
            SystemEventLogger.info("cluster.joinnodes: time={}; nodes={}", new Object[]{System.currentTimeMillis(), joinClusterNodes});
            logger.log("ClusterNodeUpdater.process: join nodes={}", new Object[]{joinClusterNodes});
            ClusterNotification cn = new ClusterNotification("local");
            cn.setClusterNotificationType(ClusterNotification.ClusterNotificationType.JOIN);
            cn.setServerAliases(joinClusterNodes);
            eventService.brodcast(new DefaultEvent("ClusterNodeUpdater", "join", joinClusterNodes));
            ClusterCommunicationUtils.dispatchStandardNotification(cn);
        }
    }

    /**
     * Only the node whose own alias equals the chosen next lock server sets itself as lock server.
     * A null choice never matches. Any failure is logged as critical and not rethrown.
     */
    public void switchLockServer() {
        String nextLockServer = DSClusterCommunicationUtils.getNextLockServer();
        if (serverInfo.getServerAlias().equals(nextLockServer)) {
            try {
                OnlineReportUtils.setLockServer(nextLockServer);
            } catch (Exception ex) {
                logger.critical("ClusterStatusChecker.process: can not switch the lockserver", ex, new Object[0]);
            }
        }
    }

    /**
     * Hands the switch to the server scheduler instead of running it inside the worker pass.
     */
    private class SwitchLockServerTask implements SchedulerTask {

        private ClusterNodeUpdater clusterNodeUpdater;

        public SwitchLockServerTask(ClusterNodeUpdater clusterNodeUpdater) {
            this.clusterNodeUpdater = clusterNodeUpdater;
        }

        public void process() {
            clusterNodeUpdater.switchLockServer();
        }
    }
}
