/*
 * Runs scheduler tasks on a bounded thread pool whose sizes, idle timeout and queue capacity come
 * from service configuration. config reads the settings and creates the queue, start builds the
 * executor over that queue, and process hands each task to the executor wrapped in a
 * SchedulerRunnable. stop discards queued tasks and shuts the pool down. config must run before
 * start, because start reads the fields that config fills.
 */
package de.elvotec.liveserver.utils.scheduler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * default implementation for ServerScheduler
 */
@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ServerSchedulerImpl
		extends DefaultService
		implements ServerScheduler {

	/**
	 * logger for this class
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/**
	 * thread pool executing the scheduled tasks
	 */
	private ThreadPoolExecutor threadPoolExecutor;

	//
	// thread pool configuration
	//
	private int corePoolSize;

	/**
	 * Threads beyond the core size are created only once the bounded queue is full. With the
	 * defaults of 5, 10 and capacity 2048, the sixth thread starts only after 2048 tasks are
	 * waiting.
	 */
	private int maximumPoolSize;

	private long keepAliveTime;

	private TimeUnit unit;

	/**
	 * Created by config and kept across stop and start; stop clears it before a later start reuses
	 * it.
	 */
	private BlockingQueue<Runnable> blockingQueue;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);

		// setup thread pool
		corePoolSize = context.getInt("reddot.scheduler.corePoolSize", 5);
		maximumPoolSize = context.getInt("reddot.scheduler.maximumPoolSize", 10);
		keepAliveTime = context.getLong("reddot.scheduler.keepAliveTime", 600);
		unit = EnumHelper.valueOf(TimeUnit.class
									, context.getProperty("reddot.scheduler.timeUnit", TimeUnit.SECONDS.name())
									, TimeUnit.SECONDS);
		int capacity = context.getInt("reddot.scheduler.capacity", 2048);
		blockingQueue = new ArrayBlockingQueue<Runnable>(capacity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		super.start();

		threadPoolExecutor = new ThreadPoolExecutor(corePoolSize
														, maximumPoolSize
														, keepAliveTime
														, unit
														, blockingQueue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() {
		super.stop();

		// Clearing the queue first means shutdown lets only the tasks already running finish;
		// queued tasks are discarded and never run.
		blockingQueue.clear();
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdown();
		}
		threadPoolExecutor = null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void process(SchedulerTask timerTask) {
		// Before start or after stop, the task is dropped without a log entry.
		if (threadPoolExecutor != null) {
			try {
				threadPoolExecutor.execute(new SchedulerRunnable(timerTask));
			} catch (RejectedExecutionException e) {
				// The executor rejects a task when the queue is full and all maximumPoolSize
				// threads are busy; such a task is logged and not retried.
				logger.error("ServerScheduler.process:task={}", e, timerTask);
			}
		}
	}
}
