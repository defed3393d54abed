package de.elvotec.idea.importcis;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.bb.iolet.support.IoletSession;

/**
 * Superclass for all content import processings, providing common functionalities.
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public abstract class ContentImportProcess extends AuthenticatedSchedulable {

    /** The current per thread lease. */
    protected long currentLease;

    /** The current termination order (lowest value = lowest order = terminated first). */
    protected int terminationPriority;

    /** The ImportTask */
    protected ImportTask importTask;
    /**
     * Priority used by compareTo when comparing with another ContentImportProcess; the factory
     * sets it to 1.
     */
    private int processPriority;

    /**
     * Get the termination priority (lowest value = lowest order = terminated first)
     *
     * @return The termination priority as arbitrary <code>int</code> value
     */
    public int getTerminationPriority() {
        return terminationPriority;
    }

    /**
     * Set the termination priority (lowest value = lowest order = terminated first)
     *
     * @param terminationPriority Priority value as arbitrary <code>int</code> value
     */
    public void setTerminationPriority(int terminationPriority) {
        this.terminationPriority = terminationPriority;
    }

    /**
     * Returns if this is an instance of ContentImportProcess (and if so compares the import task IDs of both objects)
     *
     * @param obj Object to compare to
     * @return <code>true</code> if object belongs to the same import task, otherwise <code>false</code>
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof ContentImportProcess)) {
            return false;
        }

        ContentImportProcess webletProcess = (ContentImportProcess) obj;
        // Two processes are equal when their tasks have equal IDs. A null importTask on either
        // side throws NullPointerException here, while hashCode tolerates it.
        return this.importTask.getTaskID().equals(webletProcess.getImportTask().getTaskID());
    }

    public int hashCode() {
        int hash = 7;
        // Hashes only the task ID, matching equals; a process without a task hashes to 7 * 67 =
        // 469.
        hash = 67 * hash + (this.importTask != null ? this.importTask.getTaskID().hashCode() : 0);
        return hash;
    }

    public ImportTask getImportTask() {
        return importTask;
    }

    public void setImportTask(ImportTask importTask) {
        this.importTask = importTask;
    }

    // ------------------------------------------------------------------------
    // - Session helpers
    // ------------------------------------------------------------------------
    public abstract void init();

    public IoletSession getSession() {
        return super.getIoletSession();
    }

    public void setSession(IoletSession session) {
        super.setIoletSession(session);
    }

    public boolean authenticateUser() {
        return super.authenticate();
    }

    // ------------------------------------------------------------------------
    // - implements IAuthenticatedSchedulable
    // ------------------------------------------------------------------------
    /**
     * Get the current lease start time.
     *
     * @return the start time of the current lease in milliseconds
     */
    public long getCurrentLease() {
        // Without process info there is no lease, so -1 is returned.
        if (getProcessInfo() == null) {
            return -1; // no lease if no process
        }

        // The lease start is read from the process info's last action time. The currentLease field
        // set by setCurrentLease is not read here.
        return getProcessInfo().getLastActionTime();
    }

    /**
     * Rollover any current lease and allocate a new lease with the starting time specified.
     *
     * @param thisLeaseStart the new lease start time
     */
    public void setCurrentLease(long thisLeaseStart) {
        this.currentLease = thisLeaseStart;
    }

    /**
     * Get the lease interval preferred by this process.
     *
     * @return Preferred process lease time in mS
     */
    public long getPreferredLeaseInterval() {
        // -1 signals that this process has no preferred lease interval.
        return -1;
    }

    /**
     * Get the priority of the process. <P>Numerically lower priorities are higher priorities.</P>
     *
     * @return The priority of the resource as an <code>int</code> value between 0 <= priority <= infinity
     */
    public int getProcessPriority() {
        return processPriority;
    }

    /**
     * Set the priority of the process. <P>Numerically lower priorities are higher priorities.</P>
     *
     * @param priority The priority of the resource as an <code>int</code> value between 0 <= priority <= infinity
     */
    public void setProcessPriority(int priority) {
        this.processPriority = priority;
    }

    /**
     * Compare two Schedulable Objects.
     *
     * @param obj An object either of type {@link ContentImportProcess} or {@link IAsynchronousProcess}
     * @return a negative, zero or positive priority difference; -1 for any other object
     */
    public int compareTo(Object obj) {
        int compValue = -1;
        if (obj instanceof ContentImportProcess) {
            ContentImportProcess schedulable = (ContentImportProcess) obj;
            // Orders by process priority, lower values first, e.g. 1 - 3 = -2 puts this before the
            // other. Large values of opposite sign can overflow the subtraction.
            compValue = this.processPriority - schedulable.getProcessPriority();
        } else if (obj instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) obj;
            // The operands are reversed relative to the branch above, so a lower termination
            // priority on this process yields a positive result.
            compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority()); // minus because lowest number means lower priority (=killed later) here
        }
        return compValue;
    }

    // ------------------------------------------------------------------------
    // - implements ISchedulable
    // ------------------------------------------------------------------------
    public void setName(String s) {
        // the name is derived from the import task and cannot be set
    }

    public String getName() {
        // Name is "taskID - projectId"; importTask must be set before this is called.
        return importTask.getTaskID() + " - " + importTask.getDbIdent().getProjectId();
    }

    // ------------------------------------------------------------------------
    // - implements Schedulable
    // ------------------------------------------------------------------------

    protected void runPreConditions() {
        // nothing to do here, subclass can override
    }

    protected void runPostConditions() {
        // nothing to do here, subclass can override
    }

    public String getTaskQueue() {
        // The queue is per project, so all import tasks of one project share a queue name.
        return "IMPORT TASK - " + this.getImportTask().getDbIdent().getProjectId();
    }

    public String writeReport() {
        return "";
    }
}
