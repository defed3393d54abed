package com.weldero.deliveryserver.clustercommunication.transfer.api;

import de.elvotec.util.discovery.ServiceMBean;

/**
 * Management interface of the transfer between servers: the parcels it counted since the start and
 * those it keeps.
 */
public interface ClusterTransferServiceMBean extends ServiceMBean {

    /**
     * @return the number of parcels provided
     */
    long getTotalWrite();

    /**
     * @return the number of parcels fetched from this server
     */
    long getTotalFetchLocal();

    /**
     * @return the number of parcels asked for from other servers
     */
    long getTotalFetchRemote();

    /**
     * @return the number of parcels kept until they are fetched
     */
    int getParcelTerminalSize();
}
