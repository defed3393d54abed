/*
 * Processes search engine tasks against the Verity service manager in a bracketed cycle. preHandle
 * resets the error flag and acquires a pooled session and the administration interface.
 * handleDocumentList applies one head action to a batch of tasks, and postHandle returns the
 * session and drops the administrator. Deletes and inserts pass a VSEK license check and
 * TaskQueueProcessorUtils.processContentList before reaching the administrator, while collection
 * deletes and switches act per project key. The errors flag, shared by handleDocumentList and
 * check, records whether a batch or a check failed since the last preHandle.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueUtils;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.taskqueue.model.Task;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.LoggerHelper;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.SessionHelper;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerImpl;
import de.elvotec.xmaps.searchengine.ISearchEngineAdministration;
import de.elvotec.xmaps.searchengine.ISearchEngineServiceManager;
import de.elvotec.xmaps.searchengine.SearchEngineException;
import de.elvotec.xmaps.searchengine.SearchEngineServiceManagerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo(
        revision = "$Revision: 1.17 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class VerityTaskQueueProcessorContext implements TaskQueueProcessorContext {

    /**
     * This static logger is shared by all instances, and every message of this class goes to it.
     */
    private static Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);
    /**
     * The session is taken in preHandle and returned in postHandle. check and processContentList
     * use it, so they rely on preHandle having run.
     */
    private IoletSession session;
    /**
     * The administrator is null when preHandle could not obtain one, and handleDocumentList then
     * skips the whole batch.
     */
    private ISearchEngineAdministration admin;
    /**
     * Unlike admin, the service is not cleared in postHandle. check calls getContents on it.
     */
    private ISearchEngineServiceManager service;
    /**
     * The flag is reset only in preHandle. It is set by a failed batch or by an access error in
     * check.
     */
    private boolean errors;

    /**
     * get the mbean data object
     *
     * @return the mbean data object
     */
    @Override
    public TaskQueueProcessorMBeanData getTaskQueueProcessorMBeanData() {
        return data;
    }

    /**
     * The field initializer runs at construction, so the getter above always returns this
     * instance. Each task passed to handleDocumentList is counted here, and the instance is also
     * handed to setTaskStatusIndexingError on failure.
     */
    private TaskQueueProcessorMBeanData data = new TaskQueueProcessorMBeanData();

    @Override
    public void preHandle() {
        errors = false;
        session = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
        
        service = SearchEngineServiceManagerFactory.getVerityServiceManager();
        admin = null;

        if (service != null) {
            admin = service.getAdministrator();
        }
        // A missing administrator is only logged; nothing stops the processing cycle.
        if (admin == null) {
            fulltextsearchLogger.error("VerityTaskQueueProcessor: getSearchEngineAdministration failed."
                    + "cannot get instance of SearchEngineAdministration  !!", new Object[0]);
        }
    }

    @Override
    public void handleDocumentList(SearchEngineTaskAction headTaskAction, List<Task> tasks) {
        // With an empty list or no administrator nothing happens, and the tasks keep their current
        // status.
        if (admin != null && !tasks.isEmpty()) {
            try {
                List<DocumentRecord> documents = new ArrayList<DocumentRecord>();

                for (Task task : tasks) {
                    data.inc(task);
                    SearchEngineTaskAction taskAction = (SearchEngineTaskAction) task.getAction();

                    DocumentRecord docRecord = taskAction.getDocument();
                    documents.add(docRecord);
                }
                // The head action alone decides the operation for the whole batch. INSERT and
                // UPDATE make the same call, INSERTBACKGROUND sets the background flag, and
                // UPDATEMETADATA sets the metadata-only flag.
                switch (headTaskAction.getAction()) {
                    case DELETE:
                        deleteContentList(documents, headTaskAction.getProcessingStatus());
                        break;
                    case INSERT:
                        insertContentList(documents, headTaskAction.getProcessingStatus(), false, false);
                        break;
                    case INSERTBACKGROUND:
                        insertContentList(documents, headTaskAction.getProcessingStatus(), true, false);
                        break;
                    case UPDATE:
                        insertContentList(documents, headTaskAction.getProcessingStatus(), false, false);
                        break;
                    case UPDATEMETADATA:
                        insertContentList(documents, headTaskAction.getProcessingStatus(), false, true);
                        break;
                    //Handle Delete Collection
                    case DELETECOLLECTION:
                        // There is one deleteProjectDB call per document. For example, three
                        // documents from one project delete that project's collection three times.
                        for (int delIdx = 0; delIdx < documents.size(); delIdx++) {
                            DocumentRecord dr = documents.get(delIdx);
                            deleteCollection(BAO.DocumentRecord().getProjectKey(dr));
                        }
                        break;
                    case DELETECOLLECTIONBACKGROUND:
                        // Nothing is deleted here, yet the tasks still go on to be marked
                        // successful below.
                        fulltextsearchLogger.warn("doProcessTasks (Verity-section):Info about deleting collections for "
                                + "background indexing can be ignored.", new Object[0]);
                        break;
                    case SWITCHCOLLECTIONBACKGROUND:
                        for (int delIdx = 0; delIdx < documents.size(); delIdx++) {
                            DocumentRecord dr = documents.get(delIdx);
                            switchCollection(BAO.DocumentRecord().getProjectKey(dr));
                        }
                        break;
                }

                // This loop is reached for any head action, including ones without a case above,
                // so such tasks are marked successful without any work.
                for (Task task : tasks) {
                    TaskQueueUtils.setTaskStatusIndexingSuccess(task);
                }

            } catch (Throwable indexEx) {
                // Catching Throwable means a missing license, a search engine error or any runtime
                // error marks every task of the batch as failed, not just one.
                errors = true;
                String logId = LoggerHelper.buildLoggerId(fulltextsearchLogger, Level.INFO);
                fulltextsearchLogger.info("doProcessTask {} action={}", indexEx, new Object[]{logId , headTaskAction.getAction()});
                for (Task task : tasks) {
                    Action action = task.getAction();
                    // The log id in the reason lets each task's message be matched to the single
                    // logged exception.
                    action.setIndexingErrorReason(indexEx.toString() + " \nsee rde.log for details " + logId);
                    task.setAction(action);
                    TaskQueueUtils.setTaskStatusIndexingError(data, task);
                }
            }
        }
    }

    @Override
    public void postHandle() {
        // Clearing admin makes a later handleDocumentList without a new preHandle do nothing.
        SessionHelper.returnIoletSession(session);
        admin = null;
    }

    @Override
    public boolean hasErrors() {
        return errors;
    }

    /**
     * deletes a content from the index.
     */
    private void deleteContentList(List<DocumentRecord> contentList,
            Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed) throws SearchEngineException {
        // Without VSEK the exception propagates to handleDocumentList, which marks every task of
        // the batch as an indexing error.
        if (!ServerLicenses.getInstance().hasLicenseModule("VSEK")) {
            fulltextsearchLogger.error("deleteContentList license 'VSEK' not found ==> action not performed !!", new Object[0]);
            throw new SearchEngineException("insertContentList: license 'VSEK' not found ==> action not performed !!");
        } else {
            // The list returned by processContentList replaces the argument before it is converted
            // to an array.
            contentList = TaskQueueProcessorUtils.processContentList(session, contentList, statusProcessed, "deleteList", false);
            DocumentRecord[] records = contentList.toArray(new DocumentRecord[contentList.size()]);
            admin.delete(records);
        }
    }

    /**
     * inserts/updates a content in the index.
     */
    private void insertContentList(List<DocumentRecord> contentList,
            Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed,
            boolean allowInsertingInBackground,
            boolean updateMetadataOnly) throws SearchEngineException {
        if (!ServerLicenses.getInstance().hasLicenseModule("VSEK")) {
            fulltextsearchLogger.error("insertContentList license 'VSEK' not found ==> action not performed !!", new Object[0]);
            throw new SearchEngineException("insertContentList: license 'VSEK' not found ==> action not performed !!");

        } else {
            fulltextsearchLogger.trace("insertContentList {}", new Object[]{(contentList != null ? contentList.size() : "no list entries")});
            contentList = TaskQueueProcessorUtils.processContentList(session,
                    contentList, statusProcessed, "insertList", updateMetadataOnly);

            // The copy is used only to test for emptiness; the array passed to insert is built
            // from contentList. If processing leaves no records, insert is skipped and the tasks
            // are still marked successful.
            final List<DocumentRecord> relevantDocRecords = new ArrayList<DocumentRecord>();
            for (DocumentRecord currentRecord : contentList) {
                relevantDocRecords.add(currentRecord);
            }
            if (!relevantDocRecords.isEmpty()) {
                DocumentRecord[] records = contentList.toArray(new DocumentRecord[contentList.size()]);
                admin.insert(records, allowInsertingInBackground, updateMetadataOnly);
            }
        }
    }

    /**
     * delete content collections;
     *
     * @param prjID project ID
     */
    private void deleteCollection(String prjID) {
        // No license check is made on this path; true is passed as the second argument to
        // deleteProjectDB.
        admin.deleteProjectDB(prjID, true);
        fulltextsearchLogger.trace("deleteCollection deleted Collections of  {}", new Object[]{prjID});
    }

    /**
     * switch a collection.
     *
     * @param prjID project ID
     */
    private void switchCollection(String prjID) {
        // This check passes the current time. A missing license is only logged, not thrown, so the
        // batch still ends as successful.
        if (!ServerLicenses.getInstance().hasLicenseModule("VSEK", System.currentTimeMillis())) {
            fulltextsearchLogger.error("switchCollection license 'VSEK' not found ==> action not performed !!", new Object[0]);
        } else {

            admin.switchProjectDB(prjID);
            fulltextsearchLogger.trace("switchCollection switched collections of  {}", new Object[]{prjID});
        }
    }

    @Override
    public void check(TaskQueue taskQueue) {
        CoaContentController coaContentController = CoaContentControllerImpl.getInstance();
        // The loop drains the queue and relies on service and session from preHandle.
        while (taskQueue.hasNext()) {
            Task task = taskQueue.next();
            Action action = task.getAction();

            String wsAddress = SearchEngineUtils.getSearchEngineWebServerAddressWithProtocolAndPort();
            // One URL is built per task, but the returned map is looked up by content id.
            String url = SearchEngineUtils.generateURLfromDocKey(wsAddress, task.getProject(), action.getLangId(), action.getContentId());
            Map<String, String> contents = service.getContents(Arrays.asList(new String[]{url}));
            // A missing entry yields null, which never equals the stored sync id string. For
            // example, stored id 42 with index value "42" passes, while a null index value gives
            // the reason "synchId not equals null!=42, contentId=...".
            String indexSyncId = contents.get(action.getContentId());
            try {
                CoaContent coaContent = coaContentController.readCoaContent(session, task.getProject(),
                        action.getContentId(), 1);
                if (Long.toString(coaContent.getSyncId()).equals(indexSyncId)) {
                    TaskQueueProcessorUtils.setTaskStatusCheckSuccess(task);
                } else {
                    action.setIndexingErrorReason("synchId not equals " + indexSyncId + "!=" + coaContent.getSyncId() + ", contentId=" + action.getContentId());
                    TaskQueueUtils.setTaskStatusCheckError(task);
                }
            } catch (AccessNotGrantedException ex) {
                // An access failure leaves the task status unchanged and only sets the error flag.
                errors = true;
                fulltextsearchLogger.warn("VerityTaskQueueProcessorContext.check: task={}", ex, new Object[]{task});
            }
        }
    }

    @Override
    public void handleActiveStatus(TaskQueue taskQueue) {
        // Any call fails with UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void postProcess() {
    }

    @Override
    public boolean preProcess() {
        // Processing is always allowed to proceed.
        boolean result = true;

        return result;
    }

    @Override
    public boolean isBusy(TaskQueue taskQueue, Status[] status) {
        // The context never reports busy, whatever statuses are asked about.
        return false;
    }

    @Override
    public Supported supportsAction(SearchEngineTaskAction.Action action) {
        // Every search engine action is reported as supported.
        return Supported.YES;
    }
}
