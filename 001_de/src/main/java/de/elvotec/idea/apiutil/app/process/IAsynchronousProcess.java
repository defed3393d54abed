package de.elvotec.idea.apiutil.app.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.Terminatable;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.urn.api.URN;

import java.util.Map;

/**
 * A process that can be executed in an asynchronous thread.
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public interface IAsynchronousProcess extends Runnable, Terminatable, EventObject {

    // the maximum amount of time an asynch process waits while paused between two checks
    static final long PAUSE_POLL_INTERVAL = 1000;

    /**
     * Lease value meaning the process does not track time, so it should not be judged as stalled
     * by its lease.
     */
    static final long NO_LEASE_REQUIRED = -1;

    public void setProcessInfo(ProcessInfo pinfo);

    public ProcessInfo getProcessInfo();

    public String getName();

    public void setName(String name);

    // returns the time stamp at which the asynch process has last updated its status,
    // NO_LEASE_REQUIRED if the process does not keep track of the time
    public long getCurrentLease();

    // returns the preferred interval at which the process updates the current lease
    public long getPreferredLeaseInterval();

    // returns the priority of this process
    public int getProcessPriority();

    public void setProcessPriority(int prio);

    public IoletSession getIoletSession();

    public void setIoletSession(IoletSession session);

    public void pauseProcess();

    // resumes a paused process
    public void continueProcess();

    public boolean isPaused();

    public boolean isInProcess();

    public void setInProcess(boolean status);

    public boolean isProcessComplete();

    public void setProcessComplete(boolean status);

    public long getProcessCompletedAt();

    public void setProcessCompletedAt(long processCompletedAt);

    public void setProcessInfoKey(String key);

    public String getProcessInfoKey();

    public boolean releaseResources(StringBuilder report);

    public boolean regainResources(StringBuilder report);

    public String writeReport();

    public void setCurrentQueue(String queue);

    public String getCurrentQueue();

    public void setStopReason(String reason);

    public String getStopReason();

    public void runMe(boolean privatethread);

    public void runMe();

    /**
     * Chooses whether to unlock resources while paused, and which ones. A null or empty array
     * means nothing is released.
     */
    public void setReleaseResourcesOnPause(boolean releaseOrNot, URN[] resourcesToBeReleased);

    public boolean isReleaseResourcesOnPause();

    // processes the values set by setExtraParameters
    public Object processExtraParameters();

    public Map<String, String> getExtraParameters();

    public void setExtraParameters(Map<String, String> params);

    /**
     * Selects how a paused process reacts when it is continued.
     */
    public void setContinueAction(int action);
}
