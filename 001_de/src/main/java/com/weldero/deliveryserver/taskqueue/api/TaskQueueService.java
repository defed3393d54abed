package com.weldero.deliveryserver.taskqueue.api;

import com.weldero.deliveryserver.taskqueue.impl.MemoryTaskQueue;
import com.weldero.deliveryserver.taskqueue.impl.TaskQueueProcessor;
import com.weldero.deliveryserver.taskqueue.model.Task;

import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task queues of the server (TASKQUEUESERVICE), e.g. the search engine tasks of content
 * changes. The queues are held in memory by this service; its TaskQueueProcessor works them off.
 */
public class TaskQueueService extends DefaultService {

    private final Map<String, TaskQueue> taskQueues = new ConcurrentHashMap<String, TaskQueue>();

    private final TaskQueueProcessor taskQueueProcessor = new TaskQueueProcessor(this);

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        add(initcontext, taskQueueProcessor);
    }

    /**
     * Processes the new tasks of the queues now (as the processor does periodically).
     */
    public void processTaskQueues() {
        taskQueueProcessor.processTaskQueues();
    }

    /**
     * @param key the key of the task (e.g. the content id)
     * @return a new task with status NEW
     */
    public Task newTask(String key) {
        Task result = new Task();
        result.setKey(key);
        result.setStatus(Status.NEW);
        result.setCreationTime(System.currentTimeMillis());
        return result;
    }

    /**
     * @param name the name of the queue
     * @return the queue, created on first use
     */
    public TaskQueue getTaskQueue(String name) {
        return taskQueues.computeIfAbsent(name, MemoryTaskQueue::new);
    }

    /**
     * @return the names of the queues
     */
    public List<String> getTaskQueueNames() {
        return new ArrayList<String>(taskQueues.keySet());
    }

    /**
     * @return the projects that take part in the generic search engine indexing (the projects
     *         whose "no search engine index" flag is not set)
     */
    public List<String> getGenericProjects() {
        List<String> result = new ArrayList<String>();
        for (String name : ProjectPropertyUtils.getProjectNames()) {
            Project project = ProjectPropertyUtils.getProject(name);
            if (project != null && !project.isNoSearchEningIndex()) {
                result.add(name);
            }
        }
        return result;
    }

    @Override
    public void stop() {
        taskQueues.clear();
        super.stop();
    }
}
