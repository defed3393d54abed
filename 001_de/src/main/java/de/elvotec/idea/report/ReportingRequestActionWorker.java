/*
 * Buffers reporting actions handed in by add and sends them in the background. Each process call
 * moves the buffered actions into a pending list and, unless that list is already over the
 * configured size, hands a copy of it to a thread pool as one command. That command either
 * executes each action in turn or, in bulk mode, groups their bodies by servlet URL and sends one
 * batch per URL. Atomic counters track added, sent, rejected and in-flight actions for the
 * management getters. A running flag cleared by stop makes running commands quit early.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@RevisionInfo(revision="$Revision: 65031 $", name="$Name: 16.0.0.687_201612052302 $")
public class ReportingRequestActionWorker extends DefaultWorker implements ReportingRequestActionWorkerMBean {
	private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.TRACK);
	/**
	 * Inbox filled by add and drained by process, guarded by its own lock.
	 */
	private final Deque<ReportingRequestAction> queue = new ArrayDeque<>( 100 );
	private final AtomicLong sendedRequests = new AtomicLong();
	private final AtomicLong addedRequests = new AtomicLong();
	private final AtomicLong rejectedThreadCounter = new AtomicLong();
	private final AtomicLong rejectedRequestCounter = new AtomicLong();
	/**
	 * Actions handed to the pool and not yet counted as sent; process raises it and the commands
	 * lower it.
	 */
	private final AtomicLong currentActionQueueSize = new AtomicLong();
	/**
	 * Actions taken from the inbox but not yet handed to the pool; kept after a rejected hand-over
	 * so the next process call retries them.
	 */
	private final Collection<ReportingRequestAction> processRequests = new ArrayList<>();
	private ThreadPoolExecutor threadPoolExecutor;
	private final Object monitor = new Object();
	/**
	 * Cleared by stop; commands check it between actions to end early.
	 */
	private final AtomicBoolean running = new AtomicBoolean(true);
	private int maxPoolSize = 15;
	private int maxQueueSize = 1000;
	private boolean sendBulk;

	@Override
	public void config( final ServiceConfigContext context ) {
		super.config( context );
		// Core size is fixed at 5, and idle threads above it end after 30 minutes.
		final int corePoolSize = 5;
		internConfig( context );
		// The pool's maximum and work queue capacity come from the configured thread count.
		threadPoolExecutor = new ThreadPoolExecutor( corePoolSize, maxPoolSize, 30, TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>( maxPoolSize ));
	}

	public void internConfig(final ServiceConfiguration context) {
		maxPoolSize = context.getInt("reporting.senddata.maxthreadcount", 15);
		maxQueueSize = context.getInt("reporting.senddata.maxqueuesize", 1000);
		sendBulk = StringUtils.isPositive( context.getProperty("reporting.senddata.bulk", "false") );
	}

	@Override
	public void reconfig( final ServiceConfiguration context ) {
		super.reconfig(context);
		internConfig( context );
		// Only the maximum pool size follows a reconfiguration; the work queue keeps the capacity
		// it got in config.
		threadPoolExecutor.setMaximumPoolSize( maxPoolSize );
	}

	@Override
	public void stop() {
		super.stop();
		// Holding the monitor keeps shutdown from interleaving with the hand-over in process; a
		// later execute is then rejected by the shut-down pool.
		synchronized ( monitor ) {
			running.set( false );
			threadPoolExecutor.shutdown();
		}
	}


	public void add( final ReportingRequestAction action ) {
		synchronized ( queue ) {
			addedRequests.incrementAndGet();
			queue.add( action );
		}
	}

	@Override
	public int getQueueSize() {
		final int result;
		synchronized ( monitor ) {
			// Reports the pending list, not the inbox or the in-flight count.
			result = processRequests.size();
		}
		return result;
	}

	@Override
	public long getSendedRequests() {
		return sendedRequests.get();
	}

	@Override
	public long getRejectedThreadCount() {
		return rejectedThreadCounter.get();
	}

	@Override
	public long getRejectedRequestCount() {
		return rejectedRequestCounter.get();
	}

	@Override
	public long getActiveThreadCount() {
		return threadPoolExecutor.getActiveCount();
	}

	@Override
	public long getCurrentActionQueueSize() {
		return currentActionQueueSize.get();
	}

	@Override
	public long getAddedRequests() {
		return addedRequests.get();
	}

	public String getThreadName() {
		return "ReportingRequestActionWorker";
	}

	public Logger getLogger() {
		return logger;
	}

	public long getSleepingTime() {
		return 60000;
	}

	public void process( final WorkerProcessContext context ) {
		synchronized ( queue ) {
			// Once more than maxQueueSize actions are pending (e.g. 1001 of 1000 after repeated
			// rejections), the whole inbox is counted as rejected instead of being appended; the
			// inbox is cleared either way.
			if( processRequests.size() > maxQueueSize ){
				rejectedRequestCounter.addAndGet( queue.size() );
				logger.error( "tracking recorder is busy. can not send requests: {}", queue.size() );
			}else{
				processRequests.addAll( queue );
			}
			queue.clear();
		}
		if ( !processRequests.isEmpty() ) {
			try {
				synchronized ( monitor ) {
					if( sendBulk ) {
						// A copy is passed because processRequests is cleared right after the
						// hand-over.
						threadPoolExecutor.execute( new BulkRequestCommand(new ArrayList<>(processRequests)) );
					}else {
						threadPoolExecutor.execute(new RequestCommand(new ArrayList<>(processRequests)));
					}
					currentActionQueueSize.addAndGet(processRequests.size());
					processRequests.clear();
					context.setProcessed( true );
				}
			}
			catch (RejectedExecutionException ex) {
				// The pool rejected the command, so the pending list stays intact for the next
				// call and this thread pauses one second before returning.
				logger.trace("", ex);
				rejectedThreadCounter.incrementAndGet();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ex1) {
					logger.trace("", ex1);
				}
			}
		}
	}

	private class RequestCommand implements Runnable{
		private final Collection<ReportingRequestAction> requests;

		public RequestCommand(final Collection<ReportingRequestAction> requests) {
			this.requests = requests;
		}

		@Override
		public void run() {
			// Registers the pool thread with the thread center for this run; the finally block
			// unregisters it.
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, new RequestorImpl("reporting", "reporting", Requestor.RequestorType.TEMP));
			try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("Reporting", "requestCommand")) {
				for (ReportingRequestAction request : requests) {
					request.execute();
					sendedRequests.incrementAndGet();
					currentActionQueueSize.decrementAndGet();
					// Checked after each action, so a stop lets the current action finish and
					// skips the rest.
					if (!running.get()) {
						break;
					}
				}
			} finally {
				ThreadCenter.getInstance().unregisterThread();
			}
		}
	}

	private class BulkRequestCommand implements Runnable{
		private final Collection<ReportingRequestAction> requests;

		public BulkRequestCommand(final Collection<ReportingRequestAction> requests) {
			this.requests = requests;
		}

		@Override
		public void run() {
			ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, new RequestorImpl("reporting", "reporting", Requestor.RequestorType.TEMP));
			try (ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("Reporting", "bulkCommand")) {
				// group request bodies by target servlet url
				Map<String, List<String>> actions = new HashMap<>();
				for (ReportingRequestAction request : requests) {
					try {
						final String currentUrl = request.getServletUrl();
						List<String> list = actions.get( currentUrl );
						if( list == null ){
							list = new ArrayList<>();
							actions.put( currentUrl, list );
						}
						final StringBuilder body = new StringBuilder();
						request.appendBody( body );
						list.add( body.toString() );
						// On stop no further bodies are collected, but the groups already built
						// are still sent below.
						if( !running.get() ){
							break;
						}
					} catch (UnsupportedEncodingException ex) {
						// An action whose body cannot be encoded is logged and left out of its
						// batch.
						logger.error("", ex);
					}
				}
				for (Map.Entry<String, List<String>> entry : actions.entrySet()) {
					// One send per URL; e.g. two actions for URL A and one for B give two sends
					// and raise sendedRequests by 3.
					ReportingRequestAction.send(entry.getKey(), entry.getValue());
					sendedRequests.getAndAdd( entry.getValue().size() );
					currentActionQueueSize.getAndAdd( -entry.getValue().size() );
				}
			} finally {
				ThreadCenter.getInstance().unregisterThread();
			}
		}
	}
}
