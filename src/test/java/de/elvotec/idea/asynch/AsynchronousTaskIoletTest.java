/*
 * Starts a program, creates a queue named junit-queue on its asynchronous processor, and asks
 * AsynchronousTaskIolet for the processor state with a request that has no value. The returned
 * state must list the new queue by name and report that queue with the priority it was created
 * with. It must also carry block infos. Teardown removes the queue before stopping the program.
 */
package de.elvotec.idea.asynch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.apiutil.app.process.AsynchronousProcessor;
import de.elvotec.idea.apiutil.common.process.AsynchronousProcessorState;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The asynchronous task iolet IASYNCH, asked for the processor state as the asynchronous monitor
 * of the message dialog asks (MessageWebletParam); the licence refusal is checked for every alias
 * by IoletWebletAliasTest.
 */
class AsynchronousTaskIoletTest {
	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("asynchiolet-test");
		// The iolet session is created once and passed straight to the iolet method, so no server
		// broker is involved.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the queue the test creates; this runs even when an assertion in the test fails.
		Startup.getDiscoverSingleton().get(AsynchronousService.class).getAsynchronousProcessor().removeProcessQueue("junit-queue");
		program.stop();
	}

	@Test
	void processorStateHasTheQueuesOfTheProcessorAndTheMonitorsBlockInfos() throws Exception {
		AsynchronousProcessor processor = Startup.getDiscoverSingleton().get(AsynchronousService.class).getAsynchronousProcessor();
		// The queue is created with normal thread priority, which the state read below must echo;
		// true means the name was new.
		assertTrue(processor.createProcessQueue("junit-queue", Thread.NORM_PRIORITY));

		// as MessageWebletParam.getProcessorState sends it
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IASYNCH, "GetProcessorState", null);
		AsynchronousProcessorState state = (AsynchronousProcessorState) new AsynchronousTaskIolet().doGetProcessorState(session, request).getValue();

		assertTrue(state.getProcessNames().contains("junit-queue"), state.getProcessNames().toString());
		assertEquals("junit-queue", state.getProcessThreadState("junit-queue").getQueue());
		assertEquals(Thread.NORM_PRIORITY, state.getProcessThreadState("junit-queue").getThreadPriority());
		assertNotNull(state.getBlockInfos());
	}
}
