package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessThreadState;
import de.elvotec.idea.apiutil.common.process.TerminatableThread;
import de.elvotec.idea.asynch.ProcessEvent;
import de.elvotec.idea.asynch.ProcessEventDispatcher;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class implements processes that is run by the asynchronous processor.
 * Processes can be added by the addProcess method.
 * <p/>
 * Status values: 0 = running, 1 = idle (running or done), 2 = paused.
 */
@RevisionInfo(
        revision = "$Revision: 63233 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessThread extends TerminatableThread {
    /**
     * The actual log class
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

    /**
     * AtomicBoolean instance for whether or not this thread is currently running a process
     */
    private final AtomicBoolean processRunning = new AtomicBoolean();

    /**
     * AtomicInteger instance for this thread's currentStatus
     */
    private final AtomicInteger currentStatus = new AtomicInteger();

    /**
     * AtomicLong instance for this thread's currentProcessStartedAt
     */
    private final AtomicLong currentProcessStartedAt = new AtomicLong();

    /**
     * AtomicInteger instance for this thread's threadPriority
     */
    private final AtomicInteger threadPriority = new AtomicInteger();

    /**
     * The queue of asynchronous tasks associated with the Thread
     */
    private final List<IAsynchronousProcess> processQueue;

    /**
     * The current task being run on the thread.
     */
    private IAsynchronousProcess process;

    /**
     * Holds the name of the queue that the Process Thread is associated with
     */
    private final String queue;

    /**
     * AtomicInteger instance of for this thread's currentLeaseFaultCount
     */
    private final AtomicInteger currentLeaseFaultCount = new AtomicInteger(0);

    /**
     * AtomicLong instance for this thread's processLeaseTime
     */
    private final AtomicLong processLeaseTime = new AtomicLong(0);

    /**
     * AtomicBooleam instance for this thread's processTerminating
     */
    private final AtomicBoolean processTerminating = new AtomicBoolean();

    /**
     * AtomicLong instance used for checking this thread's lastAddedProcess
     */
    private final AtomicLong lastAddedProcess = new AtomicLong();

    /**
     * AtomicBoolean instance used to determine whether or not this thread should run its process
     */
    private final AtomicBoolean shouldRun = new AtomicBoolean();

    /**
     * The process event dispatcher into which to send events
     */
    private final ProcessEventDispatcher processEventDispatcher;
    /**
     * The getAsynchronousProcessor which created this thread
     */
    private final AsynchronousProcessor asynchronousProcessor;

    /**
     * Create a ProcessThread, given the asynchronousProcessor, the processEventDispatcher, the threadPriority, and the queue.
     *
     * @param asynchronousProcessor the asynchronousProcessor to create a ProcessThread from
     * @param processEventDispatcher the processEventDispatcher to create a ProcessThread from
     * @param threadPriority the threadPriority to create a ProcessThread from
     * @param queue the name of the queue to create a ProcssThread from
     */
    ProcessThread(AsynchronousProcessor asynchronousProcessor, ProcessEventDispatcher processEventDispatcher, int threadPriority, String queue) {
        super("ProcessThread[" + queue + "]");
        this.asynchronousProcessor = asynchronousProcessor;
        this.processEventDispatcher = processEventDispatcher;
        // Status 1 (idle) is the starting state, so a freshly created thread reports neither
        // running nor paused until run() picks up a process.
        this.currentStatus.set(1);
        // Long.MIN_VALUE marks "no process started"; the finally block of run() restores it after
        // every process so a start time is only meaningful while status is 0.
        this.currentProcessStartedAt.set(Long.MIN_VALUE);
        this.threadPriority.set(threadPriority);
        this.processQueue = new ArrayList<IAsynchronousProcess>();
        this.processTerminating.set(false);
        this.queue = queue;
        // Seeding the activity timestamp with the creation time keeps isStale() from reporting a
        // brand-new empty thread as stale for its first half hour.
        this.lastAddedProcess.set(System.currentTimeMillis());
        logger.info("Asynchronous Tasks [Asynchronous Processor.ProcessThread]Creating ProcessThread[{}]", new Object[]{queue});
    }

    /**
     * Starting the thread here rather than in the constructor keeps the thread from running before
     * construction has finished.
     */
    void init() {
        this.start();
    }

    void fireProcessStartedEvent(IAsynchronousProcess process) {
        ProcessEvent evt = ProcessEvent.createProcessStartedEvent(process, this);
        processEventDispatcher.addProcessEvent(evt);

        // The started event is always queued, but the before-job event is fired only when there is
        // a process to pass along.
        if (process != null) {
            FireEventUtils.fireEvent("de.elvotec.idea.bb.event.BeforeScheduledJobEvent", process);
        }
    }

    void fireProcessCompletedEvent(IAsynchronousProcess process) {
        ProcessEvent evt = ProcessEvent.createProcessCompletedEvent(process, this);
        processEventDispatcher.addProcessEvent(evt);

        // Unlike the started event, the after-job event is fired without a null check, so callers
        // pass the process that just finished.
        FireEventUtils.fireEvent("de.elvotec.idea.bb.event.AfterScheduledJobEvent", process);
    }

    void fireQueueDestroyedEvent() {
        ProcessEvent evt = ProcessEvent.createQueueDestroyedEvent(this);
        processEventDispatcher.addProcessEvent(evt);
    }

    void fireQueuePausedEvent() {
        ProcessEvent evt = ProcessEvent.createQueuePausedEvent(this);
        processEventDispatcher.addProcessEvent(evt);
    }

    void fireQueueRestartedEvent() {
        ProcessEvent evt = ProcessEvent.createQueueRestartedEvent(this);
        processEventDispatcher.addProcessEvent(evt);
    }

    void fireForceProcessEvent() {
        ProcessEvent evt = ProcessEvent.createForceProcessEvent(this);
        processEventDispatcher.addProcessEvent(evt);
    }

    /**
     * Get the current results of whether this thread is active.
     *
     * @return <code>int</code> containing information on wheth this thread is active
     */
    public int getCurrentStatus() {
        // A paused, pausing or failed-to-continue state reported by the process itself overrides
        // the stored status, so reading the status can switch it to 2 as a side effect; it is
        // never switched back here.
        if (process != null && process.getProcessInfo() != null) {
            String infoStatus = process.getProcessInfo().getStatus();
            if ("AsynchPaused".equals(infoStatus)
                    || "AsynchPausing".equals(infoStatus)
                    || "AsynchContinueFailed".equals(infoStatus)) {
                currentStatus.set(2);
            }
        }

        return currentStatus.get();
    }

    /**
     * Set the current status of the process thread, to signal whether it is active.
     *
     * @param currentStatus <code>int</code> containing information on whether this thread is active
     */
    public void setCurrentStatus(int currentStatus) {
        // Setting 2 pauses the current process; any other value asks it to continue, so setting 0
        // or 1 on a running process always triggers continueProcess().
        this.currentStatus.set(currentStatus);

        if (this.currentStatus.get() == 2) {
            if (process != null) process.pauseProcess();
        } else {
            if (process != null) process.continueProcess();
        }
    }

    /**
     * Get the time at which this process started, in number of milliseconds since 1970
     *
     * @return a <code>long</code> containing the time at which this process was started, in milliseconds since 1970
     */
    public long getCurrentProcessStartedAt() {
        return currentProcessStartedAt.get();
    }

    /**
     * Answer whether this ProcessThread should run
     *
     * @return a <code>boolean</code> containing the result of whether this ProcessThread should run
     */
    public boolean getShouldRun() {
        // Both an explicit run request and a non-empty queue are required; a request on an empty
        // queue leaves the thread waiting.
        return hasNextProcess() && shouldRun.get();
    }

    /**
     * Set as whether this ProcessThread should run or not
     *
     * @param shouldRun <code>boolean</code> describing as whether this ProcessThread should run or not
     */
    public void setShouldRun(boolean shouldRun) {
        this.shouldRun.set(shouldRun);
    }

    /**
     * Retrieve the name of the queue that the ProcessThread is trying to run
     *
     * @return the name of the queue that the ProcessThread is trying to run
     */
    public String getQueueName() {
        return queue;
    }

    /**
     * Retrieve what priority level the ProcessThread is trying to run at
     *
     * @return the integer priority level that the ProcessThread is trying to run at
     */
    int getThreadPriority() {
        return threadPriority.get();
    }

    /**
     * Answer whether there are processes waiting in the queue.
     *
     * @return <code>true</code> if there are HasProcess objects in the queue
     */
    boolean hasNextProcess() {
        // Read without locking the queue, so the answer may already be out of date when the caller
        // acts on it.
        return !processQueue.isEmpty();
    }

    /**
     * Return the next HasProcess object from the queue
     *
     * @return The next HasProcess object from the queue, or null if the queue is empty
     */
    public IAsynchronousProcess nextProcess() {
        IAsynchronousProcess ret;
        synchronized (processQueue) {
            if (processQueue.isEmpty()) {
                ret = null;
            } else {
                // The queue is first-in first-out: the oldest added process is taken.
                IAsynchronousProcess asynchronousProcess = processQueue.remove(0);
                // Taking a process counts as activity for isStale(), just as adding one does.
                lastAddedProcess.set(System.currentTimeMillis());
                ret = asynchronousProcess;
            }
        }

        logger.trace("Asynchronous Tasks [Asynchronous Processor.ProcessThread]NextProcess = {}", new Object[]{ret});
        return ret;
    }

    /**
     * Run one of the processes in the process queue
     */
    public void runNextProcess() {
        // The run loop waits on this monitor, so setting the flag and notifying under the same
        // lock keeps the wake-up from being lost between its check and its wait.
        synchronized (this) {
            shouldRun.set(true);
            notify();
        }

    }

    /**
     * Calculate the number of tasks that are currently queued to the queue
     *
     * @return a <code>int</code> count of tasks currently queued
     */
    public int getQueuedTaskCount() {
        // The queue is final and set in the constructor, so this branch does not fire once
        // construction has completed.
        if (processQueue == null) {
            return 0;
        }

        return processQueue.size();
    }

    /**
     * Remove the Process with processName from the queue
     *
     * @param processName a <code>String</code> name for the task
     * @param insertTimestamp a <code>long</code> containing the timestamp for que task's queueing, measured in milliseconds since January 1, 1970
     *
     * @return a <code>boolean</code> signalling the result of whether a process was removed
     */
    boolean removeProcessFromQueue(String processName, long insertTimestamp) {
        logger.trace("Asynchronous Tasks [Asynchronous Processor.ProcessThread]RemoveProcessFromQueue with name = [{}] and insert timestamp = {}",
                new Object[]{processName, Long.valueOf(insertTimestamp)});

        // Is this the current process? If so, mark it for termination
        synchronized (this) {
            if (process != null) {
                ProcessInfo processInfo = process.getProcessInfo();
                if (processInfo != null
                        && processInfo.getProcessName().equals(processName)
                        && processInfo.getProcessInsertTime() == insertTimestamp) {
                    process.setStopReason("AsynchStopped");
                    process.setToTerminate();
                    return true;
                }
            }
        }

        synchronized (processQueue) {
            if (processQueue.isEmpty()) return false;
            for (Iterator<IAsynchronousProcess> it = processQueue.iterator(); it.hasNext(); ) {
                IAsynchronousProcess p = it.next();
                // A process is identified by name plus insert time, so two queued runs of the same
                // task are told apart by when they were queued.
                if (p != null && p.getProcessInfo() != null && p.getProcessInfo().getProcessName().equals(processName) && p.getProcessInfo().getProcessInsertTime() == insertTimestamp) {
                    // This process is being removed from the pending list
                    // It has effectively expired or completed
                    p.setInProcess(false);
                    // Marked complete here because it will never reach run(), whose finally block
                    // would otherwise set these fields.
                    p.setProcessComplete(true);  // Done
                    p.setProcessCompletedAt(System.currentTimeMillis());
                    p.setStopReason("AsynchStopped");

                    it.remove();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Remove the pending Process with processName from the queue
     *
     * @param processName a <code>String</code> name for the task
     * @param insertTimestamp a <code>long</code> containing the timestamp for que task's queueing, measured in milliseconds since January 1, 1970
     *
     * @return a <code>IAsynchronousProcess</code> which was removed from the queue
     */
    IAsynchronousProcess removePendingProcessFromQueue(String processName, long insertTimestamp) {
        logger.trace("Asynchronous Tasks [Asynchronous Processor.ProcessThread]RemovePendingProcessFromQueue with name = [{}] and insert timestamp = {}",
                new Object[]{processName, Long.valueOf(insertTimestamp)});

        // We only check the pending processes, not the current one

        synchronized (processQueue) {

            if (processQueue.isEmpty()) return null;

            for (Iterator<IAsynchronousProcess> it = processQueue.iterator(); it.hasNext(); ) {
                IAsynchronousProcess p = it.next();
                if (p != null && p.getProcessInfo() != null && p.getProcessInfo().getProcessName().equals(processName) && p.getProcessInfo().getProcessInsertTime() == insertTimestamp) {
                    // This process is being removed from the pending list
                    p.setInProcess(false);

                    it.remove();
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Add a HasProcess to this queue in order to start it processing.
     *
     * @param process The HasProcess to be queued
     */
    public void addProcess(IAsynchronousProcess process) {
        logger.trace("Asynchronous Tasks [Asynchronous Processor.ProcessThread]AddProcess [{}]", new Object[]{process});
        // Added under the queue lock, as nextProcess and the remove methods also lock it.
        synchronized (processQueue) {
            processQueue.add(process);
        }
        lastAddedProcess.set(System.currentTimeMillis());

        // Calls getName() on the argument, so a null process is stored in the queue but fails at
        // this line.
        logger.debug("Firing Process Added Event, ProcessThread={}Proces={}", new Object[]{getQueueName(), process.getName()});
    }

    /**
     * Detect when the thread has no current process, is not paused, has an empty queue
     * and has seen no activity for half an hour.
     *
     * @return a <code>boolean</code> describing whether or not the current thread is stale
     */
    public boolean isStale() {
        // If logically it SHOULD be processing a task, it stands to reason
        // it's not dead
        if (process != null) return false;

        // if it's paused, it's not stale
        if (currentStatus.get() == 2) return false;

        if (!processQueue.isEmpty()) {
            return false;
        }

        // half an hour without activity
        if (System.currentTimeMillis() - lastAddedProcess.get() > 1800000L) return true;

        return false;
    }

    /**
     * Run method for executing the requested actions.
     */
    @Override
    public void run() {
        // register with container
        registerWithCps();
        // set proper thread priority
        ThreadCenter.getInstance().setPriority(this, threadPriority.get());
        try {
            logger.trace("Asynchronous Tasks [Asynchronous Processor.ProcessThread]{}Starting.", new Object[]{this});
            // get thread info
            ThreadInfo threadInfo = ThreadCenter.getInstance().getThreadInfo(this, true);
            while (!isToTerminate()) {
                // whether or not we run, we need to set this to not running
                processRunning.set(false);
                // paused
                if (currentStatus.get() == 2) {
                    // A paused thread polls every second instead of waiting indefinitely, so it
                    // notices a status change or termination even without a notify.
                    while (!isToTerminate() && currentStatus.get() == 2) {
                        try {
                            synchronized (this) {
                                wait(1000);
                            }
                        } catch (InterruptedException ie) {
                            ie.printStackTrace(Console.ignore);
                        }
                    }
                } else {
                    // running or done
                    synchronized (this) {
                        try {
                            // Entering the idle branch resets per-process state before waiting;
                            // process is cleared here in case an earlier pass left it set.
                            currentStatus.set(1);
                            process = null;
                            processTerminating.set(false);

                            // The wait has no timeout, so only runNextProcess() (or another notify
                            // on this thread) wakes an idle thread; a process added without that
                            // call stays queued.
                            if (!getShouldRun()) wait();
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace(Console.ignore);
                        }
                    }
                }
                // measure thread time
                threadInfo.startRun();
                try {
                    // Rechecked after waking because the wait can end spuriously or from an
                    // interrupt, and the queue may have been emptied meanwhile.
                    if (getShouldRun()) {
                        process = nextProcess();
                        if (process != null) {
                            // Now change to the requested priority
                            int processPriority = process.getProcessPriority();

                            int currentPriority = getPriority();
                            // Priority follows each process and is reset to 1 in the finally
                            // block, so the next process starts from the default.
                            if (processPriority != currentPriority) {
                                ThreadCenter.getInstance().setPriority(this, processPriority);
                                logger.info("Asynchrononous Processor, changing ProcessThread priority from {} to {}"
                                        , new Object[]{Integer.valueOf(currentPriority), Integer.valueOf(processPriority)});
                            }

                            try {
                                // the thread may have been stopped before it makes
                                // itself known (i.e. reports that it's running.)
                                // we only support this before currentStatus is set
                                // to 0.
                                if (isToTerminate())
                                    continue;
                                currentStatus.set(0);
                                currentProcessStartedAt.set(System.currentTimeMillis());
                                if (process != null) {
                                    ProcessInfo processInfo = process.getProcessInfo();
                                    if (processInfo != null) {
                                        processInfo.setProcessStartTime(currentProcessStartedAt.get());
                                        processInfo.setStatus("AsynchRunning");
                                    }
                                    process.setProcessComplete(false);

                                    Object response = process.processExtraParameters();
                                    if (response != null) {
                                        if (logger.isInfoEnabled()) {
                                            logger.info("Asynchronous Tasks [Asynchronous Processor.ProcessThread], Current Process [{}]{}"
                                                    , new Object[]{process, response.toString()});
                                        }
                                    }

                                    // Set just before runMe() so the flag is true only while the
                                    // process body is actually executing.
                                    processRunning.set(true);
                                    fireProcessStartedEvent(process);
                                    process.runMe();
                                }
                            } catch(Throwable t) {
                                logger.fatal("Asynchronous Tasks [Asynchronous Processor.ProcessThread], Current Process [{}]", t, new Object[]{process});
                                if (process != null) {
                                    ProcessInfo processInfo = process.getProcessInfo();
                                    if (processInfo != null) {
                                        processInfo.setStatus("AsynchDone");
                                        processInfo.setStatusDisplay("Asynchronous Process [" + process.getName() + "] has signalled an unhandled error, type " + t.getClass().getName() + " with message: " + t.toString());
                                        processInfo.setProgressHeader(processInfo.getStatusDisplay());
                                    }

                                    // A non-null stop reason here keeps the finally block from
                                    // overwriting the status with a normal completion.
                                    process.setStopReason("AsynchStopped");
                                }
                            } finally {
                                // Lock cleanup gets its own catch so a failure while releasing
                                // resources still lets the remaining state reset below run.
                                try {
                                    if (process != null && process.getProcessInfo() != null && process.getProcessInfo().holdsLocks()) {
                                        StringBuilder releaseReport = new StringBuilder();
                                        process.releaseResources(releaseReport);
                                        process.getProcessInfo().addToReport("Task Cleanup\n");
                                        process.getProcessInfo().addToReport(releaseReport.toString());
                                    }
                                } catch(Throwable logThis) {
                                    // Logs through process.getName(), which assumes the process is
                                    // still set at this point.
                                    logger.trace("AsynchronousProcessor: Process Cleanup [{}]", logThis, new Object[]{process.getName()});
                                }

                                if (process != null) {
                                    // Only a process that ended without an error or stop request
                                    // is recorded as done normally.
                                    if (process.getStopReason() == null) {
                                        process.setStopReason("AsynchDone");

                                        ProcessInfo pi = process.getProcessInfo();
                                        if (pi != null) {
                                            pi.setStatus("AsynchDone");
                                        }
                                    }

                                    process.setInProcess(false);
                                    // This process has done all it can
                                    // Consequently it can be trashed
                                    process.setProcessComplete(true);
                                    process.setProcessCompletedAt(System.currentTimeMillis());
                                }

                                // Lease tracking restarts from zero for the next process.
                                currentLeaseFaultCount.set(0);
                                processLeaseTime.set(0);
                                processTerminating.set(false);

                                currentStatus.set(1);
                                currentProcessStartedAt.set(Long.MIN_VALUE);

                                // Ensure that any connections used during the run are returned
                                de.elvotec.dbaccess.utils.TransactionHandlerUtils.resetThreadConnections(Thread.currentThread());

                                processRunning.set(false);
                                // Each run request handles one process; the thread goes back to
                                // waiting until runNextProcess() is called again.
                                setShouldRun(false);

                                // clear process so the garbage collector can pick it up
                                IAsynchronousProcess tmp = process;
                                process = null;
                                threadPriority.set(1);

                                fireProcessCompletedEvent(tmp);
                                ThreadCenter.getInstance().setPriority(this, 1);

                            }
                        }
                    }
                } catch (Throwable t) {
                    logger.fatal("Asynchronous Tasks [Asynchronous Processor.ProcessThread]", t, new Object[0]);
                }
                // pause thread time measurement
                threadInfo.stopRun();
            }

            // Ensure that any connections used during the run are returned
            de.elvotec.dbaccess.utils.TransactionHandlerUtils.resetThreadConnections(Thread.currentThread());

            logger.info("Asynchronous Tasks [Asynchronous Processor.ProcessThread] - {}Stopping.", new Object[]{this});
        } finally {
            processRunning.set(false);
            fireQueueDestroyedEvent();
            unregisterWithCps();
        }
    }

    @Override
    public void setToTerminate () {
        // The running process is flagged first so it can stop itself; the thread's own flag is set
        // afterwards and ends the loop on its next check.
        if (process != null) {
            try {
                process.setToTerminate();
                process.setStopReason("AsynchStopped");
            } catch (Throwable th) {
                logger.fatal("Asynchronous Tasks [Asynchronous Processor.ProcessThread]. Error attempting to terminate a Task in Process Queue [{}]"
                        , th, new Object[]{getQueueName()});
            }
        }

        super.setToTerminate();
    }

    public boolean isRunningAProcess () {
        return processRunning.get();
    }

    public IAsynchronousProcess getCurrentProcess () {
        return process;
    }

    /**
     * Return the number of lease misses
     */
    public int getCurrentLeaseFaultCount () {

        return currentLeaseFaultCount.get();
    }

    public int checkLeaseFaultCount () {

        // Paused stuff does not lease
        if (currentStatus.get() == 2) {
            // make sure that this isn't still set
            currentLeaseFaultCount.set(0);
            return currentLeaseFaultCount.get();
        }

        if (process == null) {
            // No current process: the thread is idle
            // No need to report this
            currentLeaseFaultCount.set(0);
            return currentLeaseFaultCount.get();
        }

        // Some processes do not care about leases
        long preferredLeaseInterval = process.getPreferredLeaseInterval();
        long processLease = 0;

        // An interval of -1 means the process does not lease; processLease stays 0 and the fault
        // count stays 0.
        if (preferredLeaseInterval == -1) {
            // make sure that this isn't still set
            currentLeaseFaultCount.set(0);
        } else {
            try {
                processLease = process.getCurrentLease();
            } catch (Throwable th) {
                logger.fatal("Asynchronous Tasks [Asynchronous Processor.ProcessThread], Task Queue [{}] was unable to determine the current lease state of the current Task because of:",
                        th, new Object[]{getQueueName()});
                // A failure to read the lease counts as one missed lease.
                currentLeaseFaultCount.incrementAndGet();
                return currentLeaseFaultCount.get();
            }
        }

        // The first reading only records the lease time and adds no fault.
        if (getProcessLeaseTime() == 0) {
            processLeaseTime.set(processLease);
            return currentLeaseFaultCount.get();
        }

        // is this lease fresh?
        if (processLease > getProcessLeaseTime()) {
            /*
  The process has updated it's lease, and it's still around
  */
            processLeaseTime.set(processLease);
        }

        long leaseInterval = System.currentTimeMillis() - processLeaseTime.get();
        // The allowed gap grows with each fault: with a 60000 ms interval the first fault needs
        // over 60000 ms, the second over 120000 ms, so each call adds at most one fault per
        // elapsed interval.
        if (leaseInterval > getLeaseInterval() * (currentLeaseFaultCount.get() + 1)) {
            /*
  The lease has exceeded the mandated interval, plus a single missed lease
  */
            currentLeaseFaultCount.incrementAndGet();
        }

        return currentLeaseFaultCount.get();
    }

    long getLeaseInterval () {
        long processLease = 0;

        if (process != null) {
            processLease = process.getPreferredLeaseInterval();
        }

        long defaultLease = asynchronousProcessor.getLeaseInterval();

        // Favour the Process lease
        return (processLease > defaultLease) ? processLease : defaultLease;
    }

    boolean isCurrentProcessToTerminate () {
        return (process != null && process.isToTerminate());
    }

    void terminateInternalProcess () {
        if (process == null) return;

        // After this point... the process is irrevocably marked for
        // termination
        process.setToTerminate();

        // Wake up anything waiting on the process
        synchronized (process) {
            process.notify();
        }

        processTerminating.set(true);
    }

    boolean isInternalProcessTerminating () {
        return processTerminating.get();
    }

    public String toDebugString () {
        StringBuilder buff = new StringBuilder(super.toString()).append("- [");
        buff.append("ProcessThread[").append(queue).append("]");
        buff.append(", currentLeaseFaultCount = ").append(currentLeaseFaultCount);
        buff.append(", process [").append(process).append("] terminating = ").append(processTerminating);
        buff.append(", Pending Processes = ").append(processQueue.size());
        buff.append(", Process Lease Interval = ").append(getLeaseInterval());
        buff.append(", Is Alive = ").append(this.isAlive());
        buff.append(", Should Run = ").append(this.getShouldRun())
                .append("]");

        return buff.toString();
    }

    @Override
    public String toString () {
        if (logger.isTraceEnabled())
            return toDebugString();

        return super.toString() + " - [" + queue + "]";
    }

    /**
     * Extract information from the currently running ProcessThread and return it as a <code>ProcessThreadState</code> object
     */
    public ProcessThreadState getProcessThreadState () {
        ProcessThreadState pts = new ProcessThreadState();
        // read the current process state in one synchronized chunk
        synchronized (this) {
            if (process != null) {
                pts.setCurrentProcessName(process.getName());
            }

            pts.setCurrentStatus(getCurrentStatus());
            pts.setCurrentProcessStartedAt(getCurrentProcessStartedAt());
            pts.setCurrentLeaseFaultCount(getCurrentLeaseFaultCount());
            pts.setLastAddedProcess(getLastAddedProcess());
            pts.setProcess((process != null) ? process.getProcessInfo() : null);
            pts.setProcessLeaseTime(getProcessLeaseTime());
            pts.setProcessTerminating(isProcessTerminating());
        }

        List<ProcessInfo> processQueueInfo = new ArrayList<ProcessInfo>();
        // Iterating over a copy keeps the snapshot from walking the live queue while it changes.
        for (IAsynchronousProcess asynchronousProcess : new ArrayList<IAsynchronousProcess>(processQueue)) {
            ProcessInfo info = asynchronousProcess.getProcessInfo();
            if (info != null) {
                processQueueInfo.add(info);
            }
        }

        pts.setProcessQueue(processQueueInfo);
        pts.setQueue(queue);

        pts.setThreadPriority(threadPriority.get());

        return pts;
    }

    public long getLastAddedProcess () {
        return lastAddedProcess.get();
    }

    long getProcessLeaseTime () {
        return processLeaseTime.get();
    }

    public boolean isProcessTerminating () {
        return processTerminating.get();
    }

    public boolean isReleaseResourcesOnPause() {
        if (process != null) {
            return process.isReleaseResourcesOnPause();
        }
        return false;
    }

    public void setReleaseResourcesOnPause(boolean releaseResources, URN[] resourcesToBeReleased) {
        if (process != null) {
            process.setReleaseResourcesOnPause(releaseResources, resourcesToBeReleased);
        }
    }

    public void setContinueAction(int continueAction) {
        if (process != null) {
            process.setContinueAction(continueAction);
        }
    }

    public String getRunningProcessID() {
        // An empty string, not null, means no process is running.
        if (process == null) return "";
        return process.getName();
    }
}
