package com.weldero.deliveryserver.taskqueue.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.taskqueue.model.Task;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task queues of the running program (TASKQUEUESERVICE): a new task waits as NEW in its named
 * queue; a processed task leaves the queue, a failed one stays there in ERROR while a later change
 * of the same content waits again. (The queue is no indexed project's, so the queue processor
 * leaves it alone: the test takes the tasks as a processor does.)
 */
class TaskQueueServiceTest {

	private static RunningProgram program;

	private static TaskQueueService service;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("taskqueue-test");
		service = (TaskQueueService) Startup.getDiscoverSingleton().get(SingletonEnum.TASKQUEUESERVICE);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void failedTaskStaysInErrorAndAProcessedOneLeaves() {
		TaskQueue queue = service.getTaskQueue("taskqueueservicetest");
		// The same name always returns the same queue object, so the adds and the later reads all
		// work on one queue.
		assertSame(queue, service.getTaskQueue("taskqueueservicetest"));
		assertTrue(service.getTaskQueueNames().contains("taskqueueservicetest"));
		Task failing = service.newTask("c1");
		Task succeeding = service.newTask("c2");
		assertEquals(Status.NEW, failing.getStatus());
		queue.add(failing);
		queue.add(succeeding);

		List<Task> taken = queue.getTasks(Status.NEW);
		assertEquals(List.of(failing, succeeding), taken);
		// The taken tasks are marked INPROGRESS, as a processor does, which keeps them apart from
		// the change added later.
		taken.forEach(task -> task.setStatus(Status.INPROGRESS));
		failing.setStatus(Status.ERROR);
		assertTrue(queue.remove(succeeding));
		// This has the same content as the failed task, but it must wait as its own NEW task and
		// not replace the one in ERROR.
		Task changedAgain = service.newTask("c1");
		queue.add(changedAgain);

		assertEquals(List.of(failing), queue.getTasks(Status.ERROR));
		assertEquals(List.of(changedAgain), queue.getTasks(Status.NEW));
		assertTrue(queue.getTasks(Status.INPROGRESS).isEmpty());
		// Two tasks are left: the failed one and the later change, because the processed one has
		// left the queue.
		assertEquals(2, queue.size());
	}
}
