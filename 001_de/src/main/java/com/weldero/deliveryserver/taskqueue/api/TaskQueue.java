package com.weldero.deliveryserver.taskqueue.api;

import com.weldero.deliveryserver.taskqueue.model.Task;

import java.util.List;

/**
 * A named queue of tasks, processed in the order they were added.
 */
public interface TaskQueue {

    /**
     * @return the name of the queue
     */
    String getName();

    /**
     * Adds the task; a waiting task of the same project and key is replaced.
     *
     * @param task the task
     */
    void add(Task task);

    /**
     * @param status a status
     * @return the tasks with that status, oldest first
     */
    List<Task> getTasks(Status status);

    /**
     * Removes the task.
     *
     * @param task the task
     * @return true if it was in the queue
     */
    boolean remove(Task task);

    /**
     * @return the number of tasks
     */
    int size();
}
