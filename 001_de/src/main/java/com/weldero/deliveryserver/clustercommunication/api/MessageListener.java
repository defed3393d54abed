package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

/**
 * Receives the notifications of the cluster communication.
 */
public interface MessageListener {

    /**
     * The order in which listeners receive a notification: a listener with a lower ordinal is
     * called first.
     */
    enum Priority {
        /**
         * The declaration order is the call order, because listeners are sorted by ordinal. Moving
         * or inserting a constant changes when those listeners run.
         */
        DSCLUSTERCOMMUNICATIONSERVICE,
        SERVERINFO,
        SERVERLICENSES,
        REGISTRYSERVICE,
        DBDATASTORE,
        DECLARATIONSTORESERVICE,
        ATTRIBUTEDECLARATIONSERVICE,
        EVENTDECLARATIONSTORE,
        PROJECTMONITORSERVICE,
        PERMISSIONGROUPSERVICE,
        CONSTRAINTEXPRESSIONPARSER,
        STARTUPSERVICE,
        XLETFACTORY,
        CLUSTERFILETRANSFERSERVICE,
        CLOSEDBRESPONSELISTENER,
        IOLETCALLLISTENER,
        WEBLETSESSIONPOOL,
        COOKIEHANDLER,
        URLMODIFIER,
        OBJECTNAMINGSERVICE,
        OBJECTNAMINGTASKLISTENER,
        PARAMETERHANDLERCACHE,
        PARAMETERHANDLERCONTEXTMANAGER,
        CACHEWORKER,
        RENDEREDSITECACHE,
        RENEWALCACHEBUILDERSERVICE,
        SEARCHENGINERESULTCACHE,
        SEARCHSERVERSERVICE,
        SEARCHENGINEADMINISTRATIONVERITYK2,
        XSLENGINECACHE,
        TASKLISTENERADAPTER,
        CIPHERMANAGERTASKRECEIVER,
        VIGNETTESERVICE
    }

    /**
     * Handles a notification.
     *
     * @param notification the notification
     * @return the answer, or {@link ClusterCommunicationConstants#IGNORE_NOTFICATIONRESULT}
     */
    NotificationResult handleNotification(Notification notification);

    /**
     * @return the position of this listener in the call order
     */
    Priority getPriority();

    /**
     * @return a finer priority of the listener besides its {@link Priority}, 0 by default
     */
    default int getListenerPriority() {
        // The sorting in ClusterCommunicationService ignores this value and uses only
        // getPriority().
        return 0;
    }

    /**
     * @return a readable id of the listener for logs
     */
    default String getReadableBestId() {
        // All instances of one class share this id.
        return getClass().getName();
    }
}
