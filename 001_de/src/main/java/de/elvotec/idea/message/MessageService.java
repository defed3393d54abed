package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;

/**
 * interface to retrieve the message transfer master.
 */
@RevisionInfo(
    revision = "$Revision: 65610 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface MessageService extends Service {

    /**
     * returns the message transfer master.
     * 
     * @return the message transfer master
     */
    MessageTransferMaster getMessageTransferMaster();
}
