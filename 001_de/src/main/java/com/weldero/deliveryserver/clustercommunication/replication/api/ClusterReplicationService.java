package com.weldero.deliveryserver.clustercommunication.replication.api;

import com.weldero.deliveryserver.clustercommunication.replication.model.Modification;

import de.elvotec.util.discovery.DefaultService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Session replication (CLUSTERREPLICATIONSERVICE): the changes of replicated sessions go to the
 * replication servers of this node. The cluster communication of this node reaches only itself,
 * so no replication server is known and replication is not active; the changes of
 * the sessions are then not collected. Its MBean (name=ClusterReplicationModificationWorker) counts
 * the changes handed over and passed on; none wait, as changes are not queued.
 */
public class ClusterReplicationService extends DefaultService implements ClusterReplicationServiceMBean {

    /**
     * The servers this node replicates its sessions to.
     */
    public static class ClusterReplicationServer {

        private final Collection<String> replicationServers;

        public ClusterReplicationServer(Collection<String> replicationServers) {
            // Copied and wrapped, so neither the caller's collection nor callers of
            // getReplicationServers can change the list.
            this.replicationServers = Collections.unmodifiableCollection(new ArrayList<String>(replicationServers));
        }

        /**
         * @return the aliases of the replication servers
         */
        public Collection<String> getReplicationServers() {
            return replicationServers;
        }
    }

    /**
     * This list is always empty, so isActive always returns false on this node.
     */
    private final ClusterReplicationServer clusterReplicationServer = new ClusterReplicationServer(Collections.<String>emptyList());

    /**
     * The counters are atomic, so the counts stay exact when addModifications runs on several
     * threads at once.
     */
    private final AtomicLong totalModifications = new AtomicLong();

    private final AtomicLong sendedModifications = new AtomicLong();

    public ClusterReplicationServer getClusterReplicationServer() {
        return clusterReplicationServer;
    }

    /**
     * @return true if there is a replication server to send changes to
     */
    public boolean isActive() {
        // Needs both a started service and at least one replication server.
        return isStarted() && !clusterReplicationServer.getReplicationServers().isEmpty();
    }

    /**
     * Takes the changes of replicated sessions; they are dropped while replication is not active.
     *
     * @param modifications the changes
     * @return the number of changes taken
     */
    public int addModifications(List<? extends Modification> modifications) {
        int result = 0;
        // Only an active service counts the changes as passed on; an inactive one returns 0.
        if (isActive()) {
            result = modifications.size();
        }
        // Every change handed over counts in the total, whether it was taken or dropped. Example:
        // 5 changes while inactive add 5 to the total and 0 to the sent count.
        totalModifications.addAndGet(modifications.size());
        sendedModifications.addAndGet(result);
        return result;
    }

    public long getTotalModifications() {
        return totalModifications.get();
    }

    public long getSendedModifications() {
        return sendedModifications.get();
    }

    public long getCurrentModifications() {
        // Always 0, because changes are not queued.
        return 0;
    }

    public String[] getKeyValues() {
        return null;
    }

    /**
     * @return the name of the MBean, as the thread monitor reads it
     */
    public String getServiceName() {
        // This is the MBean name the class documentation gives.
        return "ClusterReplicationModificationWorker";
    }
}
