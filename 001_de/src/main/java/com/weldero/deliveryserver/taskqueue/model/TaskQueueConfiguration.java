/*
 * Holds the queue settings of one connector as a serializable bean: its kind, its name, the
 * servers that process its queue, the projects it indexes and a handler of further parameters.
 * Each list setter copies its input into a fresh list and turns null into an empty list, so the
 * lists are never null. The parameter handler is transient: it is not serialized, and readObject
 * puts a new empty handler in its place.
 */
package com.weldero.deliveryserver.taskqueue.model;

import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The task queue settings of one search engine or indexing connector: its kind, the servers that
 * process its queue and the projects it indexes.
 */
public class TaskQueueConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kind of connector.
     */
    public enum TaskQueueType {
        API,
        APIOT7,
        SOLR,
        OTSN,
        INFOFUSION,
        INDEXINGCONNECTOR
    }

    /**
     * A new configuration is of kind API until setTaskQueueType is called.
     */
    private TaskQueueType taskQueueType = TaskQueueType.API;

    private String connectorName;

    private List<String> servers = new ArrayList<String>();

    private List<String> projects = new ArrayList<String>();

    /**
     * A transient field comes back null after deserialization, which is why readObject creates it
     * again.
     */
    private transient ParameterHandler configurationParameters = new MapParameterHandler();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run first so that the serialized fields are restored before the transient handler
        // is replaced.
        in.defaultReadObject();
        // Parameters set before serialization are lost, so a deserialized copy starts with no
        // parameters.
        configurationParameters = new MapParameterHandler();
    }

    public TaskQueueType getTaskQueueType() {
        return taskQueueType;
    }

    public void setTaskQueueType(TaskQueueType taskQueueType) {
        this.taskQueueType = taskQueueType;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    /**
     * @return the servers that process the queue
     */
    public List<String> getServers() {
        // Returns the live list, so adding to it changes this configuration.
        return servers;
    }

    /**
     * @param servers the servers, null for none
     */
    public void setServers(String[] servers) {
        // Copying keeps later changes to the caller's array out of this configuration.
        this.servers = servers == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(servers));
    }

    public void setServers(List<String> servers) {
        this.servers = servers == null ? new ArrayList<String>() : new ArrayList<String>(servers);
    }

    public List<String> getProjects() {
        return projects;
    }

    public void setProjects(List<String> projects) {
        this.projects = projects == null ? new ArrayList<String>() : new ArrayList<String>(projects);
    }

    /**
     * @return further settings of the connector
     */
    public ParameterHandler getConfigurationParameters() {
        return configurationParameters;
    }

    @Override
    public String toString() {
        return "TaskQueueConfiguration{type=" + taskQueueType + ",connector=" + connectorName + ",servers=" + servers + ",projects=" + projects + '}';
    }
}
