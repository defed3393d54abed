/*
 * Extends the task queue service so that each queue configuration is turned into a processor,
 * backed by one of four processor contexts chosen by queue type. config looks up the registry and
 * system event services and the file scan timeout. start and handleNotification both call
 * startStopTaskQueueProcessors. handleNotification does so only after clearing the task queue
 * entry in the registry, when a string action with key "se-indexing-connector" arrives. The
 * configuration handler is always read from the registry data store, and the timeout flows into
 * the OT7 extension of APIOT7 queues.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.RegistryDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.systemevent.LSSystemEventService;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfigurationHandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.utils.ContentManagerUtils;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.SessionHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;

@RevisionInfo(
        revision = "$Revision: 1.58 $",
        name     = "$Name: 11.0.0.329_201201102318 $"
)
public class TaskQueueServiceExt extends TaskQueueService {

    private RegistryService registryService;
    private LSSystemEventService systemEventService;
    /**
     * defines the max file scan time (in milliseconds), configured in minutes
     */
    private long fileScanTimeOut;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        registryService = (RegistryService) context.getService(SingletonEnum.REGISTRYSERVICE);
        systemEventService = (LSSystemEventService)context.getService(SingletonEnum.EVENTSERVICE);
        // The property is in minutes, with 60 as both the default string and the fallback passed
        // to toInt. For example, 60 becomes 60 * 1000 * 60 = 3,600,000 ms. The product is computed
        // in int arithmetic and then widened to long.
        fileScanTimeOut = BasicStringTool.toInt(context.getProperty("reddot.searchengine.filescan.timeout", "60"), 60) * 1000 * 60;
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        // The timeout is recomputed the same way as in config, but the services are not looked up
        // again. The long is passed by value into each OT7 extension, so extensions created
        // earlier keep the old timeout.
        fileScanTimeOut = BasicStringTool.toInt(context.getProperty("reddot.searchengine.filescan.timeout", "60"), 60) * 1000 * 60;
    }

    @Override
    public void start() {
        super.start();
        // The base service is started first, then processors are started or stopped for the
        // current configuration.
        startStopTaskQueueProcessors();
    }
    
    /**
     * creates a new task queue processor from the supplied task queue config.
     *
     * @param configuration the task queue configuration
     * @param queueName the name of the queue that will be processed by the processor.
     * @return a new task queue processor or null if the processor cannot be created.
     */
     @Override
    public TaskQueueProcessor newTaskProcessor(TaskQueueConfiguration configuration,
            String queueName) {
        TaskQueueProcessor result = null;
        TaskQueueProcessorContext taskQueueProcessorContext = null;

        // Only the four listed types produce a context. For any other type the context stays null
        // and the method returns null instead of a processor.
        switch (configuration.getTaskQueueType()) {
            case INDEXINGCONNECTOR:
                taskQueueProcessorContext = new IndexingTaskQueueProcessorContext(
                        configuration.getConnectorName(),
                        queueName);
                break;
            case VERITY:
                taskQueueProcessorContext = new VerityTaskQueueProcessorContext();
                break;
            case API:
                taskQueueProcessorContext = new ApiTaskQueueProcessorContext(configuration.getConnectorName());
                break;
            case APIOT7:
                // APIOT7 is an API context plus an OT7 extension. The extension receives the event
                // service and the timeout in milliseconds that is current when the processor is
                // created.
                ApiTaskQueueProcessorContext apiTaskQueueProcessorContext =
                        new ApiTaskQueueProcessorContext(configuration.getConnectorName());
                apiTaskQueueProcessorContext.setTaskQueueProcessorExtension(
                        new OT7TaskQueueProcessorExtension(systemEventService, fileScanTimeOut));
                taskQueueProcessorContext = apiTaskQueueProcessorContext;
                break;
        }

        if (taskQueueProcessorContext != null) {
            // The processor reads from the queue that getReadTaskQueue returns for the same queue
            // name.
            result = new TaskQueueProcessor(getReadTaskQueue(queueName),
                    queueName,
                    taskQueueProcessorContext);
        }

        return result;
    }
    
    @Override
    public TaskQueueConfigurationHandler getTaskQueueConfigurationHandler() {
        // The handler is cast from the registry's TASKQUEUE entry, which handleNotification clears
        // before reconciling processors.
        TaskQueueConfigurationHandler result =
                (TaskQueueConfigurationHandler) registryService.getRegistryDataStore().get(RegistryDataStore.RegistryData.TASKQUEUE);

        return result;
    }

    @Override
    public NotificationResult handleNotification(Notification notification) {
        // This default is always replaced by the result of super.handleNotification at the end.
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;

        switch (notification.getType()) {
            case NOTIFICATION:
                ActionNotification actionNotification = ActionNotification.class.cast(notification);

                for (Action action : actionNotification) {
                    switch (action.getActionType()) {
                        case STRING:
                            StringAction stringAction = StringAction.class.cast(action);
                            String key = stringAction.getActionKey();

                            // Each matching string action in the notification clears the entry and
                            // reconciles processors, so two such actions in one notification cause
                            // two rounds.
                            if ("se-indexing-connector".equals(key)) {
                                registryService.getRegistryDataStore().clear(RegistryDataStore.RegistryData.TASKQUEUE);
                                startStopTaskQueueProcessors();
                            }
                            break;
                        default:
                            break;
                    }
                }

                break;
            default:
                break;
        }

        // Every notification reaches the base class, including those already acted on above.
        result = super.handleNotification(notification);
        return result;
    }

    public void indexProject(String project) {

        // The project name is turned into a DBIdent, and the reindex runs with a pooled IDEA
        // session.
        DBIdent dbIdent = DBIdent.getProject(project);
        ContentManagerUtils.reindexSearchengine(false, false, dbIdent, null, SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA), project, null);
    }
}
