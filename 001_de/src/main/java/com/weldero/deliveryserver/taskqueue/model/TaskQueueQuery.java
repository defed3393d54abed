/*
 * Holds the filter for selecting tasks: a set of queue names, a server, a project and a status
 * name. The constructor and both queue setters copy their input into a new HashSet and turn null
 * into an empty set, so the queue set is never null. The other fields are stored as given, null
 * included.
 */
package com.weldero.deliveryserver.taskqueue.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Selects tasks of task queues: by queue names, server, project and status name; an empty value
 * selects all.
 */
public class TaskQueueQuery implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Set<String> queues;

    private String server;

    private String project;

    private String status;

    public TaskQueueQuery(Set<String> queues, String server, String project, String status) {
        // Copying means later changes to the caller's set do not change this query.
        this.queues = queues == null ? new HashSet<String>() : new HashSet<String>(queues);
        this.server = server;
        this.project = project;
        this.status = status;
    }

    public Set<String> getQueues() {
        return queues;
    }

    public void setQueues(Set<String> queues) {
        this.queues = queues == null ? new HashSet<String>() : new HashSet<String>(queues);
    }

    public void setQueues(String[] queues) {
        // Repeated names in the array collapse to one in the set; a null array leaves the set
        // empty.
        this.queues = new HashSet<String>();
        if (queues != null) {
            this.queues.addAll(java.util.Arrays.asList(queues));
        }
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public TaskQueueQuery clone() throws CloneNotSupportedException {
        // Builds the copy through the constructor, so the queue set is copied rather than shared;
        // the declared CloneNotSupportedException is never thrown here.
        return new TaskQueueQuery(queues, server, project, status);
    }

    @Override
    public String toString() {
        return "TaskQueueQuery{queues=" + queues + ",server=" + server + ",project=" + project + ",status=" + status + '}';
    }
}
