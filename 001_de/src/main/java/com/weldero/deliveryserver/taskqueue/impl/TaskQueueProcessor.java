package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.searchservice.api.SearchServer;
import com.weldero.deliveryserver.searchservice.api.collections.Collection;
import com.weldero.deliveryserver.searchservice.api.commands.AddDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteCollectionCommand;
import com.weldero.deliveryserver.searchservice.api.commands.DeleteDocumentCommand;
import com.weldero.deliveryserver.searchservice.api.util.MetaDataValue;
import com.weldero.deliveryserver.searchservice.base.commands.ContentInputStream;
import com.weldero.deliveryserver.searchservice.util.CollectionHelper;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;
import com.weldero.deliveryserver.taskqueue.model.SearchEngineTaskAction;
import com.weldero.deliveryserver.taskqueue.model.Task;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.xmaps.searchengine.SearchEngineContentHelper;
import de.elvotec.xmaps.searchengine.SearchEngineException;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.SearchServerService;
import de.elvotec.xmaps.searchengine.indexingconnector.IndexingConnectorUtils;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes the search engine tasks of the task queues (worker of the TaskQueueService): each new
 * task of a project goes to the search servers of the connectors that index the project
 * (TaskQueueConfigurationHandler) through the commands of the search server API; a handled task
 * leaves its queue, one that failed stays there with status ERROR. The documents of the tasks of
 * an indexing connector go to it as its trigger XML (IndexingConnectorUtils).
 */
public class TaskQueueProcessor extends DefaultWorker {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /** time between two runs: 10 seconds */
    private static final long SLEEPING_TIME = 10000L;

    private final TaskQueueService taskQueueService;

    public TaskQueueProcessor(TaskQueueService taskQueueService) {
        this.taskQueueService = taskQueueService;
    }

