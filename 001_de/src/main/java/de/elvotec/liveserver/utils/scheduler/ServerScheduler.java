package de.elvotec.liveserver.utils.scheduler;

import de.elvotec.util.discovery.Service;

/**
 * Runs tasks in the background on a pool of threads (service SingletonEnum.SERVERSCHEDULER,
 * implemented by ServerSchedulerImpl).
 */
public interface ServerScheduler extends Service {

	/**
	 * Queues the task; it runs as soon as a thread of the pool is free.
	 */
	void process(SchedulerTask task);
}
