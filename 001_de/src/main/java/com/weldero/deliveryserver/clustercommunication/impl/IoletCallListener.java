/*
 * A message listener that runs IOLETCALL notifications as iolet calls in the session given at
 * construction, and wraps each call's return value in a NotificationResult. Every other
 * notification type gets the shared ignore result. The delivery cluster service creates it with an
 * iolet session and registers it at the IOLETCALLLISTENER priority.
 */
package com.weldero.deliveryserver.clustercommunication.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.IoletCallMessage;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class IoletCallListener implements MessageListener {

    /**
     * The same session is used for every call this listener executes.
     */
    private Session session;

    public IoletCallListener(Session session) {
        this.session = session;
    }

    public NotificationResult handleNotification(Notification notification) {
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.IOLETCALL) {
            IoletCallMessage ioletCallMessage = (IoletCallMessage) notification;
            result = new NotificationResult(ioletCallMessage.execute(session));
        }
        return result;
    }

    public Priority getPriority() {
        return Priority.IOLETCALLLISTENER;
    }

}
