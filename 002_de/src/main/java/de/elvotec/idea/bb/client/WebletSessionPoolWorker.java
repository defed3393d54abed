/*
 * Background worker bound to one session pool that runs its session check on every cycle. It
 * reports the check's result as the cycle's processed flag, names its thread and logs to the
 * session logger.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletSessionPoolWorker extends DefaultWorker {

    private Logger log = LoggerFactory.getLogger(LoggerConstants.SESSION);

    private WebletSessionPool webletSessionPool;

    /**
     * @param webletSessionPool weblet session pool
     */
    public WebletSessionPoolWorker(WebletSessionPool webletSessionPool) {
        this.webletSessionPool = webletSessionPool;
    }

    @Override
    public String getThreadName() {
        return "SessionPool-Checker";
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    @Override
    public long getSleepingTime() {
        // 1000 * 60 milliseconds, so one minute between checks.
        return 1000 * 60;
    }

    @Override
    public void process(WorkerProcessContext context) {
        // The boolean returned by checkWebletSessions becomes the context's processed flag.
        context.setProcessed(webletSessionPool.checkWebletSessions());
    }
}
