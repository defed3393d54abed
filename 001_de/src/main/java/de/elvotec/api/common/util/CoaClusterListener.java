package de.elvotec.api.common.util;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Inherit from this interface to react on cluster notifications.
 */

@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public interface CoaClusterListener {
	/**
	 * Called with the context name carried by the notification.
	 */
	public void handleNotification(String contextName);	
}
