/*
 * Sends the queued indexing tasks of one search connector to that connector's search server
 * through the search API, and later checks that indexed documents match their content. preProcess
 * looks up the server by connector name. preHandle resets the error flag, borrows an iolet session
 * and creates the file-name list. handleDocumentList then turns each task's document record into
 * delete, add, metadata-update or collection commands, and postHandle returns the session. The
 * fields searchServer, session, fileNames and errors are shared by every step, so preHandle must
 * run before handleDocumentList or check. Per-task counters accumulate in one statistics object
 * for the context's whole lifetime.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.SearchServerResponse;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.commands.AddDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.commands.Command;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.commands.UpdateMetaDataCommand;
import com.weldero.deliveryserver.searchservice.api.exception.QueryException;
import com.weldero.deliveryserver.searchservice.api.query.Hit;
import com.weldero.deliveryserver.searchservice.api.query.HitList;
import com.weldero.deliveryserver.searchservice.api.query.Query;
import com.weldero.deliveryserver.searchservice.api.util.CollectionNamingHelper;
import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;
import com.weldero.deliveryserver.searchservice.base.commands.UpdateCollectionCommand;
import com.weldero.deliveryserver.searchservice.util.CollectionHelper;
import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueUtils;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.taskqueue.model.Task;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.LoggerHelper;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.SessionHelper;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchEngineContentHelper;
import de.elvotec.xmaps.searchengine.SearchEngineException;
import de.elvotec.xmaps.searchengine.SearchServerService;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The processor context for processing a {@link TaskQueue} with the Search API. collects data for statistics
 */
