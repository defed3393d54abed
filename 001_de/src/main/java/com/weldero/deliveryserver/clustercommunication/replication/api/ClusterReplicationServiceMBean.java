package com.weldero.deliveryserver.clustercommunication.replication.api;

import de.elvotec.util.discovery.ServiceMBean;

/**
 * Management interface of the session replication: the changes of sessions it counted since the
 * start.
 */
public interface ClusterReplicationServiceMBean extends ServiceMBean {

    /**
     * @return the number of changes handed to the replication
     */
    long getTotalModifications();

    /**
     * @return the number of changes passed on to the replication servers
     */
    long getSendedModifications();

    /**
     * @return the number of changes waiting to be passed on
     */
    long getCurrentModifications();
}
