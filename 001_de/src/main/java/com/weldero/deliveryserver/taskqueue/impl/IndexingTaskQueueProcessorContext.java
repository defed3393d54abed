/*
 * Indexing-specific task queue processor context that hands batches of search engine tasks to the
 * indexing connectors and manages their status. preHandle takes a pooled session and clears the
 * error flag, handleDocumentList uses that session, and postHandle returns it, so these must be
 * called in that order. handleDocumentList resolves the documents, notifies the connectors and
 * then sets the status of each task to REMOVE or ACTIVE; any failure instead marks every task in
 * the batch with an indexing error. handleActiveStatus later removes ACTIVE tasks once they are 30
 * minutes old, and isBusy holds back commits while more than 300 tasks are ACTIVE.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.configuration.api.RegistryDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueUtils;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.taskqueue.model.Task;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfigurationHandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.LoggerHelper;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.SessionHelper;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specific context class for document indexing to integrate into the DeliveryServer TaskQueue infrastructure.
 */
@RevisionInfo(
    revision = "$Revision: 1.14 $",
    name = "$Name: 11.0.0.329_201201102318 $")
public class IndexingTaskQueueProcessorContext implements TaskQueueProcessorContext {

    /**
     * logging
     */
    private static Logger fulltextsearchLogger =
            LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);
    /**
     * Valid only between preHandle and postHandle; processContent reads document records through
     * it.
     */
    private IoletSession session;
    /**
     * Reset by each preHandle and set only by the catch block in handleDocumentList.
     */
    private boolean errors;
    /**
     * Holds the per-task counters; it is also handed to TaskQueueUtils when a task is flagged with
     * an indexing error.
     */
    private TaskQueueProcessorMBeanData data;
    private String connectorName;
    private String queueName;
    /**
     * 1,800,000 ms is 30 minutes, measured from each action's creation time in handleActiveStatus.
     */
    private long activeTimeout = 1800000L; // default: time out for active status 30 minutes

    public IndexingTaskQueueProcessorContext(String connectorName, String queueName) {
        this.connectorName = connectorName;
        this.queueName = queueName;
        this.data = new TaskQueueProcessorMBeanData();
    }

    public void preHandle() {
        this.session = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
        this.errors = false;
    }

    public TaskQueueProcessorMBeanData getTaskQueueProcessorMBeanData() {
        return this.data;
    }

    /**
     * Treats every task in the batch as having the head task's action, and processes the whole
     * batch as a single notification to the connectors.
     */
    public void handleDocumentList(SearchEngineTaskAction headTaskAction, List<Task> tasks) {
        List<DocumentRecord> documentList = new ArrayList<DocumentRecord>();
        SearchEngineTaskAction.Action currentAction = headTaskAction.getAction();
        try {
            // special handling of background actions

            if (currentAction == SearchEngineTaskAction.Action.INSERTBACKGROUND) {
                // Background variants are handled like their foreground actions;
                // SWITCHCOLLECTIONBACKGROUND is only logged and keeps its own action.
                currentAction = SearchEngineTaskAction.Action.INSERT;
            } else if (currentAction == SearchEngineTaskAction.Action.DELETECOLLECTIONBACKGROUND) {
                currentAction = SearchEngineTaskAction.Action.DELETECOLLECTION;
            } else if (currentAction == SearchEngineTaskAction.Action.SWITCHCOLLECTIONBACKGROUND) {
                fulltextsearchLogger.warn("notifyIndexingConnectors:Info about switching collections can be ignored.", new Object[0]);
            }

            for (Task task : tasks) {
                // Every task is counted before processing, so the counts include batches that fail
                // later.
                this.data.inc(task);
            }
            if (currentAction == SearchEngineTaskAction.Action.DELETE
                    || currentAction == SearchEngineTaskAction.Action.INSERT
                    || currentAction == SearchEngineTaskAction.Action.UPDATE) {
                // process all documents which are documents
                String actionString = currentAction.name();
                // For document actions, processContent expands each task's document into records,
                // and each record's language id is appended to that task's file names.
                for (Task task : tasks) {
                    SearchEngineTaskAction taskAction =
                            (SearchEngineTaskAction) task.getAction();
                    List<DocumentRecord> documentRecords =
                            TaskQueueProcessorUtils.processContent(session, taskAction.getDocument(), headTaskAction.getProcessingStatus(), actionString, false);

                    for (DocumentRecord documentRecord : documentRecords) {
                        taskAction.getFileNames().add(documentRecord.getLangID());
                    }
                    task.setAction(taskAction);
                    documentList.addAll(documentRecords);
                }
            } else {
                // not a action for document but for example for a "collection",
                // just collect the documents of the tasks
                for (Task task : tasks) {
                    // Collection-level actions pass each task's document through unchanged.
                    SearchEngineTaskAction taskAction =
                            (SearchEngineTaskAction) task.getAction();
                    documentList.add(taskAction.getDocument());
                }
            }
            // REMOVE unless the connector waits for a trigger file, as decided below.
            Status newStatus = Status.REMOVE; // default
            TaskQueueConfigurationHandler handler =
                    (TaskQueueConfigurationHandler) RegistryUtils.getRegistryDataStore().get(
                    RegistryDataStore.RegistryData.TASKQUEUE);
            // When automatically-delete is "after-trigger-xml", tasks are always removed;
            // otherwise INSERT and UPDATE tasks become ACTIVE and wait. For example, an UPDATE
            // with any other setting becomes ACTIVE and is reported to the connectors with true.
            if (!"after-trigger-xml".equals(handler.getTaskQueueConfiguration(
                    this.connectorName).getConfigurationParameters().getParameter("automatically-delete"))) {
                if ((currentAction == SearchEngineTaskAction.Action.INSERT) || (currentAction == SearchEngineTaskAction.Action.UPDATE)) {
                    newStatus = Status.ACTIVE;
                }
            }
            IndexingConnectorUtils.notifyIndexingConnectors(
                    this.connectorName,
                    this.queueName,
                    documentList,
                    currentAction,
                    newStatus == Status.ACTIVE);
            // Statuses are set only after the notification returns; if it throws, the catch block
            // handles the tasks instead.
            for (Task task : tasks) {
                task.setStatus(newStatus);
            }

        } catch (Throwable t) {
           this.errors = true;
            // The log id appears in both the log entry and each task's error reason, so a failed
            // task can be matched to its log line.
            String logId = LoggerHelper.buildLoggerId(fulltextsearchLogger, Level.INFO);
            fulltextsearchLogger.warn("IndexingTaskQueueProcessorContext.handleDocumentList: {}", t,
                    new Object[]{logId});
           for (Task task : tasks) {
                Action action = task.getAction();
                action.setIndexingErrorReason(t.toString() + " \nsee rde.log for details " + logId);
               task.setAction(action);
               TaskQueueUtils.setTaskStatusIndexingError(data, task);
           }
        }
    }

    public void postHandle() {
        // Returns the session taken in preHandle to the pool.
        SessionHelper.returnIoletSession(this.session);
    }

    public boolean hasErrors() {
        return this.errors;
    }

    public void check(TaskQueue taskQueue) {
        // Always throws; this context does not implement queue checking.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Walks every task in the queue. Example: an action created at time T is set to REMOVE once
     * the current time passes T + 1,800,000 ms.
     */
    public void handleActiveStatus(TaskQueue taskQueue) {
        for (Task task : taskQueue) {
            SearchEngineTaskAction action = (SearchEngineTaskAction) task.getAction();
            // check timeout for active status entries and remove it
            if ((action.getCreationTime() + this.activeTimeout) < System.currentTimeMillis()) {
                task.setStatus(Status.REMOVE);
            }
        }
    }

    public void postProcess() {
    }

    public boolean preProcess() {
        boolean result = true; // default: proceed with processing
        return result;
    }

    /**
     * Reports busy only when COMMIT is among the requested statuses and more than 300 tasks are
     * ACTIVE; exactly 300 still counts as not busy.
     */
    public boolean isBusy(TaskQueue taskQueue, Status[] status) {
        boolean result = false; // default: not busy
        List<Status> list = Arrays.asList(status);
        if (list.indexOf(Status.COMMIT)> -1) {
            // when commit status can be set check if too many entries with active state
            int count = taskQueue.count(new Status[]{Status.ACTIVE});
            if (count>300) {
                // stop processing if more than 300 entries in active state
                result = true;
            }
        }
        return result;
    }

    /**
     * Supports INSERT, UPDATE, DELETE and DELETECOLLECTION; the background variants and every
     * other action return NO.
     */
    public Supported supportsAction(SearchEngineTaskAction.Action action) {
        Supported result = Supported.NO; // default: action is not supported
        switch (action) {
            case INSERT:
            case UPDATE:
            case DELETE:
            case DELETECOLLECTION:
                result = Supported.YES; // that are supported TaskActions
                break;
            // all other TaskActions are not supported
            default:
                break;
        }
        return result;
    }
}
