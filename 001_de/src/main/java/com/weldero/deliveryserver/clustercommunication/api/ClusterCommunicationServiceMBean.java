package com.weldero.deliveryserver.clustercommunication.api;

import de.elvotec.util.discovery.ServiceMBean;

/**
 * Management interface of the cluster communication: the notifications it counted since the start.
 */
public interface ClusterCommunicationServiceMBean extends ServiceMBean {

    /**
     * @return the number of notifications sent by this node
     */
    long getBroadcastedMessages();

    /**
     * @return the number of notifications handed to the listeners of this node
     */
    long getHandledMessages();
}
