/*
 * Starts the program once for the class, logs a warning, an error and a critical message through
 * the framework logger, and checks that each MBean counter rose by exactly one and that the
 * warning text reached rde.log in the log directory. The counters are read before logging and
 * compared as differences, since they may already be non-zero.
 */
package de.elvotec.liveserver.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The logging of the started program as the service LOGGINGSERVICECONFIGURATION sets it up: the
 * log file in the log directory of the web application, and the counts of logged problems that the
 * service's MBean shows.
 */
class LoggingServiceConfigurationServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("logging-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Reads one counter of the service's MBean from the platform MBean server; the cast requires
	 * the attribute to be a Long.
	 */
	private static long count(String attribute) throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("com.weldero.deliveryserver.service:name=LoggingServiceConfigurationServiceImpl");
		return (Long) server.getAttribute(name, attribute);
	}

	@Test
	void loggedProblemsAreCountedAndWrittenToTheLogDirectory() throws Exception {
		Logger logger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);
		long warnings = count("WarnCount");
		long errors = count("ErrorCount");
		long critical = count("CriticalCount");

		// The "{}" placeholder is filled with the argument, so the logged text is "junit warning
		// w1".
		logger.warn("junit warning {}", "w1");
		logger.error("junit error {}", "e1");
		logger.critical("junit critical {}", "c1");

		assertEquals(warnings + 1, count("WarnCount"));
		assertEquals(errors + 1, count("ErrorCount"));
		assertEquals(critical + 1, count("CriticalCount"));
		// Only the warning is checked in the file; the other two messages are checked through the
		// counters alone.
		File log = new File(FileNames.getLogDir(), "rde.log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains("junit warning w1"), log.toString());
	}
}