@RevisionInfo(revision = "$Revision: 1.33 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ApiTaskQueueProcessorContext implements TaskQueueProcessorContext {

    /**
     * Every message of this context goes to this logger; failure reasons stored on tasks carry a
     * log id built from it so the task can be matched to its log entry.
     */
    private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

    /**
     * Lookup table from task action kind to the command class the search server must list as
     * supported; supportsAction reads it to decide YES or NO for an action.
     */
    private static final Map<SearchEngineTaskAction.Action, Class<? extends Command>> actionToCommand;
    static {
        // EnumMap keyed by the action enum, so lookups follow the enum's declaration order and
        // need no hashing.
        actionToCommand = new EnumMap<SearchEngineTaskAction.Action, Class<? extends Command>>(SearchEngineTaskAction.Action.class);
        actionToCommand.put(SearchEngineTaskAction.Action.DELETE, DeleteDocumentCommand.class);
        actionToCommand.put(SearchEngineTaskAction.Action.DELETECOLLECTION, DeleteCollectionCommand.class);
        // Background actions are mapped to null because no search API command stands for them;
        // supportsAction then looks up null in the supported command set for these actions.
        actionToCommand.put(SearchEngineTaskAction.Action.DELETECOLLECTIONBACKGROUND, null);
        actionToCommand.put(SearchEngineTaskAction.Action.INSERT, AddDocumentCommand.class);
        actionToCommand.put(SearchEngineTaskAction.Action.INSERTBACKGROUND, null);
        actionToCommand.put(SearchEngineTaskAction.Action.SWITCHCOLLECTIONBACKGROUND, null);
        actionToCommand.put(SearchEngineTaskAction.Action.UPDATE, AddDocumentCommand.class);
        actionToCommand.put(SearchEngineTaskAction.Action.UPDATECOLLECTION, UpdateCollectionCommand.class);
        actionToCommand.put(SearchEngineTaskAction.Action.UPDATEMETADATA, UpdateMetaDataCommand.class);
    }

    /**
     * Assigned in preProcess and again in supportsAction; it stays null when the connector is not
     * started, and handleDocumentList then marks every task as failed instead of calling the API.
     */
    private SearchServer searchServer;

    /** set to true, when there were any errors */
    private boolean errors;

    /** The search server API the task queue processor context is working for */
    private String connectorName;

    /**The current session, there is only one session for one task action */
    private IoletSession session;

    /** Name of file addition and deletion */
    private List<String> fileNames;

    /** stores information about processed tasks, provides statistics  */
    private TaskQueueProcessorMBeanData data;

    /**
     * Optional; when set it receives each successfully handled task instead of the task being
     * marked indexing-successful here, and it also handles the active status of a queue.
     */
    private TaskQueueProcessorExtension taskQueueProcessorExtension;

    /**
     * Only stores the connector name and starts empty statistics; the search server is not looked
     * up until preProcess or supportsAction runs.
     */
    public ApiTaskQueueProcessorContext(String connectorName) {
        this.connectorName = connectorName;
        data = new TaskQueueProcessorMBeanData();
    }

    /**
     * Return task processing statistics
     *
     * @return The data object for the mbean
     */
    public TaskQueueProcessorMBeanData getTaskQueueProcessorMBeanData() {
         // The same statistics object is returned for the context's whole life, so its counts keep
         // growing across runs.
         return data;
    }

    /**
     * @param taskQueueProcessorExtension optional task queue processor extension, may be <code>null</code>
     */
    public void setTaskQueueProcessorExtension(TaskQueueProcessorExtension taskQueueProcessorExtension) {
        // With null, handled tasks are marked indexing-successful directly in handleDocumentList.
        this.taskQueueProcessorExtension = taskQueueProcessorExtension;
    }

    /**
     * open the session
     */
    public void preHandle() {
        // Cleared only here, so once any task fails, hasErrors stays true until the next
        // preHandle.
        errors = false;
        // Borrowed from the IDEA pool; it is used for every content read and every CoaSession
        // built in this context, and it must be handed back through postHandle.
        session = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
        // A fresh list per run; handleDocumentList calls clear on it, so it fails if preHandle has
        // not run first.
        fileNames = new ArrayList<String>();
    }

    /**
     * Pairs with preHandle: returns the session that preHandle borrowed.
     */
    public void postHandle() {
        SessionHelper.returnIoletSession(session);
    }

    /**
     * Reports whether any task failed since the last preHandle, either in handleDocumentList or in
     * check.
     */
    public boolean hasErrors() {
        return errors;
    }

    /**
     * Send the document list to the search api
     *
     * @param action action object related to the task objects
     * @param list task objects of the document list part
     */
    public void handleDocumentList(SearchEngineTaskAction action, List<Task> list) {
        // An empty list does nothing and leaves the error flag untouched.
        if (!list.isEmpty()) {
            if (searchServer != null) {
                for (Task task : list) {
                    // Each task is counted before it is processed, so failed tasks appear in the
                    // statistics too.
                    data.inc(task);
                    try {
                        // The task's own action carries the document record, while the group
                        // action supplies the action kind and the set of processing statuses.
                        SearchEngineTaskAction partionAction = (SearchEngineTaskAction) task.getAction();
                        // Cleared per task so that only the file names returned by this task's
                        // commands are attached to it.
                        fileNames.clear();
                        // The switch uses the group action, not the task's own action, so every
                        // task in the list gets the same treatment.
                        switch (action.getAction()) {
                            case DELETE:
                            // Delete, collection update, collection delete and collection switch
                            // set the task to REMOVE; insert and update leave the status alone
                            // until the success marking below.
                            deleteContent(partionAction.getDocument(), action.getProcessingStatus());
                            task.setStatus(Status.REMOVE);
                            break;
                        case INSERT:
                        case INSERTBACKGROUND:
                        case UPDATE:
                            insertContent(partionAction.getDocument(), action.getProcessingStatus(), false);
                            break;
                        case UPDATEMETADATA:
                            insertContent(partionAction.getDocument(), action.getProcessingStatus(), true);
                            break;
                        case UPDATECOLLECTION:
                            updateCollectionBySearchEngineAPI(partionAction.getDocument());
                            task.setStatus(Status.REMOVE);
                            break;
                        case DELETECOLLECTION:
                        case DELETECOLLECTIONBACKGROUND:
                            deleteCollectionBySearchEngineAPI(partionAction.getDocument());
                            task.setStatus(Status.REMOVE);
                            break;
                        // A background collection switch makes no API call; the task is only
                        // marked for removal.
                        case SWITCHCOLLECTIONBACKGROUND:
                            task.setStatus(Status.REMOVE);
                            break;
                        default:
                            break;
                        }
                        // Writes the action back so the task holds the object that now carries the
                        // collected file names.
                        task.setAction(partionAction);
                        partionAction.getFileNames().addAll(fileNames);
                        // Success handling: hand the task to the extension if one is set,
                        // otherwise mark indexing success here.
                        if (taskQueueProcessorExtension != null) {
                            taskQueueProcessorExtension.forwardTask(task);
                        } else {
                            TaskQueueUtils.setTaskStatusIndexingSuccess(task);
                        }
                    } catch (Throwable indexEx) {
                        TaskQueueUtils.setTaskStatusIndexingError(data, task);
                        Action myAction = task.getAction();
                        // The log id is put both into the stored reason text and into the log line
                        // below, which links them.
                        String logId=LoggerHelper.buildLoggerId(fulltextsearchLogger, Level.INFO);
                        myAction.setIndexingErrorReason(indexEx.toString() + " \nsee rde.log for details " + logId);
                        task.setAction(myAction);
                        errors = true;
                        fulltextsearchLogger.info("ApiTaskQueueProcessorContext.handleDocumentList: {}, {} action={}", indexEx, new Object[]{logId, connectorName, action.getAction()});
                        return;
                    }
                }

            } else {
                // No search server: every task is counted, marked as an indexing error with a
                // reason naming the connector, and the error flag is set once.
                Action myAction;
                for (Task task : list) {
                    data.inc(task);
                    TaskQueueUtils.setTaskStatusIndexingError(data, task);
                    myAction = task.getAction();
                    myAction.setIndexingErrorReason("searchServer " + connectorName + " not available");
                    task.setAction(myAction);
                }
                errors = true;
            }
        }
    }


    /**
     * The required license module depends on the server's product name. An exact "OTCSSE" needs
     * OTSE, "otsn" in any case needs OTSN, and anything else, including a null name, needs OAPI.
     * For example, product "OTSN" requires module OTSN. A missing module is logged and thrown as
     * SearchEngineException, which handleDocumentList turns into a task error.
     */
    private void checkLicence() throws SearchEngineException {
        String requiredLicence = "OAPI";
        if ("OTCSSE".equals(searchServer.getProductname())) {
            requiredLicence = "OTSE";
        } else if ("otsn".equalsIgnoreCase(searchServer.getProductname())) {
            requiredLicence = "OTSN";
        }
        if (!ServerLicenses.getInstance().hasLicenseModule(requiredLicence)) {
            fulltextsearchLogger.error("ApiTaskQueueProcessorContext.insertContentList license '" + requiredLicence + "' not found ==> action not performed !!");
            throw new SearchEngineException("insertContentList: license '" + requiredLicence + "' not found ==> action not performed !!");
        }
    }

    /**
     * @param documentRecord document record of this task
     * @param statusProcessed set of the status to process
     */
    private void deleteContent(DocumentRecord documentRecord, Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed) throws Exception {
        // The license is checked before any content is read, so an unlicensed run fails the task
        // without touching the index.
        checkLicence();
        // Gets the document records to delete from the task's record and the status set; the
        // "deleteList" label is passed through to the helper.
        List<DocumentRecord> contentList = TaskQueueProcessorUtils.processContent(session, documentRecord, statusProcessed, "deleteList", false);
        deleteDocumentsBySearchEngineAPI(contentList);
    }

    /**
     * One CoaSession serves the whole batch. Each record is matched to an already existing
     * collection for its project and language; if none exists, the record is only traced and
     * skipped, so deleting from a missing collection is not an error.
     */
    private void deleteDocumentsBySearchEngineAPI(List<DocumentRecord> records) throws Exception {
        SearchServerResponse deleteDocumentResponse;
        CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
        for (DocumentRecord docRecord : records) {
            fulltextsearchLogger.debug("ApiTaskQueueProcessorContext.deleteDocumentsBySearchEngineAPI: delete document record, {}", new Object[]{BAO.DocumentRecord().toShortString(docRecord)});
            Collection collection = CollectionHelper.getInstance().getCollection(searchServer, docRecord.getPrjID(), LocaleUtils.newLocale(docRecord.getLangID()));
            if (collection != null) {
                DeleteDocumentCommand deleteDocumentCommand = (DeleteDocumentCommand) searchServer.getCommand(DeleteDocumentCommand.class);
                deleteDocumentCommand.setCoaSession(coaSession);
                deleteDocumentCommand.setCollection(collection);
                deleteDocumentCommand.setContentName(docRecord.getCntID());
                deleteDocumentCommand.setProject(docRecord.getPrjID());
                // Built exactly as for add and metadata update, so the delete addresses the same
                // indexed document.
                String uniqueContentId = getUniqueContentId4SEApi(docRecord.getPrjID(), docRecord.getLangID(), docRecord.getCntID());
                deleteDocumentCommand.setUniqueId(uniqueContentId);
                ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.deleteDocumentsBySearchEngineAPI");
                deleteDocumentResponse = deleteDocumentCommand.execute();
                handleSearchServerResponse(deleteDocumentResponse);
                ResponseTimer.endTransaction(rtt);
            } else {
                fulltextsearchLogger.trace("ApiTaskQueueProcessorContext.deleteDocumentsBySearchEngineAPI: no matching collection: project={}, locale={}", new Object[]{docRecord.getPrjID(), LocaleUtils.newLocale(docRecord.getLangID())});
            }
        }
    }

    /**
     * Builds the id of a content that is unique for the search API.
     *
     * @return uniqueId of content
     */
    private String getUniqueContentId4SEApi(String project, String locale, String contentPath) {
        // The content path is normalised through the content URN id, and only the part after the
        // last colon is kept. Example: if the id were "a:b:/x/y", the path becomes "/x/y" and
        // project "p1" with language "de" gives "p1:de:/x/y". If there is no colon, lastIndexOf
        // returns -1 and the whole id is kept.
        contentPath = new StandardContentURN(project, contentPath, ContentStatus.FINALONLY).getId();
        contentPath = contentPath.substring(contentPath.lastIndexOf(":") + 1);
        String uniqueContentId = project + ":" + locale + ":" + contentPath;
        return uniqueContentId;
    }

    /**
     * @param documentRecord document record of this task
     * @param statusProcessed set of the status to process
     * @param updateMetadataOnly perform only update of metadata
     */
    private void insertContent(DocumentRecord documentRecord, Set<CommonSearchEngineConstants.ProcessStatus> statusProcessed, boolean updateMetadataOnly) throws Exception {
        // Same license gate as deletion, applied before any content or collection work.
        checkLicence();
        // Same helper as deletion, with the "insertList" label; the resulting records are all
        // added or all metadata-updated.
        List<DocumentRecord> contents = TaskQueueProcessorUtils.processContent(session, documentRecord, statusProcessed, "insertList", false);
        addDocumentsBySearchEngineAPI(contents, updateMetadataOnly);
    }

    /**
     * A single response-time transaction spans the whole batch. Each record's final content is
     * read from its project and converted into locale-specific data and an input stream. The
     * collection is then obtained with forceCollection, unlike deletion, which only looks one up.
     * The flag decides between a metadata-only update and a full add.
     */
    private void addDocumentsBySearchEngineAPI(List<DocumentRecord> records, boolean updateMetadataOnly) throws Exception {
        Collection collection;
        SearchEngineContentHelper.ContentInputStream contentInputStream;
        ContentData contentData;
        ContentController contentController;
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.addDocumentsBySearchEngineAPI");
        CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);
        for (DocumentRecord docRecord : records) {
            contentController = ControllerFactory.getContentController(DBIdent.getProject(docRecord.getPrjID()));
            // Only the final version of the content (FINALONLY) is indexed.
            StandardContent content = contentController.readContent(null, docRecord.getCntID(), ContentStatus.FINALONLY);
            contentData = BAO.StandardContent().get(content, LocaleUtils.newLocale(docRecord.getLangID()));
            contentInputStream = SearchEngineContentHelper.getInstance().getInputStream(contentData, content.getType());
            // The locale for the collection comes from CollectionNamingHelper here, while the
            // trace message below builds it with LocaleUtils.
            collection = CollectionHelper.getInstance().forceCollection(session, searchServer, docRecord.getPrjID(), CollectionNamingHelper.getLocaleFromString(docRecord.getLangID()));
            if (collection != null) {
                if (updateMetadataOnly) {
                    callUpdateMetadataCommand(collection, docRecord, contentInputStream, content, coaSession);
                } else {
                    callAddDocumentCommand(collection, docRecord, contentInputStream, content, coaSession);
                }
            } else {
                fulltextsearchLogger.trace("ApiTaskQueueProcessorContext.addDocumentsBySearchEngineAPI: no matching collection: project={}, locale={}", new Object[]{docRecord.getPrjID(), LocaleUtils.newLocale(docRecord.getLangID())});
            }
        }
        ResponseTimer.endTransaction(rtt);
    }

    /**
     * Fills the same fields as the add command, including the unique id built from the record's
     * content id, but it attaches no permission metadata.
     */
    private void callUpdateMetadataCommand(Collection collection, DocumentRecord docRecord, SearchEngineContentHelper.ContentInputStream contentInputStream, StandardContent content, CoaSession coaSession) throws Exception {
        UpdateMetaDataCommand updateMetaDataCommand = (UpdateMetaDataCommand) searchServer.getCommand(UpdateMetaDataCommand.class);
        updateMetaDataCommand.setCollection(collection);
        updateMetaDataCommand.setProject(docRecord.getPrjID());
        updateMetaDataCommand.setContentName(BAO.StandardContent().getIdentity(content));
        updateMetaDataCommand.setCoaSession(coaSession);
        String uniqueContentId = getUniqueContentId4SEApi(docRecord.getPrjID(), docRecord.getLangID(), docRecord.getCntID());
        updateMetaDataCommand.setUniqueId(uniqueContentId);
        updateMetaDataCommand.setContentEncoding(contentInputStream.getEncoding());
        // The content stream is attached only when the server says it accepts content as a stream;
        // encoding and mime type are always sent.
        if (searchServer.getCapabilities().getContentAsStream()) {
            updateMetaDataCommand.setContentStream(contentInputStream.getInputStream());
        }
        updateMetaDataCommand.setContentMimeType(contentInputStream.getMimeType());
        updateMetaDataCommand.setMetaData(createMetaData(docRecord));
        fulltextsearchLogger.debug("ApiTaskQueueProcessorContext.callUpdateMetadataCommand:, docRecord={}", new Object[]{BAO.DocumentRecord().toString(docRecord)});
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.callUpdateMetadataCommand");
        SearchServerResponse updateMetaDataResponse = updateMetaDataCommand.execute();
        handleSearchServerResponse(updateMetaDataResponse);
        updateMetaDataResponse.getResult();
        ResponseTimer.endTransaction(rtt);
    }

    /**
     * Builds an add command from the collection, project, content identity, unique id, content
     * stream and metadata, then adds a permission value before executing it.
     */
    private void callAddDocumentCommand(Collection collection, DocumentRecord docRecord, SearchEngineContentHelper.ContentInputStream contentInputStream, StandardContent content, CoaSession coaSession) throws Exception {
        AddDocumentCommand addDocumentCommand = (AddDocumentCommand) searchServer.getCommand(AddDocumentCommand.class);
        searchServer.getName();
        addDocumentCommand.setCollection(collection);
        addDocumentCommand.setProject(docRecord.getPrjID());
        addDocumentCommand.setContentName(BAO.StandardContent().getIdentity(content));
        addDocumentCommand.setCoaSession(coaSession);
        String uniqueContentId = getUniqueContentId4SEApi(docRecord.getPrjID(), docRecord.getLangID(), docRecord.getCntID());
        addDocumentCommand.setUniqueId(uniqueContentId);
        addDocumentCommand.setContentEncoding(contentInputStream.getEncoding());
        if (searchServer.getCapabilities().getContentAsStream()) {
            addDocumentCommand.setContentStream(contentInputStream.getInputStream());
        }
        addDocumentCommand.setContentMimeType(contentInputStream.getMimeType());
        addDocumentCommand.setMetaData(createMetaData(docRecord));
        // The default permission "/ALL/" stays in place when there are no constraints, no matching
        // constraint, or the matching constraint has a null or empty permission array.
        String[] permission = new String[]{"/ALL/"};
        if (content.getConstraints() != null) {
            Iterator<Constraint> it = content.getConstraints().constraintsIterator();
            Constraint constraint;
            UserPermissionConstraint userPermissionConstraint;
            // Only the first matching constraint decides; the loop stops there even if that
            // constraint's permission array is empty.
            while (it.hasNext()) {
                constraint = it.next();
                // type 4: user permission constraint
                if (BAO.Constraint().getType(constraint) == 4) {
                    userPermissionConstraint = (UserPermissionConstraint) constraint;
                    if (userPermissionConstraint.getPermission() != null && userPermissionConstraint.getPermission().length > 0) {
                        permission = userPermissionConstraint.getPermission();
                    }
                    break;
                }
            }
        }
        // The permission is sent as the string-array metadata field CIS_PERMISSION and added on
        // top of the attribute metadata from createMetaData.
        MetaDataValue metaDataValue = new MetaDataValue("CIS_PERMISSION", MetaDataValue.Type.STRING_ARRAY, null);
        metaDataValue.setValues(permission);
        addDocumentCommand.getMetaData().add(metaDataValue);
        fulltextsearchLogger.debug("ApiTaskQueueProcessorContext.callAddDocumentCommand:, docRecord={}", new Object[]{BAO.DocumentRecord().toString(docRecord)});
        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.callAddDocumentCommand");
        SearchServerResponse addDocumentResponse = addDocumentCommand.execute();
        handleSearchServerResponse(addDocumentResponse);
        ResponseTimer.endTransaction(rtt);
    }

    /**
     * Creates one metadata value per record attribute. The type comes from the record's attribute
     * types, then from the predefined field types, and falls back to "string". Example: an untyped
     * custom attribute "author" becomes a string field. A value containing the multivalue
     * separator is flagged as multivalue and split on that separator.
     */
    private Set<MetaDataValue> createMetaData(DocumentRecord docRecord) {
        Set<MetaDataValue> result = new HashSet<MetaDataValue>();
        Iterator<Map.Entry<String, String>> iter = docRecord.attributesEntryIterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String fieldName = entry.getKey();
            String value = entry.getValue();
            String typeStr = (String) docRecord.getAttributeTypes().get(fieldName);
            if (typeStr == null) {
                typeStr = SearchEngineFieldHelper.getTypeStrOfPredefinedField(entry.getKey());
            }
            if (typeStr == null) {
                typeStr = "string";
            }
            MetaDataValue metaDataValue = new MetaDataValue(fieldName, SearchEngineFieldHelper.seFieldTypeString2Enum(typeStr), value);
            if (value.indexOf(AttributeConstants.MULTIVALUE_SEPARATOR_TRIM) != -1) {
                metaDataValue.setMultivalue(true);
                metaDataValue.setValueSeparator(AttributeConstants.MULTIVALUE_SEPARATOR_TRIM);
            }
            result.add(metaDataValue);
        }
        return result;
    }

    /**
     * store the file name of this response;
     *
     * @param searchServerResponse response
     */
    private void handleSearchServerResponse(SearchServerResponse searchServerResponse) {
        // The response result may carry a single "fileName" and a "fileNames" collection; both are
        // gathered into this task's list, and empty or missing entries are skipped.
        String fileName = (String) searchServerResponse.getResult().get("fileName");
        if (!BasicStringTool.isEmptyString(fileName)) {
            fileNames.add(fileName);
        }
        java.util.Collection<String> seFileNames = (java.util.Collection<String>) searchServerResponse.getResult().get("fileNames");
        if (seFileNames != null && !seFileNames.isEmpty()) {
            fileNames.addAll(seFileNames);
        }
    }

    /**
     * delete the collection by search egine api
     *
     * @param docRecord document record of this task
     */
    private void deleteCollectionBySearchEngineAPI(DocumentRecord docRecord) throws Exception {
        // Does nothing when the server does not support deleting collections; the caller still
        // marks the task REMOVE.
        if (searchServer.getCapabilities().getSupportedCommands().contains(DeleteCollectionCommand.class)) {
            fulltextsearchLogger.debug("ApiTaskQueueProcessorContext.deleteCollectionBySearchEngineAPI: {}", new Object[]{BAO.DocumentRecord().toShortString(docRecord)});
            List<Locale> locales = Collections.emptyList();
            // "allLocales", in any case, expands to every locale of the project, or to none if the
            // project is unknown; any other language id gives exactly one locale.
            if ("allLocales".equalsIgnoreCase(docRecord.getLangID())) {
                Project project = ProjectPropertyUtils.getProject(docRecord.getPrjID());
                if (project != null) {
                    locales = project.getLocalesAsList();
                }
            } else {
                locales = new ArrayList<Locale>();
                locales.add(LocaleUtils.newLocale(docRecord.getLangID()));
            }
            for (Locale locale : locales) {
                Collection collection = CollectionHelper.getInstance().getCollection(searchServer, docRecord.getPrjID(), locale);
                if (collection != null) {
                    // A new command and a new CoaSession are created for each locale's collection.
                    DeleteCollectionCommand deleteCollectionCommand = (DeleteCollectionCommand) searchServer.getCommand(DeleteCollectionCommand.class);
                    deleteCollectionCommand.setCollection(collection);
                    deleteCollectionCommand.setCoaSession(EventDeclarationHelper.createCoaSessionFromSession(session));
                    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.deleteCollectionBySearchEngineAPI");
                    SearchServerResponse deleteCollectionResponse = deleteCollectionCommand.execute();
                    handleSearchServerResponse(deleteCollectionResponse);
                    ResponseTimer.endTransaction(rtt);
                } else {
                    // The message shows the record's language id, not the loop locale, so with
                    // "allLocales" it does not name the locale that had no collection.
                    fulltextsearchLogger.info("ApiTaskQueueProcessorContext.deleteCollectionBySearchEngineAPI: no matching collection: project={}, locale={}", new Object[]{docRecord.getPrjID(), LocaleUtils.newLocale(docRecord.getLangID())});
                }
            }
        }
    }

    /**
     * update the collection by search egine api
     *
     * @param docRecord document record of this task
     */
    private void updateCollectionBySearchEngineAPI(DocumentRecord docRecord) throws Exception {
        // Uses the same locale expansion as collection deletion but with no capability check; a
        // missing collection is only a warning.
        fulltextsearchLogger.debug("ApiTaskQueueProcessorContext.updateCollectionBySearchEngineAPI: {}", new Object[]{BAO.DocumentRecord().toShortString(docRecord)});
        List<Locale> locales = Collections.emptyList();
        if ("allLocales".equalsIgnoreCase(docRecord.getLangID())) {
            Project project = ProjectPropertyUtils.getProject(docRecord.getPrjID());
            if (project != null) {
                locales = project.getLocalesAsList();
            }
        } else {
            locales = new ArrayList<Locale>();
            locales.add(LocaleUtils.newLocale(docRecord.getLangID()));
        }
        for (Locale locale : locales) {
            Collection collection = CollectionHelper.getInstance().getCollection(searchServer, docRecord.getPrjID(), locale);
            if (collection != null) {
                UpdateCollectionCommand updateCollectionCommand = (UpdateCollectionCommand) searchServer.getCommand(UpdateCollectionCommand.class);
                updateCollectionCommand.setCollection(collection);
                updateCollectionCommand.setCoaSession(EventDeclarationHelper.createCoaSessionFromSession(session));
                ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("ApiTaskQueueProcessorContext.updateCollectionBySearchEngineAPI");
                SearchServerResponse deleteCollectionResponse = updateCollectionCommand.execute();
                handleSearchServerResponse(deleteCollectionResponse);
                ResponseTimer.endTransaction(rtt);
            } else {
                fulltextsearchLogger.warn("ApiTaskQueueProcessorContext.updateCollectionBySearchEngineAPI: no matching collection: project={}, locale={}", new Object[]{docRecord.getPrjID(), LocaleUtils.newLocale(docRecord.getLangID())});
            }
        }
    }

    /**
     * Indexed file available?
     */
    public void check(TaskQueue taskQueue) {
        // Verifies each queued task against the index. For each locale that applies to the
        // content, it queries by unique id for the CIS_SYNCID field, and a locale passes only with
        // exactly one hit whose sync id equals the content's sync id as a decimal string. Example:
        // content sync id 42 with index value "42" passes, while "41" records "synchId not equals
        // 41!=42". The first locale that fails sets the error flag and stops checking the other
        // locales.
        while (taskQueue.hasNext()) {
            boolean success = false;
            Task task = taskQueue.next();
            Action action = task.getAction();
            StandardContent content = ContentUtilities.fetchContent(session, task.getProject(), action.getContentId(), null);
            if (content != null) {
                List<String> locales = TaskQueueProcessorUtils.getAppropriateLocales(task.getProject(), content, action.getLangId());
                for (String locale : locales) {
                    // Reset for each locale, so the task is a success only if its last checked
                    // locale passed, and a failure breaks out first.
                    success = false;
                    Locale currentLocale = LocaleUtils.newLocale(locale);
                    Collection collection = CollectionHelper.getInstance().getCollection(searchServer, task.getProject(), currentLocale);
                    if (collection != null) {
                        String uniqueContentId = getUniqueContentId4SEApi(task.getProject(), locale, action.getContentId());
                        try {
                            Query query = searchServer.createQuery();
                            query.setLocale(currentLocale);
                            query.addCollection(collection);
                            query.setUniqueId(uniqueContentId);
                            Map<String, String> fields = new HashMap<String, String>();
                            fields.put("CIS_SYNCID", "");
                            query.setFields(fields);
                            HitList hitList = query.execute();

                            // Any hit count other than exactly one counts as failure.
                            if (hitList.size() == 1) {
                                Hit hit = (Hit) hitList.iterator().next();
                                String indexSyncId = (String) hit.getFields().get("CIS_SYNCID");
                                if (Long.toString(content.getSyncId()).equals(indexSyncId)) {
                                    TaskQueueProcessorUtils.setTaskStatusCheckSuccess(task);
                                    success = true;
                                } else {
                                    action.setIndexingErrorReason("synchId not equals " + indexSyncId + "!=" + content.getSyncId() + ", uniqueContentId=" + uniqueContentId + ", locale=" + locale);
                                }
                            } else {
                                action.setIndexingErrorReason("query result is empty: connectorName=" + connectorName + ", uniqueContentId=" + uniqueContentId);
                            }
                        } catch (QueryException ex) {
                            // A query failure is only logged; success stays false, so the task is
                            // marked as a check error below.
                            fulltextsearchLogger.warn("ApiTaskQueueProcessorContext.check: task={}", ex, task);
                        }
                    }
                    if (!success) {
                        errors = true;
                        break;
                    }
                }
            } else {
                // Content that no longer exists gets a reason naming the connector, project and
                // content id.
                action.setIndexingErrorReason("content not found: connectorName=" + connectorName + ", project=" + task.getProject() + ", content=" + action.getContentId());
                fulltextsearchLogger.warn("ApiTaskQueueProcessorContext.check: content not count project={}, content={}", task.getProject(), action.getContentId());
            }
            // Every task that did not pass is marked as a check error; passing tasks were already
            // marked as successful inside the loop.
            if (!success) {
                TaskQueueUtils.setTaskStatusCheckError(task);
            }
            // Writes the action back so any recorded failure reason stays with the task.
            task.setAction(action);
        }
    }

    public void handleActiveStatus(TaskQueue taskQueue) {
        // Without an extension, the active status of the queue is not handled at all.
        if (taskQueueProcessorExtension != null) {
            taskQueueProcessorExtension.handleActiveStatus(taskQueue);
        }
    }


    /**
     * the post clean up method. no operation is used here
     */
    public void postProcess() {
    }

    /**
     * Prepare the processing: looks up the search server of the connector.
     * @return always true
     */
    public boolean preProcess() {
        // Always reports success, even when the server is missing; that case is handled per task
        // in handleDocumentList.
        final boolean result = true;
        // The server is looked up again from the discovery singleton on every call, so a connector
        // started later is picked up by the next run.
        SearchServerService service = (SearchServerService) Startup.getDiscoverSingleton().get(SingletonEnum.SEARCH_SERVER_SERVICE);
        searchServer = service.getSearchServer(connectorName);
        if (searchServer == null) {
            fulltextsearchLogger.warn("ApiTaskQueueProcessorContext.preProcess: {} is not started. Please check the configuration.",
                    new Object[]{connectorName});
        }
        return result;
    }

    /**
     * @return always false
     */
    public boolean isBusy(TaskQueue taskQueue, Status[]status) {
        // This context never reports the queue as busy, whatever the queue or statuses.
        return false;
    }

    /**
     * test if taskaction is supported by the searchserver
     */
    public Supported supportsAction(SearchEngineTaskAction.Action action) {
        // Returns UNSPECIFIED when the connector's server is not available. Otherwise it returns
        // YES when the mapped command class is among the server's supported commands, and NO when
        // it is not. Example: UPDATE maps to AddDocumentCommand and is YES only if the server
        // lists that command. This call also replaces the searchServer field that later handling
        // uses.
        Supported result = Supported.UNSPECIFIED;
        SearchServerService service = (SearchServerService) Startup.getDiscoverSingleton().get(SingletonEnum.SEARCH_SERVER_SERVICE);
        searchServer = service.getSearchServer(connectorName);
        if (searchServer != null) {
            result = Supported.NO;
            Class<? extends Command> command = actionToCommand.get(action);
            if (action == null) {
                result = Supported.UNSPECIFIED;
            } else {
                if (searchServer.getCapabilities().getSupportedCommands().contains(command)) {
                    result = Supported.YES;
                }
            }
        }
        return result;
    }
}
