/*
 * Read-only counters and sizes of the reporting worker: pending actions, active threads,
 * handed-over actions, rejections, and sent and added totals.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 64585 $", name="$Name: 16.0.0.687_201612052302 $")
public interface ReportingRequestActionWorkerMBean {

	int getQueueSize();

	long getActiveThreadCount();

	long getCurrentActionQueueSize();

	long getRejectedThreadCount();

	long getRejectedRequestCount();

	long getSendedRequests();

	long getAddedRequests();
}
