/*
 * Creates files with chosen ages in a temporary log directory, then starts the monitoring service
 * with settings from a Properties object, registers a LoggingMonitoringTask for that directory and
 * runs the tasks once. The check setting switches deletion on. With it on, the test expects
 * rotated rde logs beyond maxrde and old files in a past "daily-" directory to be removed, while
 * other logs and anything under "detail" stay. The task is configured from the same context before
 * it is added and run.
 */
package de.elvotec.liveserver.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import com.weldero.deliveryserver.monitoring.api.MonitoringService;

import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The clean-up of the log directory, run by the monitoring service (SingletonEnum.MONITORINGSERVICE).
 */
class LoggingMonitoringTaskTest {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600_000L;

	/**
	 * Each test starts its own service registry, which shutdown releases afterwards.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();

	@TempDir
	Path logDir;

	@AfterEach
	void shutdown() {
		services.shutdown();
	}

	private File file(String name, long ageHours) throws IOException {
		File file = logDir.resolve(name).toFile();
		// Creates subdirectories such as "daily-20160101" for names that contain a path.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		// Backdates the modification time, for example by 48 hours for files older than the maxage
		// of 24.
		file.setLastModified(System.currentTimeMillis() - ageHours * HOUR);
		return file;
	}

	private void runCleanUp(String check) {
		Properties settings = new Properties();
		settings.setProperty("reddot.logging.deletefiles.check", check);
		// With maxrde 2 the test expects rde.log and rde.1.log.zip to stay and rde.2.log.zip to
		// go.
		settings.setProperty("reddot.logging.deletefiles.maxrde", "2");
		settings.setProperty("reddot.logging.deletefiles.maxage", "24");
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return settings.getProperty(key, defaultValue);
			}
		};
		ServiceConfigContext context = new ServiceConfigContext(services, configuration, "MASTERSERVLET", null);
		SingletonEnum entry = SingletonEnum.MONITORINGSERVICE;
		services.start(Arrays.asList(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel())),
				new ServiceInitContext("MASTERSERVLET", false), context);
		MonitoringService monitoring = services.get(MonitoringService.class);
		LoggingMonitoringTask task = new LoggingMonitoringTask(logDir.toFile());
		// The task reads its settings from the context before it is added, so the check and limits
		// apply on the first run.
		task.config(context);
		monitoring.add(task);
		// Running the tasks directly lets the assertions follow immediately after the clean-up.
		monitoring.runTasks();
	}

	@Test
	void keepsTheNewestRdeLogsAndDropsOldFiles() throws IOException {
		File current = file("rde.log", 0);
		File rotated1 = file("rde.1.log.zip", 1);
		File rotated2 = file("rde.2.log.zip", 2);
		// Not an rde log, so it is expected to remain although it is older than the rotated files.
		File other = file("access.log", 3);
		File old = file("daily-20160101/old.log", 48);
		File detail = file("detail/old.log", 48);

		runCleanUp("true");

		assertTrue(current.exists());
		assertTrue(rotated1.exists());
		assertFalse(rotated2.exists());
		assertTrue(other.exists());
		assertFalse(old.exists());
		// the emptied daily directory of a past day goes too; "detail" is never touched
		assertFalse(old.getParentFile().exists());
		assertTrue(detail.exists());
	}

	@Test
	void deletesNothingUnlessSwitchedOn() throws IOException {
		file("rde.1.log.zip", 1);
		file("rde.2.log.zip", 2);
		file("rde.3.log.zip", 3);

		runCleanUp("false");

		// All three rotated files remain although two are beyond maxrde, because check is "false".
		assertEquals(3, logDir.toFile().list().length);
	}
}
