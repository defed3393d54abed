package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueConfigurationHandler;
import com.weldero.deliveryserver.taskqueue.api.TaskQueueService;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the task queue configurations; a project indexed by a connector gets the task queue named
 * after the project. Created by TaskQueueConfigurationHandlerFetcher.
 */
public class TaskQueueConfigurationHandlerImpl extends DefaultStoreEntry implements TaskQueueConfigurationHandler {

    private final List<TaskQueueConfiguration> configurations = new ArrayList<TaskQueueConfiguration>();

    private TaskQueueService taskQueueService;

    @Override
    public void addTaskQueueConfiguration(TaskQueueConfiguration taskQueueConfiguration) {
        configurations.add(taskQueueConfiguration);
    }

    @Override
    public void init(TaskQueueService taskQueueService) {
        this.taskQueueService = taskQueueService;
    }

    @Override
    public List<TaskQueueConfiguration> getTaskQueueConfigurations() {
        return Collections.unmodifiableList(configurations);
    }

    @Override
    public TaskQueueConfiguration getTaskQueueConfiguration(String connectorName) {
        TaskQueueConfiguration result = null;
        for (TaskQueueConfiguration configuration : configurations) {
            if (connectorName != null && connectorName.equals(configuration.getConnectorName())) {
                result = configuration;
                break;
            }
        }
        return result;
    }

    @Override
    public TaskQueue getTaskQueue(String project) {
        TaskQueue result = null;
        if (taskQueueService != null) {
            for (TaskQueueConfiguration configuration : configurations) {
                if (configuration.getProjects().contains(project)) {
                    result = taskQueueService.getTaskQueue(project);
                    break;
                }
            }
        }
        return result;
    }
}
