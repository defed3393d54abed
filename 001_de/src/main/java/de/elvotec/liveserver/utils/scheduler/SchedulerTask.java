package de.elvotec.liveserver.utils.scheduler;

/**
 * A task run once in the background by the {@link ServerScheduler}.
 */
public interface SchedulerTask {

	/**
	 * Does the work of the task.
	 */
	void process();
}
