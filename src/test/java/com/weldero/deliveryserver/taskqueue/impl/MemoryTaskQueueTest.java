/*
 * Checks how MemoryTaskQueue treats tasks that share project and key: a waiting NEW task is
 * replaced by a later NEW one, while a task in INPROGRESS or ERROR stays and the new change is
 * queued beside it. Each test gets a new empty queue, because the field belongs to the instance
 * and JUnit creates one instance per test method.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.api.TaskQueue;
import com.weldero.deliveryserver.taskqueue.model.Task;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The search engine task queue: content changes wait as NEW tasks until a processor takes them.
 */
class MemoryTaskQueueTest {

	private final TaskQueue queue = new MemoryTaskQueue("API-node1");

	/**
	 * Builds a task with only project, key and status set.
	 */
	private static Task task(String project, String key, Status status) {
		Task result = new Task();
		result.setProject(project);
		result.setKey(key);
		result.setStatus(status);
		return result;
	}

	@Test
	void waitingTaskOfTheSameContentIsReplaced() {
		queue.add(task("shop", "c1", Status.NEW));
		// The same key in another project counts as different content and is kept.
		queue.add(task("other", "c1", Status.NEW));
		Task latest = task("shop", "c1", Status.NEW);

		queue.add(latest);

		assertEquals(2, queue.size());
		// The replaced task leaves its place and the latest one is appended after "other".
		assertEquals("other", queue.getTasks(Status.NEW).get(0).getProject());
		assertEquals(latest, queue.getTasks(Status.NEW).get(1));
	}

	@Test
	void processedTaskIsRemovedAndAChangeMeanwhileWaits() {
		queue.add(task("shop", "c1", Status.NEW));
		List<Task> taken = queue.getTasks(Status.NEW);
		// Taking a task means marking it INPROGRESS, so the queue keeps it when the same content
		// is added again.
		taken.get(0).setStatus(Status.INPROGRESS);
		Task meanwhile = task("shop", "c1", Status.NEW);
		queue.add(meanwhile);

		// remove returns true for the taken task, and only the change that arrived meanwhile is
		// left.
		assertTrue(queue.remove(taken.get(0)));

		assertEquals(List.of(meanwhile), queue.getTasks(Status.NEW));
		assertTrue(queue.getTasks(Status.INPROGRESS).isEmpty());
	}

	@Test
	void failedTaskStaysInTheQueue() {
		Task failed = task("shop", "c1", Status.NEW);
		queue.add(failed);
		// In ERROR the task no longer counts as waiting, so the next add keeps it and the size
		// becomes 2.
		failed.setStatus(Status.ERROR);

		queue.add(task("shop", "c1", Status.NEW));

		assertEquals(List.of(failed), queue.getTasks(Status.ERROR));
		assertEquals(2, queue.size());
	}
}
