/*
 * Serializable bean describing one processing thread: its queue name, priority, lease time, lease
 * fault count, pending process list, current process, and status and timing values. Getters and
 * setters move the values in and out, and toString builds a one-line summary.
 */
package de.elvotec.idea.apiutil.common.process;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProcessThreadState implements Serializable {

    private static final long serialVersionUID = -869133492650999347L;
    private String currentProcessName = "";
    private int currentStatus;
    private long currentProcessStartedAt;
    private int threadPriority;
    /**
     * The list is held and returned by reference, not copied, so changes made by the caller show
     * here.
     */
    private List<ProcessInfo> processQueue;
    private ProcessInfo process;
    private String queue;
    private int currentLeaseFaultCount = 0;
    private long processLeaseTime = 0;
    private boolean processTerminating;
    private long lastAddedProcess;

    public void setLastAddedProcess(long lastAddedProcess) {
        this.lastAddedProcess = lastAddedProcess;
    }

    public long getLastAddedProcess() {
        return lastAddedProcess;
    }

    public int getCurrentLeaseFaultCount() {
        return currentLeaseFaultCount;
    }

    public void setCurrentLeaseFaultCount(int currentLeaseFaultCount) {
        this.currentLeaseFaultCount = currentLeaseFaultCount;
    }

    public String getQueue() {
        return this.queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public boolean isProcessTerminating() {
        return processTerminating;
    }

    public void setProcessTerminating(boolean processTerminating) {
        this.processTerminating = processTerminating;
    }

    public ProcessInfo getProcess() {
        return process;
    }

    public void setProcess(ProcessInfo process) {
        this.process = process;
    }

    public long getProcessLeaseTime() {
        return processLeaseTime;
    }

    public void setProcessLeaseTime(long processLeaseTime) {
        this.processLeaseTime = processLeaseTime;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public List<ProcessInfo> getProcessQueue() {
        return processQueue;
    }

    public void setProcessQueue(List<ProcessInfo> processQueue) {
        this.processQueue = processQueue;
    }

    /**
     * Matches Java's three named priorities, 1, 10 and 5. Any other value, such as 3 or the
     * default 0, gives "NO_PRIORITY".
     */
    public String getThreadPriorityAsString() {
        switch (threadPriority) {
        case Thread.MIN_PRIORITY:
            return "MIN_PRIORITY";
        case Thread.MAX_PRIORITY:
            return "MAX_PRIORITY";
        case Thread.NORM_PRIORITY:
            return "NORM_PRIORITY";
        default:
            break;
        }
        return "NO_PRIORITY";
    }

    @Override
    public String toString() {
        // For queue "q1" with priority 5, lease time 0, no queue list and no process, this gives
        // "Process q1, threadPriority = NORM_PRIORITY, Process Lease Time = 0, Number of pending
        // processes = 0, Current Process = ". A null queue prints as "null".
        StringBuilder buff = new StringBuilder("Process ").append(queue);
        buff.append(", threadPriority = ").append(getThreadPriorityAsString());
        buff.append(", Process Lease Time = ").append(processLeaseTime);
        buff.append(", Number of pending processes = ").append(processQueue != null ? processQueue.size() : 0);
        buff.append(", Current Process = ").append(process != null ? process.getProcessName() : "");

        return buff.toString();
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public long getCurrentProcessStartedAt() {
        return currentProcessStartedAt;
    }

    public void setCurrentProcessStartedAt(long currentProcessStartedAt) {
        this.currentProcessStartedAt = currentProcessStartedAt;
    }

    public String getCurrentProcessName() {
        return currentProcessName;
    }

    public void setCurrentProcessName(String currentProcessName) {
        this.currentProcessName = currentProcessName;
    }
}
