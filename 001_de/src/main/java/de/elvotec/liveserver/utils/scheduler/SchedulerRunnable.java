/*
 * Wraps one SchedulerTask for a pool thread: registers the thread with ThreadCenter under a
 * service requestor named after the task's class, runs the task, logs a failing RuntimeException
 * and always unregisters.
 */
package de.elvotec.liveserver.utils.scheduler;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;

/**
 * Runs a {@link SchedulerTask} on a thread of the scheduler's pool, registered with the
 * {@link ThreadCenter} for the time of the task.
 */
public class SchedulerRunnable implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private final SchedulerTask task;

	public SchedulerRunnable(SchedulerTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		ThreadCenter threadCenter = ThreadCenter.getInstance();
		threadCenter.registerThread(ThreadInfo.EntryPoint.SCHEDULABLE,
				new RequestorImpl("scheduler", task.getClass().getName(), Requestor.RequestorType.SERVICE));
		// Unregistering in finally keeps a pooled thread from carrying this task's registration
		// into the next task, even when the task throws an Error.
		try {
			task.process();
		} catch (RuntimeException ex) {
			logger.error("ServerScheduler: task={} failed", ex, task);
		} finally {
			threadCenter.unregisterThread();
		}
	}

	@Override
	public String toString() {
		return "SchedulerRunnable[" + task + "]";
	}
}
