/*
 * Runs a periodic worker that manages named process queues, each served by a ProcessThread held in
 * a shared table registered with MemoryManager. Callers hand work in through addProcess, which
 * creates the queue's thread on first use and then posts a process-added event to the
 * AsynchronousService event dispatcher rather than touching the thread directly. On each worker
 * tick, process runs checkProcesses, which drops stale threads, terminates threads past their
 * lease fault limits and refreshes the counters read by the SNMP getters. The lifecycle order
 * matters: init builds the listener, config looks up the service and reads timings, start
 * registers the listener, stop removes it and postRun tears down every queue.
 */
package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.idea.apiutil.common.process.AsynchronousProcessorState;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessThreadState;
import de.elvotec.idea.asynch.AsynchronousMonitor;
import de.elvotec.idea.asynch.AsynchronousService;
import de.elvotec.idea.asynch.BlockInfos;
import de.elvotec.idea.asynch.ProcessEvent;
import de.elvotec.idea.asynch.ProcessEventListener;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RevisionInfo(revision = "$Revision: 68952 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchronousProcessor extends DefaultWorker {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

    /**
     * Property key for the worker timeout in seconds, read by internConfig with
     * DEFAULT_PROCESSOR_SLEEPTIME as fallback.
     */
    public static final String PROCESSOR_SLEEP_PROPERTY = "reddot.async.process.sleep.time";

    /**
     * Property key for the lease fault limit that checkProcesses compares against; falls back to
     * DEFAULT_MAX_LEASE_FAULT_COUNT.
     */
    public static final String MAX_LEASE_FAULT_COUNT_PROPERTY = "reddot.max.lease.fault.count";

    /**
     * Property key for the lease time in seconds; internConfig multiplies it by 1000 to store
     * milliseconds.
     */
    public static final String PROCESS_LEASE_TIME_PROPERTY = "reddot.async.process.lease.time";

    // queue status
    public static final int QUEUE_ACTIVE = 0;
    /**
     * Status values passed to ProcessThread.setCurrentStatus; pauseProcessQueue sets QUEUE_PAUSED
     * and continueProcessQueue sets QUEUE_ACTIVE.
     */
    public static final int QUEUE_INACTIVE = 1;
    public static final int QUEUE_PAUSED = 2;

    /**
     * Shifting 1L left by 63 gives Long.MIN_VALUE, and multiplying that by -1 overflows back to
     * Long.MIN_VALUE, so this equals Long.MIN_VALUE.
     */
    public static final long NO_TIMESTAMP = -1 * ((long) 1 << 63);

    @RevisionInfo(revision = "$Revision: 68952 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class ProcessThreadsMonitor {

    }

    /**
     * Lock that makes the lookup-then-create in createProcessQueue and the remove-then-add in
     * moveProcessToQueue atomic; the Hashtable only synchronizes single calls.
     */
    private final ProcessThreadsMonitor processThreadsMonitor = new ProcessThreadsMonitor();

    /**
     * Returned as the worker timeout; stays null until config or reconfig has run internConfig.
     */
    private Duration sleepingTime;

    /**
     * Lease interval in milliseconds, exposed through getLeaseInterval.
     */
    private long leaseTime;

    /**
     * Limit used by checkProcesses: counts above it terminate the running process, counts of twice
     * it or more terminate the whole thread.
     */
    private int maxLeaseFaultCount;

    /**
     * contains the mapping of all queue names (=key) to their
     * associated ProcessThreads
     */
    private final Map<String, ProcessThread> processThreads;

    /**
     * Default timeout in seconds, so 30 becomes Duration.ofSeconds(30).
     */
    public static final int DEFAULT_PROCESSOR_SLEEPTIME = 30;

    /**
     * 30 * 60 * 1000 = 1,800,000 milliseconds.
     */
    public static final long THIRTY_MINUTES = 30 * 60 * 1000;

    public static final int DEFAULT_MAX_LEASE_FAULT_COUNT = 3;

    /**
     * Default lease time in seconds; 300 * 1000 gives a leaseTime of 300,000 ms.
     */
    public static final int DEFAULT_LEASE_INTERVAL = 300;

    /**
     * Starts at zero, so the first doLog call sees a huge gap and returns true.
     */
    private long lastProcessorStatusLog = 0;

    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    /**
     * Counts every addProcess call, including moves between queues.
     */
    private final AtomicInteger totalAddedProcesses = new AtomicInteger();

    /**
     * Threads holding a current process as of the last checkProcesses pass.
     */
    private final AtomicInteger currentActiveProcessors = new AtomicInteger();

    /**
     * Queue threads counted in the last checkProcesses pass, minus those whose process was
     * terminated there.
     */
    private final AtomicInteger currentTotalProcessors = new AtomicInteger();

    /**
     * Incremented only when addProcess actually created a new queue thread; init does not reset
     * it.
     */
    private final AtomicInteger totalNewProcessors = new AtomicInteger();

    private ProcessEventListener processEventListener;

    private AsynchronousService asynchService;


    //*********************************************
    // object creation
    //*********************************************

    /**
     * Creates the processor and registers its process thread table
     * with the MemoryManager.
     */
    public AsynchronousProcessor() {
        // Table of queue name to thread; the Hashtable makes single get/put/remove calls
        // synchronized, and loops elsewhere iterate over copies.
        this.processThreads = (Map<String, ProcessThread>) MemoryManager.register(AsynchronousProcessor.class.getName(),
                new Hashtable<String, ProcessThread>());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Duration getTimeout() {
        return sleepingTime;
    }

    @Override
    public String getThreadName() {
        return "AsynchronousProcessor";
    }

    @Override
    public void process(WorkerProcessContext context) {
        // checkProcesses starts with false and never changes it, so every tick reports the context
        // as not processed.
        context.setProcessed(this.checkProcesses());

    }


    //*********************************************
    // service maintenance
    //*********************************************

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        totalAddedProcesses.set(0);
        currentActiveProcessors.set(0);
        currentTotalProcessors.set(0);
        // The listener is only created here; start registers it with the dispatcher and stop
        // removes it.
        processEventListener = new AsynchronousMonitor();
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        // The service must be present before start, addProcess, createProcessQueue or
        // getProcessorState, all of which call its dispatcher.
        asynchService = context.getService(AsynchronousService.class);

        internConfig(context);
    }

    private void internConfig(final ServiceConfiguration context) {
        // A configured value of 10 gives a 10 second timeout; absent, 30 seconds.
        sleepingTime = Duration.ofSeconds(context.getLong(PROCESSOR_SLEEP_PROPERTY, DEFAULT_PROCESSOR_SLEEPTIME));

        maxLeaseFaultCount = context.getInt(MAX_LEASE_FAULT_COUNT_PROPERTY, DEFAULT_MAX_LEASE_FAULT_COUNT);

        // Seconds converted to milliseconds, e.g. the default 300 becomes 300,000.
        leaseTime = context.getLong(PROCESS_LEASE_TIME_PROPERTY, AsynchronousProcessor.DEFAULT_LEASE_INTERVAL) * 1000;
    }

    @Override
    public void reconfig(final ServiceConfiguration context) {
        super.reconfig(context);

        // Reconfiguration re-reads the three timing values only; the service reference from config
        // is kept.
        internConfig(context);
    }


    @Override
    public void start() {
        super.start();

        // Dereferences asynchService without a null check, so config must have run before start.
        asynchService.getProcessEventDispatcher().addEventListener(processEventListener);
    }

    @Override
    public void stop() {
        // The guard lets stop run even if config never set the service.
        if (asynchService != null) {
            asynchService.getProcessEventDispatcher().removeEventListener(processEventListener);
        }
        super.stop();
    }

    @Override
    public void postRun() {
        super.postRun();
        // Once the run loop has finished, every queue thread is told to terminate and removed from
        // the table.
        this.killAllProcesses();
    }


    //*********************************************
    // interface for SNMP
    //*********************************************



    public int getTotalAddedProcesses() {
        return this.totalAddedProcesses.get();
    }

    public int getCurrentActiveProcessors() {
        return this.currentActiveProcessors.get();
    }

    public int getCurrentTotalProcessors() {
        return this.currentTotalProcessors.get();
    }


    public int getTotalNewProcessors() {
        return this.totalNewProcessors.get();
    }

    /**
     * Returns the processor info for SNMP interface
     *
     * @return AsynchronousProcessorSNMPInfo
     */
    public AsynchronousProcessorSNMPInfo getSNMPInfo() {
        return new AsynchronousProcessorSNMPInfo(
                getTotalAddedProcesses(),
                getCurrentActiveProcessors(),
                getCurrentTotalProcessors(),
                getTotalNewProcessors());
    }

    /**
     * Returns five minutes whatever the log level is.
     */
    private static long getLogIntervalByLogLevel() {
        return FIVE_MINUTES;
    }

    /**
     * Throttles the status log: true at most once per 300,000 ms, and records the time of the
     * returned true; e.g. a call 200,000 ms after the last logged one returns false.
     */
    private boolean doLog() {
        long timeSinceLastLog = (System.currentTimeMillis() - lastProcessorStatusLog);
        long currentLogInterval = getLogIntervalByLogLevel();
        if (timeSinceLastLog > currentLogInterval) {
            lastProcessorStatusLog = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Checks the status of all process queues, shutting down stale ones and
     * terminating processes which are over their max lease fault count.
     */
    private boolean checkProcesses() {
        boolean result = false;

        int activeProcessors = 0;
        int totalProcessors = 0;

        // Iterates a copy because forceProcessTermination removes entries from the table during
        // the loop.
        for (ProcessThread pt : new HashSet<>(this.processThreads.values())) {
            totalProcessors++;
            logger.trace("Asynchronous Tasks [Asynchronous Processor]" + "Checking Process Queue {}",
                    new Object[] {pt.getQueueName()});

            // A stale thread has already been counted in totalProcessors before it is removed
            // here.
            if (pt.isStale()) {
                logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Process Queue [{}] is stale, "
                                + "being shutdown.",
                        new Object[] {pt.getQueueName()});
                this.forceProcessTermination(pt);
                continue;
            }

            // a thread with a current process is counted as active
            if (pt.getCurrentProcess() != null) {
                activeProcessors++;
            }

            // Worked example with a limit of 3: counts up to 3 do nothing, 4 and 5 terminate only
            // the running process, 6 and above force termination of the whole thread.
            int leaseFaultCount = pt.checkLeaseFaultCount();
            if ((leaseFaultCount > this.getMaxLeaseFaultCount())
                    && (leaseFaultCount < this.getMaxLeaseFaultCount() * 2)) {
                logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Process {} is currently running an "
                                + "Asynchronous Process {} which is "
                                + "over its max lease fault count.",
                        new Object[] {
                                pt,
                                (pt.getCurrentProcess()) != null ? pt.getCurrentProcess().getName()
                                        : "No Current Process"});
                pt.terminateInternalProcess();
                // The thread stays in the table but is no longer counted in the total; it may
                // still have been counted as active above.
                totalProcessors--;
            }

            // Threads forced to terminate here remain counted in totalProcessors and possibly in
            // activeProcessors for this pass.
            if (leaseFaultCount >= this.getMaxLeaseFaultCount() * 2) {
                logger.trace("Asynchronous Tasks [Asynchronous Processor]"
                                + "Process Thread {} is unable to stop its running process quickly enough,"
                                + " attemping to terminate",
                        new Object[] {pt});
                this.forceProcessTermination(pt);
            }
        }
        // Both counters are written once after the loop, so readers see the totals of one complete
        // pass.
        this.currentActiveProcessors.set(activeProcessors);
        this.currentTotalProcessors.set(totalProcessors);

        // doLog is only consulted when info logging is on, so its timestamp does not advance
        // otherwise.
        if (logger.isInfoEnabled() && this.doLog()) {
            logger.info("Asynchronous Tasks [Asynchronous Processor]"
                            + "Total Process Queues = {} of which {} are currently active.",
                    new Object[] {this.currentTotalProcessors, this.currentActiveProcessors});
        }
        return result;
    }


    //*********************************************
    // force process execution
    //*********************************************
    public void forceProcess(final String queue) {
        // A null queue is logged as an empty name and then ignored.
        logger.info("Forcing Process Queue:{}", new Object[] {(queue != null) ? queue : ""});
        if (queue == null) {
            return;
        }

        final ProcessThread pt = this.processThreads.get(queue);

        if (pt == null) {
            logger.info("Forcing Process Queue:{}" + "No Process Thread exists.", new Object[] {queue});
            return;
        } else {
            logger.info("Forcing Process Queue:{}Firing Force Process Event", new Object[] {queue});
            // Forcing is delegated to the thread as an event; nothing is run synchronously here.
            pt.fireForceProcessEvent();
        }
    }


    //****************************************************************
    /**
     * Returns the complete current processor state as
     * AsynchronousProcessorState
     */
    public AsynchronousProcessorState getProcessorState() {
        final AsynchronousProcessorState ret = new AsynchronousProcessorState();

        // Works on a copy so the table can change while thread states are collected.
        final Map<String, ProcessThread> pts = new HashMap<>(this.processThreads);
        final Map<String, ProcessThreadState> ptis = new HashMap<>();

        for (Map.Entry<String, ProcessThread> entry : pts.entrySet()) {
            String _key = entry.getKey();
            ProcessThreadState _processThread = entry.getValue().getProcessThreadState();
            ptis.put(_key, _processThread);
        }

        ret.setProcessTable(ptis);

        // Block infos are attached only when the dispatcher's first listener is an
        // AsynchronousMonitor; otherwise the state carries none.
        ProcessEventListener listener = asynchService.getProcessEventDispatcher().getFirstListener();
        if (listener instanceof AsynchronousMonitor) {
            AsynchronousMonitor am = (AsynchronousMonitor) listener;
            BlockInfos snapshot = am.getSnapshot();
            snapshot.setReport(am.report());
            ret.setBlockInfos(snapshot);
        }

        return ret;
    }

    //*********************************************
    // Queue maintenance
    //*********************************************
    public boolean isProcessThreadPresent(final String processThreadName) {
        return this.processThreads.containsKey(processThreadName);
    }

    public boolean isProcessActiveInProcessThread(final String processName, final String processThreadName) {
        final ProcessThread pt = this.processThreads.get(processThreadName);
        if (pt == null) {
            return false;
        }
        final IAsynchronousProcess ap = pt.getCurrentProcess();
        // Matches by exact process name against the thread's current process only; pending
        // processes are not checked.
        if (ap != null && ap.getName().equals(processName)) {
            return true;
        }
        return false;
    }

    /**
     * add a Process to a queue
     */
    public boolean addProcess(final String queue, final IAsynchronousProcess process) {
        // Delegates with a thread priority of 1; the queue thread actually gets the process
        // priority.
        return this.addProcess(queue, process, 1);
    }

    /**
     * add a Process to a queue; the queue priority is taken from the process
     */
    public boolean addProcess(final String queue, final IAsynchronousProcess process, final int threadPriority) {
        logger.debug("Asynchronous Tasks [Asynchronous Processor]" + "Adding a process [{}] to Process Queue [{}]",
                new Object[] {process.getName(), queue});

        int priority = process.getProcessPriority();
        // Priorities outside 1 to 10 are reset to 1 and written back, e.g. 0 or 11 becomes 1
        // before the queue is created.
        if ((priority < 1) || (priority > 10)) {
            priority = 1;
            process.setProcessPriority(priority);
        }

        // True only when a new queue thread was made, so addProcess returns false for an existing
        // queue even though the process is still queued.
        boolean ret = this.createProcessQueue(queue, priority);
        if (ret) {
            totalNewProcessors.incrementAndGet();
        }

        ProcessInfo processInfo = process.getProcessInfo();
        if (processInfo != null) {
            // Stamps the insert time in milliseconds; a missing ProcessInfo is logged as fatal but
            // the process is still queued.
            processInfo.setProcessInsertTime(System.currentTimeMillis());
        } else {
            logger.fatal("Asynchronous Tasks [Asynchronous Processor]"
                            + "Task [{}] joining Queue [{} does not have an CommonProcessInfo instance!",
                    new Object[] {process.getName(), queue});
        }

        process.setInProcess(true);
        process.setCurrentQueue(queue);

        final ProcessThread target = this.processThreads.get(queue);
        // The process reaches the thread through the dispatcher as a process-added event, not by
        // direct insertion.
        this.fireProcessAddedEvent(target, process);

        this.totalAddedProcesses.incrementAndGet();
        return ret;
    }

    void fireProcessAddedEvent(final ProcessThread tp, final IAsynchronousProcess process) {
        final ProcessEvent evt = ProcessEvent.createProcessAddedEvent(process, tp);
        asynchService.getProcessEventDispatcher().addProcessEvent(evt);
    }

    void fireQueueCreatedEvent(final ProcessThread target) {
        final ProcessEvent evt = ProcessEvent.createQueueCreatedEvent(target);

        asynchService.getProcessEventDispatcher().addProcessEvent(evt);
    }

    /**
     * pause a process queue, releasing all given resources
     */
    public void pauseProcessQueue(String queue, boolean releaseResources, URN[] resourcesToBeReleased) {
        logger.debug("Asynchronous Tasks [Asynchronous Processor]" + "Pausing process queue [{}]", new Object[] {queue});
        ProcessThread pt = this.processThreads.get(queue);
        if (pt != null) {
            // Pausing sets the status and asks the current process to pause via its ProcessInfo
            // flag; no thread is woken.
            pt.setCurrentStatus(QUEUE_PAUSED);
            IAsynchronousProcess proc = pt.getCurrentProcess();
            if (proc != null) {
                ProcessInfo pi = proc.getProcessInfo();
                if (pi != null) {
                    pi.setShallPause(true);
                }
            }
            pt.setReleaseResourcesOnPause(releaseResources, resourcesToBeReleased);
        }
    }

    /**
     * continue a paused process queue
     */
    public void continueProcessQueue(String queue, int continueAction) {
        logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Continuing process queue [{}]", new Object[] {queue});
        ProcessThread pt = this.processThreads.get(queue);
        if (pt != null) {
            pt.setCurrentStatus(QUEUE_ACTIVE);
            IAsynchronousProcess proc = pt.getCurrentProcess();
            if (proc != null) {
                ProcessInfo pi = proc.getProcessInfo();
                if (pi != null) {
                    pi.setShallPause(false);
                }
            }
            // The thread's own monitor must be held to call notify, which wakes the thread if it
            // is waiting on itself.
            synchronized (pt) {
                pt.notify();
            }
        }
    }

    /**
     * stops all process queues and also any currently
     * running processes.
     */
    private void killAllProcesses() {

        logger.info("Asynchronous Tasks [Asynchronous Processor]Killing all Process Queues and any running processes.",
                new Object[0]);
        // Iterates a copy because each termination removes its entry from the table.
        for (ProcessThread pt : new HashSet<>(this.processThreads.values())) {
            this.forceProcessTermination(pt);
        }
    }

    private void forceProcessTermination(final ProcessThread pt) {
        // The terminate flag is set before notify so the woken thread sees it.
        pt.setToTerminate();

        final String queue = pt.getQueueName();

        synchronized (pt) {
            try {
                pt.notify();
            } catch (final Throwable th) {
                logger.info("Thrown attempting to terminate a ProcessThread: queue={}", th, new Object[] {pt.getQueueName()});
            }
        }
        // Once removed, a later addProcess with the same name creates a fresh thread.
        this.processThreads.remove(queue);
    }

    /**
     * Creates a new process queue with the given thread priority, if it does not exist yet.
     */
    public boolean createProcessQueue(final String queue, final int threadPriority) {
        boolean ret = false;
        ProcessThread processThread;
        // Holding the monitor ensures two concurrent callers cannot create two threads for the
        // same queue name.
        synchronized (this.processThreadsMonitor) {
            processThread = this.processThreads.get(queue);
            if (processThread == null) {
                ret = true;
                processThread =
                        new ProcessThread(this, asynchService.getProcessEventDispatcher(), threadPriority, queue);
                // The thread is initialized before it becomes visible in the table and before the
                // queue-created event is posted.
                processThread.init();
                this.processThreads.put(queue, processThread);
                this.fireQueueCreatedEvent(processThread);
            }
        }
        if (ret) {
            logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Creating Process Queue [{}]",
                    new Object[] {queue});
            logger.debug("Firing Queue Added event, ProcessThread={}", new Object[] {processThread.getQueueName()});
        }
        return ret;
    }

    /**
     * Removes the given process queue.
     *
     * @param queue queue name
     * @return false if the queue does not exist, true otherwise
     */
    public boolean removeProcessQueue(final String queue) {
        logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Removing Process Queue [{}]", new Object[] {queue});
        ProcessThread pt = this.processThreads.get(queue);
        if (pt == null) {
            return false;
        }
        // Removal is the same forced termination used for stale threads.
        this.forceProcessTermination(pt);
        return true;
    }

    /**
     * remove a process from a queue
     *
     * @param queue           queue of process to remove
     * @param processName     process name to remove
     * @param insertTimestamp insert time stamp to remove
     */
    public boolean removeProcessFromQueue(final String queue, final String processName, final long insertTimestamp) {
        logger.info("Asynchronous Tasks [Asynchronous Processor]" + "Removing Process [{}@<{}>] from Process Queue [{}]",
                new Object[] {processName, insertTimestamp, queue});
        ProcessThread pt = this.processThreads.get(queue);
        if (pt == null) {
            return false;
        }
        return pt.removeProcessFromQueue(processName, insertTimestamp);
    }

    /**
     * move a pending process from one queue to another
     *
     * @param fromQueue       queue of process to remove
     * @param toQueue         queue of process to add
     * @param processName     process name to move
     * @param insertTimestamp insert time stamp to move
     */
    public boolean moveProcessToQueue(final String fromQueue, final String toQueue, final String processName,
                                      final long insertTimestamp) {
        // Null, empty or whitespace-only names for either queue or the process return false
        // without touching any queue.
        if (fromQueue == null || "".equals(fromQueue.trim())
                || (toQueue == null) || "".equals(toQueue.trim())
                || (processName == null) || "".equals(processName.trim())) {
            return false;
        }
        boolean ret;
        // addProcess below re-enters this monitor through createProcessQueue, which works because
        // Java monitors are reentrant.
        synchronized (this.processThreadsMonitor) {
            ProcessThread pt = this.processThreads.get(fromQueue);
            // Only a pending process can be moved; a missing source queue or no match leaves p
            // null and returns false.
            IAsynchronousProcess p = (pt == null) ? null : pt.removePendingProcessFromQueue(processName, insertTimestamp);
            if (p == null) {
                ret = false;
            } else {
                // The moved process keeps its priority, gets a new insert time and counts as a
                // newly added process; the return value of addProcess is not used.
                addProcess(toQueue, p, p.getProcessPriority());
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Read twice per thread by checkProcesses to form the two termination thresholds.
     */
    public int getMaxLeaseFaultCount() {
        return this.maxLeaseFaultCount;
    }

    /**
     * Milliseconds, as converted in internConfig.
     */
    public long getLeaseInterval() {
        return leaseTime;
    }

}
