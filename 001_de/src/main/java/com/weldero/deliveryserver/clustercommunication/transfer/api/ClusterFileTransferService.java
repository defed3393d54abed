package com.weldero.deliveryserver.clustercommunication.transfer.api;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.model.FileTransferMessage;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Looks for files on the other servers of the cluster (CLUSTERFILETRANSFERSERVICE), e.g. a
 * swapped content file that is missing here.
 */
public class ClusterFileTransferService extends DefaultService {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);

    private ClusterCommunicationService clusterCommunicationService;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // If no service is bound, searchSwappedFile sends nothing and returns an empty list.
        clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
    }

    /**
     * Asks the other servers for the swapped file of a content.
     *
     * @param project the project
     * @param swapType the swap type
     * @param finalStatus true for the released content
     * @param locale the language of the content
     * @param fullPath the full path of the content
     * @return the answers of the servers that have the file; empty if none has it
     */
    public List<NotificationResult> searchSwappedFile(String project, int swapType, boolean finalStatus, Locale locale, String fullPath) {
        // This is an immutable empty list, returned when there is no communication service.
        List<NotificationResult> result = Collections.emptyList();
        if (clusterCommunicationService != null) {
            FileTransferMessage message = new FileTransferMessage(FileTransferMessage.FileTransferType.SWAPPEDFILE, project, swapType, finalStatus, locale, fullPath);
            // Keeps this server, the one lacking the file, from handling its own request.
            message.setHandleLocal(false);
            result = clusterCommunicationService.sendNotification(message);
        }
        // With no communication service the answer count is logged as 0.
        logger.info("ClusterFileTransferService.searchSwappedFile: project={}, fullPath={}, answers={}", project, fullPath, result.size());
        return result;
    }
}
