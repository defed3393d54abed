/*
 * Checks that the servlet context listener starts the monitor's background threads when the
 * context is initialized, and that its timer thread ends when the context is destroyed. The data
 * directory system property points at a temporary folder. The listener gets a proxy servlet
 * context, and the threads are then found by name among all threads of the JVM.
 */
package com.weldero.deliveryserver.threadmonitor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web application starts the delivery server monitor with its servlet context and stops it
 * with the context.
 */
class DSMonitorContextListenerTest {

	/**
	 * Scans the threads of the JVM and returns the first alive one with exactly this name, or null
	 * if none matches. Threads that have already ended are skipped.
	 */
	private static Thread monitorThread(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name) && thread.isAlive()) {
				return thread;
			}
		}
		return null;
	}

	@Test
	void monitorRunsWhileTheContextLives(@TempDir Path dataDir) throws InterruptedException {
		System.setProperty("WSMDSDATA_DIRECTORY", dataDir.toString());
		// The proxy answers getInitParameterNames with an empty enumeration, so the listener sees
		// no init parameters. Every other ServletContext call returns null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
				(proxy, method, args) -> "getInitParameterNames".equals(method.getName()) ? Collections.emptyEnumeration() : null);
		DSMonitorContextListener listener = new DSMonitorContextListener();

		try {
			listener.contextInitialized(new ServletContextEvent(context));
			Thread timer = monitorThread("DSMonitor-timer");
			assertNotNull(timer);
			assertNotNull(monitorThread("DSMonitor-mbean"));

			listener.contextDestroyed(new ServletContextEvent(context));
			// Waits at most five seconds for the timer to end. join returns either way, so the
			// assertion below decides.
			timer.join(5000);
			assertFalse(timer.isAlive());
		} finally {
			// Cleared in finally so the property does not stay set for later tests in the same
			// JVM.
			System.clearProperty("WSMDSDATA_DIRECTORY");
		}
	}
}
