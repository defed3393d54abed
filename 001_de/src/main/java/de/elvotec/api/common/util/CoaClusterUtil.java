/*
 * Sends a command string to the other cluster servers through two channels in turn: first the
 * portal manager notification, then the standard cluster communication notification.
 */
package de.elvotec.api.common.util;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.portalmanager.PortalManagerInterface;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Simplifies communication between the servers of a cluster
 * 
 */
@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public class CoaClusterUtil {
	
	public static void sendNotification(String command) {
		PortalManagerInterface.sendNotification(command);
		ClusterCommunicationUtils.sendStandardNotification(command);
	}

}
