package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.model.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * A task queue held in memory.
 */
public class MemoryTaskQueue implements TaskQueue {

    private final String name;

    private final LinkedList<Task> tasks = new LinkedList<Task>();

    public MemoryTaskQueue(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void add(Task task) {
        for (Iterator<Task> iterator = tasks.iterator(); iterator.hasNext();) {
            Task waiting = iterator.next();
            if (waiting.getStatus() == Status.NEW && Objects.equals(waiting.getProject(), task.getProject())
                && Objects.equals(waiting.getKey(), task.getKey()) && task.getKey() != null && !task.getKey().isEmpty()) {
                iterator.remove();
            }
        }
        tasks.addLast(task);
    }

    @Override
    public synchronized List<Task> getTasks(Status status) {
        List<Task> result = new ArrayList<Task>();
        for (Task task : tasks) {
            if (task.getStatus() == status) {
                result.add(task);
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(Task task) {
        return tasks.remove(task);
    }

    @Override
    public synchronized int size() {
        return tasks.size();
    }
}
