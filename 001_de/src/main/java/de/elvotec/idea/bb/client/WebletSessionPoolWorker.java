/*
 * Background worker whose thread is named SessionPool-Checker and which reports a sleeping time of
 * 60 * 1000 = 60000 ms. On each process call it asks the weblet session pool given at construction
 * to check its sessions and passes the result to the worker context as the processed state. It
 * logs through the session logger.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebletSessionPoolWorker extends DefaultWorker {

	private Logger log = LoggerFactory.getLogger(LoggerConstants.SESSION);
	private WebletSessionPool webletSessionPool;

	public WebletSessionPoolWorker(WebletSessionPool webletSessionPool) {
		this.webletSessionPool = webletSessionPool;
	}

	public String getThreadName() {
		return "SessionPool-Checker";
	}

	@Override
	public Logger getLogger() {
		return log;
	}

	@Override
	public long getSleepingTime() {
		return 60 * 1000;
	}

	@Override
	public void process(WorkerProcessContext context) {
		context.setProcessed(webletSessionPool.checkWebletSessions());
	}
}
