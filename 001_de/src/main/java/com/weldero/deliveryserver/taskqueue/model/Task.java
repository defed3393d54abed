/*
 * Holds one queued task as a serializable bean: the key and project it concerns, the Action to
 * perform, its Status and a creation time. Every field is set through a plain setter and none of
 * them is checked, so any field can be null or zero until a caller fills it.
 */
package com.weldero.deliveryserver.taskqueue.model;

import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;

import java.io.Serializable;

/**
 * A task of a task queue: what to do (action) for which key of which project.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    private String project;

    private Action action;

    private Status status;

    /**
     * Stays 0 until setCreationTime is called; the unit is whatever the caller passes.
     */
    private long creationTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    @Override
    public String toString() {
        // Leaves out creationTime, so two tasks that differ only in creation time print the same.
        return "Task{project=" + project + ",key=" + key + ",status=" + status + ",action=" + action + '}';
    }
}
