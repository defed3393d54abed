/*
 * Checks the server scheduler as the service framework starts it. Each test starts only the
 * SERVERSCHEDULER entry in a discovery singleton of its own, with a configuration that answers
 * from local properties. The tests then hand tasks to process: one checks that a task which throws
 * does not stop later tasks, and the other checks that nothing runs after shutdown.
 */
package de.elvotec.liveserver.utils.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server scheduler as the service framework starts it (SingletonEnum.SERVERSCHEDULER).
 */
class ServerSchedulerImplTest {

	/**
	 * Each test instance has its own services object, separate from any running program, and
	 * shutdown stops it after every test.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();

	@AfterEach
	void shutdown() {
		services.shutdown();
	}

	private ServerScheduler start() {
		Properties settings = new Properties();
		// The scheduler's core pool size is set to 1, so the task after the failing one can only
		// run on a scheduler that is still working.
		settings.setProperty("reddot.scheduler.corePoolSize", "1");
		// Answers from the local properties, and with the caller's default for any key that is not
		// set there.
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return settings.getProperty(key, defaultValue);
			}
		};
		SingletonEnum entry = SingletonEnum.SERVERSCHEDULER;
		// Only the scheduler entry is started, with the class name and level that SingletonEnum
		// gives for it.
		services.start(Arrays.asList(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel())),
				new ServiceInitContext("MASTERSERVLET", false), new ServiceConfigContext(services, configuration, "MASTERSERVLET", null));
		// the service framework creates the implementation named in SingletonEnum
		return (ServerSchedulerImpl) services.get(SingletonEnum.SERVERSCHEDULER);
	}

	@Test
	void runsQueuedTasksAndSurvivesAFailingOne() throws InterruptedException {
		ServerScheduler scheduler = start();
		CountDownLatch done = new CountDownLatch(1);
		scheduler.process(() -> {
			throw new IllegalStateException("task failed");
		});
		scheduler.process(done::countDown);
		// Waits up to 10 seconds for the second task. A false result fails the test instead of
		// letting it hang.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	void dropsTasksAfterStop() {
		ServerScheduler scheduler = start();
		// The services are stopped before any task is handed over.
		services.shutdown();
		AtomicInteger runs = new AtomicInteger();
		scheduler.process(runs::incrementAndGet);
		// The count is read right after process and is 0, so the stopped scheduler did not run the
		// task in the calling thread.
		assertEquals(0, runs.get());
	}
}
