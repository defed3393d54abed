package com.weldero.deliveryserver.taskqueue.api;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import java.util.List;

/**
 * The task queue configurations of the active search engine and indexing connectors, kept in the
 * DBDataStore.
 */
public interface TaskQueueConfigurationHandler extends DBStoreEntry {

    /**
     * Adds a configuration; called before {@link #init(TaskQueueService)}.
     */
    void addTaskQueueConfiguration(TaskQueueConfiguration taskQueueConfiguration);

    /**
     * Creates the task queues of the configurations.
     */
    void init(TaskQueueService taskQueueService);

    /**
     * @return the configurations, in the order they were added
     */
    List<TaskQueueConfiguration> getTaskQueueConfigurations();

    /**
     * @return the configuration of the connector, or null
     */
    TaskQueueConfiguration getTaskQueueConfiguration(String connectorName);

    /**
     * @return the task queue of the project, or null if no connector indexes the project
     */
    TaskQueue getTaskQueue(String project);
}
