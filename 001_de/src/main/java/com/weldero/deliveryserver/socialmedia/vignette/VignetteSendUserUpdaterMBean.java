package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Mbean for <code>VignetteSendUserUpdater</code>
 */
@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public interface VignetteSendUserUpdaterMBean {

    /**
     * total number of user updates
     */
    public long getTotalUpdates();

    /**
     * size of pending user updates
     */
    public int getQueueSize();

}
