package de.elvotec.idea.asynch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A planned task (an iolet call) added to a queue of the started program's asynchronous processor is run on the
 * queue's thread; the event dispatcher reports it to the listeners as completed.
 */
class AsynchronousProcessingTest {
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("asynch-test");
		// the task is built on the scheduler's thread, which runs with its own session
		ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
				DSHelperProvider.get(MaintenanceSessionPoolHelper.class).newIoletSession("SchedulerSession-junit"));
	}

	@AfterAll
	static void stop() {
		ThreadCenter.getInstance().unregisterThread();
		program.stop();
	}

	@Test
	void queuedIoletCallIsRunAndReportedCompleted() throws Exception {
		AsynchronousService service = (AsynchronousService) Startup.getDiscoverSingleton().get(SingletonEnum.ASYNCHRONOUSSERVICE);
		CountDownLatch completed = new CountDownLatch(1);
		AtomicReference<IAsynchronousProcess> completedProcess = new AtomicReference<>();
		// the dispatcher has one listener (the asynchronous monitor); the test listens in between
		ProcessEventListener monitor = service.getProcessEventDispatcher().getFirstListener();
		// The proxy forwards every listener call to the monitor, so the monitor keeps receiving
		// all events while the test listens in between.
		service.getProcessEventDispatcher().addEventListener((ProcessEventListener) Proxy.newProxyInstance(
				ProcessEventListener.class.getClassLoader(), new Class<?>[] {ProcessEventListener.class}, (proxy, method, args) -> {
					// The proxy sees every method of the interface; only the completion event is
					// recorded.
					if (method.getName().equals("processCompleted")) {
						// The process is set before the count down, so the latch makes it visible
						// to the test thread once await returns.
						completedProcess.set(((ProcessEvent) args[0]).getProcess());
						completed.countDown();
					}
					return method.invoke(monitor, args);
				}));

		IoletCallProcess process = (IoletCallProcess) SchedulableFactory.createTask("IC:[iolets] : call", "call");
		process.setIoletSession(DSHelperProvider.get(MaintenanceSessionPoolHelper.class).newIoletSession("junit-asynch"));
		Map<String, String> call = new HashMap<>();
		call.put(IoletCallProcess.IOLET_ALIAS, "IATTCONHLPR");
		call.put(IoletCallProcess.IOLET_METHOD, "GetConstantTypes");
		process.setExtraParameters(call);
		// The process is added to its own task queue, so it runs on that queue's thread and not on
		// the test thread.
		service.getAsynchronousProcessor().addProcess(process.getTaskQueue(), process);

		// await returns false after 90 seconds, so a process that never completes fails the test
		// instead of hanging it.
		assertTrue(completed.await(90, TimeUnit.SECONDS), "process completed");
		assertSame(process, completedProcess.get());
		// the call parameters were taken by the run
		assertNull(process.getExtraParameters().get(IoletCallProcess.IOLET_ALIAS));
		assertFalse(process.isInProcess());
		// The monitor is added again directly, as it was before the test listener was put in
		// between.
		service.getProcessEventDispatcher().addEventListener(monitor);
	}
}
