/*
 * Checks that the long request strategy reports a registered servlet thread only once it is seen
 * at a second dump. A helper thread registers with the thread center and blocks on a latch. The
 * main thread waits for that registration, dumps twice, and reads every file in the log directory
 * after each dump. The finally block opens the latch so the helper unregisters and ends even when
 * an assertion fails.
 */
package com.weldero.deliveryserver.threadmonitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The long request strategy of the delivery server monitor: a request still running at the next
 * dump is written with its stack to the monitor log; one seen first is not.
 */
class LongRequestStrategyTest {

	@Test
	void requestRunningAtTwoDumpsIsReported(@TempDir Path logDir) throws Exception {
		CountDownLatch registered = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		// Registration happens on this thread, and its finally block undoes it, also after an
		// interrupt.
		Thread request = new Thread(() -> {
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SERVLET, null);
			try {
				registered.countDown();
				done.await();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} finally {
				ThreadCenter.getInstance().unregisterThread();
			}
		}, "LongRequestStrategyTest-request");
		request.start();
		try {
			// Without this wait the first dump could run before registration, and the second dump
			// would then be the first sighting, so the report would not appear.
			registered.await();
			LongRequestStrategy strategy = new LongRequestStrategy();
			strategy.config(Map.of("dsmonitor.logdir", logDir.toString(), "dsmonitor.filterLength", "1"));

			strategy.dump();
			assertFalse(logText(logDir).contains("thread: LongRequestStrategyTest-request"));
			strategy.dump();

			String log = logText(logDir);
			assertTrue(log.contains("thread: LongRequestStrategyTest-request"), log);
			assertTrue(log.contains("LongRequestStrategyTest"), log);
		} finally {
			done.countDown();
			request.join(5000);
		}
	}

	/**
	 * Joins the contents of every file in the directory in listFiles order, so the checks do not
	 * depend on the log file's name.
	 */
	private static String logText(Path logDir) throws Exception {
		StringBuilder result = new StringBuilder();
		for (File file : logDir.toFile().listFiles()) {
			result.append(Files.readString(file.toPath()));
		}
		return result.toString();
	}
}
