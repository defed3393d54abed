/*
 * Keeps a list of directory monitoring tasks and, once started, runs all of them on one daemon
 * thread with a fixed delay between runs. Each task gets its own context, so counts never mix
 * between tasks. config should come before start, because the interval is read only when the
 * executor is created. stop discards the executor so that a later start builds a new one.
 */
package com.weldero.deliveryserver.monitoring.api;

import com.weldero.deliveryserver.monitoring.model.MonitoringContext;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the monitoring tasks (such as the clean-up of the log directory) in the background, every
 * "reddot.monitoring.interval" seconds (default 3600). A service of the framework
 * (SingletonEnum.MONITORINGSERVICE).
 */
public class MonitoringService extends DefaultService {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.MONITORING);

	/**
	 * Copy-on-write lets add and remove run on other threads while runTasks walks a snapshot of
	 * the list.
	 */
	private final List<DirectoryMonitoringTask<?>> tasks = new CopyOnWriteArrayList<>();
	private long interval = 3600L;
	private ScheduledExecutorService executor;

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);
		// Values below 10 are raised to 10, so a configured 2 gives a 10 second delay.
		interval = Math.max(10L, context.getLong("reddot.monitoring.interval", 3600L));
	}

	public void add(DirectoryMonitoringTask<?> task) {
		tasks.add(task);
	}

	public void remove(DirectoryMonitoringTask<?> task) {
		tasks.remove(task);
	}

	/**
	 * Runs all tasks once.
	 */
	public void runTasks() {
		for (DirectoryMonitoringTask<?> task : tasks) {
			MonitoringContext context = new MonitoringContext();
			try {
				task.process(context);
				logger.debug("monitoring task {}: directories={}, files={}", task.getName(), context.getDirectoryCount(), context.getFileCount());
			} catch (RuntimeException ex) {
				// The loop goes on with the next task. An exception left to escape would end all
				// later runs of the fixed-delay schedule.
				logger.warn("monitoring task {} failed", ex, task.getName());
			}
		}
	}

	@Override
	public synchronized void start() {
		super.start();
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "MonitoringService");
				thread.setDaemon(true);
				return thread;
			});
			executor.scheduleWithFixedDelay(this::runTasks, interval, interval, TimeUnit.SECONDS);
		}
	}

	@Override
	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		super.stop();
	}
}
