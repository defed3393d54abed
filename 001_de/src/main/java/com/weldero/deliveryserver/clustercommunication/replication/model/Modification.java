package com.weldero.deliveryserver.clustercommunication.replication.model;

import java.io.Serializable;

/**
 * A change of a replicated session or store that is sent to the replication servers.
 */
public interface Modification extends Serializable {
}
