package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Class used to deliver processor infos to SNMP
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AsynchronousProcessorSNMPInfo implements Serializable {

    private static final long serialVersionUID = -3433921089220860410L;

    private int totalAddedProcesses;

    private int currentActiveProcessors;

    private int currentTotalProcessors;

    private int totalNewProcessors;

    /**
     * Contructor taking all relevant informations
     *
     * @param totalAddedProcesses total added asynchronous processes
     * @param currentActiveProcessors current active asynchronous processors
     * @param currentTotalProcessors current asynchronous processor count
     * @param totalNewProcessors total newly created process queues
     */
    public AsynchronousProcessorSNMPInfo(
            int totalAddedProcesses, int currentActiveProcessors, int currentTotalProcessors, int totalNewProcessors) {
        // Values are copied as plain ints, so this object is a fixed snapshot and does not follow
        // later changes in the processor.
        this.totalAddedProcesses = totalAddedProcesses;
        this.currentActiveProcessors = currentActiveProcessors;
        this.currentTotalProcessors = currentTotalProcessors;
        this.totalNewProcessors = totalNewProcessors;
    }

    /**
     * Getting attribute corresponding to AsynchronousProcessor attribute
     *
     * @return total added asynchronous processes
     */
    public int getTotalAddedProcesses() {
        return this.totalAddedProcesses;
    }

    /**
     * Getting attribute corresponding to AsynchronousProcessor attribute
     *
     * @return current active asynchronous processors
     */
    public int getCurrentActiveProcessors() {
        return this.currentActiveProcessors;
    }

    /**
     * Getting attribute corresponding to AsynchronousProcessor attribute
     *
     * @return current asynchronous processor count
     */
    public int getCurrentTotalProcessors() {
        return this.currentTotalProcessors;
    }

    /**
     * Getting attribute corresponding to AsynchronousProcessor attribute
     *
     * @return total newly created process queues
     */
    public int getTotalNewProcessors() {
        return this.totalNewProcessors;
    }

    /**
     * @return current asynchronous processor count - current active asynchronous processors
     */
    public int getCurrentIdleProcessors() {
        // The idle count is derived from two values captured in the same check cycle. It can be
        // negative when a thread with a current process had its process terminated, because that
        // thread was dropped from the total but still counted as active.
        return this.currentTotalProcessors - this.currentActiveProcessors;
    }
}
