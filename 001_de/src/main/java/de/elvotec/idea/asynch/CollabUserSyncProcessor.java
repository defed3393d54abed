/*
 * A schedulable task on the queue "Collab User Sync Processor". Each run sends one
 * "SynchonizeUsers" request to the XSCMEDIA iolet through its authenticated iolet session and logs
 * the outcome. Any Exception is caught and logged as a warning, so a failed sync never propagates
 * out of run. Its termination priority is fixed at Integer.MIN_VALUE because the setter does
 * nothing.
 */
package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(
	revision="$Revision: 61735 $",
	name="$Name: 16.0.0.687_201612052302 $"
)
class CollabUserSyncProcessor extends AuthenticatedSchedulable {
	private static Logger async_processLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
	
	/**
	 * Starts at 1 and can be changed only through setProcessPriority.
	 */
	private int processPriority = 1;
	
	public void init() {
		
	}

	@Override
	public String getTaskQueue() {
		return "Collab User Sync Processor";
	}

	@Override
	public String writeReport() {
		return "rde.log";
	}

	@Override
	public long getPreferredLeaseInterval() {
		return -1;
	}

	@Override
	public int getProcessPriority() {
		return processPriority;
	}

	@Override
	public void setProcessPriority(int processPriority) {
		this.processPriority = processPriority;
	}

	@Override
	public void runMe(boolean mustRegisterThread) {
		// mustRegisterThread is not used. A failure while building or executing the request ends
		// in the catch below, and a null response is only logged as a warning.
		try {			
			async_processLogger.info("CollabUserSyncProcessor: starting synchonize users with collab server.");
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XSCMEDIA, "SynchonizeUsers", null);
			IoletResponse response = getIoletSession().executeIoletRequest(request);
			if (response == null) {
                async_processLogger.warn("Iolet={} called with method=do {}, resulted in a null response ",IoletCache.IoletAlias.XSCMEDIA, request);
			} else {
				async_processLogger.debug("IoletResponse.getValue()={}", response.getValue());
				async_processLogger.info("CollabUserSyncProcessor: synchonize users with collab server done.");
			}
		} catch (Exception e) {
			async_processLogger.warn("Thrown calling Iolet={}", e, IoletCache.IoletAlias.XSCMEDIA);
		}
		
	}

	@Override
    public void run() {
		runMe(true);
	}

    @Override
    public void setTerminationPriority(int priority) {
    }

    @Override
    public int getTerminationPriority() {
        return Integer.MIN_VALUE;
    }

    /**
     * Against a process with termination priority 5 this returns Integer.compare(5, MIN_VALUE) =
     * 1. Against one at MIN_VALUE it returns 0.
     */
    @Override
    public int compareTo(Object o) {
        if ( o instanceof IAsynchronousProcess ) {
            IAsynchronousProcess process = (IAsynchronousProcess) o;
            // Orders by descending termination priority, also for extreme values such as
            // MIN_VALUE; an object that is not a process always
            // compares as -1.
            return Integer.compare(process.getTerminationPriority(), getTerminationPriority());
        }

        return - 1;
    }
}