    @Override
    public String getThreadName() {
        return "taskqueueprocessor";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public long getSleepingTime() {
        return SLEEPING_TIME;
    }

    @Override
    public void process(WorkerProcessContext context) {
        processTaskQueues();
    }

    /**
     * Handles the new tasks of the queues of the indexed projects, oldest first.
     */
    public synchronized void processTaskQueues() {
        // the configuration and the search servers are services of later levels: wait for their start
        SearchServerService searchServerService = Startup.getDiscoverSingleton().get(SearchServerService.class);
        if (!(searchServerService instanceof DefaultService) || !((DefaultService) searchServerService).isStarted() || !hasNewTasks()) {
            return;
        }
        DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
        TaskQueueConfigurationHandler handler = dataStore.get(TaskQueueConfigurationHandler.class);
        Set<String> projects = new LinkedHashSet<String>();
        for (TaskQueueConfiguration configuration : handler.getTaskQueueConfigurations()) {
            projects.addAll(configuration.getProjects());
        }
        for (String project : projects) {
            TaskQueue taskQueue = handler.getTaskQueue(project);
            if (taskQueue == null) {
                continue;
            }
            for (Task task : taskQueue.getTasks(Status.NEW)) {
                if (!(task.getAction() instanceof SearchEngineTaskAction)) {
                    continue;
                }
                task.setStatus(Status.INPROGRESS);
                try {
                    for (TaskQueueConfiguration configuration : handler.getTaskQueueConfigurations()) {
                        if (!configuration.getProjects().contains(project)) {
                            continue;
                        }
                        if (configuration.getTaskQueueType() == TaskQueueConfiguration.TaskQueueType.INDEXINGCONNECTOR) {
                            notifyIndexingConnector(configuration.getConnectorName(), project, (SearchEngineTaskAction) task.getAction());
                        } else {
                            SearchServer searchServer = searchServerService.getSearchServer(configuration.getConnectorName());
                            if (searchServer == null) {
                                throw new SearchEngineException("searchServer " + configuration.getConnectorName() + " not available");
                            }
                            handleTask(searchServer, (SearchEngineTaskAction) task.getAction());
                        }
                    }
                    taskQueue.remove(task);
                } catch (Exception ex) {
                    logger.info("TaskQueueProcessor.processTaskQueues: task={}", ex, task);
                    task.setStatus(Status.ERROR);
                }
            }
        }
    }

    /**
     * @return true if a queue holds a new search engine task (else the configuration is not read)
     */
    private boolean hasNewTasks() {
        for (String name : taskQueueService.getTaskQueueNames()) {
            for (Task task : taskQueueService.getTaskQueue(name).getTasks(Status.NEW)) {
                if (task.getAction() instanceof SearchEngineTaskAction) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleTask(SearchServer searchServer, SearchEngineTaskAction taskAction) throws Exception {
        DocumentRecord documentRecord = taskAction.getDocumentRecord();
        Set<CommonSearchEngineConstants.ProcessStatus> processed = EnumSet.noneOf(CommonSearchEngineConstants.ProcessStatus.class);
        switch (taskAction.getAction()) {
            case INSERT:
            case INSERTBACKGROUND:
            case UPDATE:
            case UPDATEMETADATA:
                for (DocumentRecord record : SearchEngineUtils.processContent(documentRecord, processed, taskAction.getAction().name(), false)) {
                    addDocument(searchServer, record);
                }
                break;
            case DELETE:
                for (DocumentRecord record : SearchEngineUtils.processContent(documentRecord, processed, taskAction.getAction().name(), false)) {
                    Collection collection = CollectionHelper.getCollection(searchServer, record.getPrjID(), LocaleUtils.newLocale(record.getLangID()));
                    if (collection != null) {
                        DeleteDocumentCommand command = searchServer.getCommand(DeleteDocumentCommand.class);
                        command.setCollection(collection);
                        command.setUniqueId(getUniqueId(record));
                        command.execute();
                    }
                }
                break;
            case DELETECOLLECTION:
            case DELETECOLLECTIONBACKGROUND:
                for (Collection collection : new ArrayList<Collection>(searchServer.getCollections().values())) {
                    if (documentRecord.getPrjID().equals(collection.getProjectId())) {
                        DeleteCollectionCommand command = searchServer.getCommand(DeleteCollectionCommand.class);
                        command.setCollection(collection);
                        command.execute();
                    }
                }
                break;
            default:
                // nothing to send (the collection of a background reindexing is the one in use)
                break;
        }
    }

    /**
     * Sends the documents of the task to the indexing connector (its trigger XML).
     */
    private void notifyIndexingConnector(String connectorName, String queueName, SearchEngineTaskAction taskAction) throws Exception {
        SearchEngineTaskAction.Action action = taskAction.getAction();
        if (action == SearchEngineTaskAction.Action.INSERTBACKGROUND) {
            action = SearchEngineTaskAction.Action.INSERT;
        } else if (action == SearchEngineTaskAction.Action.DELETECOLLECTIONBACKGROUND) {
            action = SearchEngineTaskAction.Action.DELETECOLLECTION;
        } else if (action == SearchEngineTaskAction.Action.UPDATEMETADATA) {
            // the trigger XML knows only insert, delete and delete-index: sent as an update
            action = SearchEngineTaskAction.Action.UPDATE;
        }
        List<DocumentRecord> documents = new ArrayList<DocumentRecord>();
        if (action == SearchEngineTaskAction.Action.INSERT || action == SearchEngineTaskAction.Action.UPDATE
                || action == SearchEngineTaskAction.Action.DELETE) {
            documents.addAll(SearchEngineUtils.processContent(taskAction.getDocumentRecord(),
                    EnumSet.noneOf(CommonSearchEngineConstants.ProcessStatus.class), action.name(), false));
        } else if (action == SearchEngineTaskAction.Action.DELETECOLLECTION) {
            documents.add(taskAction.getDocumentRecord());
        }
        if (!documents.isEmpty()) {
            IndexingConnectorUtils.notifyIndexingConnectors(connectorName, queueName, documents, action, false);
        }
    }

    private void addDocument(SearchServer searchServer, DocumentRecord record) throws Exception {
        StandardContent content = record.getStandardContent();
        ContentData contentData = BAO.StandardContent().getNoEx(content, LocaleUtils.newLocale(record.getLangID()),
                SearchEngineUtils.getSearchEngineLocalePolicy(record.getPrjID(), content));
        Collection collection = CollectionHelper.forceCollection(null, searchServer, record.getPrjID(), LocaleUtils.newLocale(record.getLangID()));
        if (contentData == null || collection == null) {
            return;
        }
        ContentInputStream contentInputStream = SearchEngineContentHelper.getInputStream(contentData, content.getType());
        AddDocumentCommand command = searchServer.getCommand(AddDocumentCommand.class);
        command.setCollection(collection);
        command.setProject(record.getPrjID());
        command.setContentName(record.getCntID());
        command.setUniqueId(getUniqueId(record));
        command.setContentStream(contentInputStream);
        command.setContentMimeType(contentInputStream.getMimeType());
        command.setContentEncoding(contentInputStream.getEncoding());
        Set<MetaDataValue> metaData = new HashSet<MetaDataValue>();
        for (Map.Entry<String, String[]> attribute : record.getAttributes().entrySet()) {
            String type = record.getAttributeTypes().get(attribute.getKey());
            if (type == null) {
                type = SearchEngineFieldHelper.getTypeStrOfPredefinedField(attribute.getKey());
            }
            metaData.add(new MetaDataValue(attribute.getKey(), SearchEngineFieldHelper.seFieldTypeString2Enum(type == null ? "string" : type),
                    attribute.getValue()));
        }
        command.setMetaData(metaData);
        command.execute();
    }

    /**
     * @return the id of the document of the content in the search server: "project:locale:content"
     */
    private static String getUniqueId(DocumentRecord record) {
        return record.getPrjID() + ":" + record.getLangID() + ":" + record.getCntID();
    }

}
