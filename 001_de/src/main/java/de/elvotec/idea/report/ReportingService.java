/*
 * Owns the reporting worker. init creates it and registers it with the service, and config looks
 * up the worker service and configures the report connector helper. add queues an action on the
 * worker and asks the worker service to wake it. awakeQueue and add depend on config having run,
 * since workerService is only set there.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(revision="$Revision: 65647 $", name="$Name: 16.0.0.687_201612052302 $")
public class ReportingService extends DefaultService {
	private ReportingRequestActionWorker reportingRequestActionWorker;
	private WorkerService workerService;

	@Override
    public void init(final ServiceInitContext initcontext) {
		super.init( initcontext );
		reportingRequestActionWorker = new ReportingRequestActionWorker();
		add(initcontext, reportingRequestActionWorker);
	}

	@Override
	public void config(final ServiceConfigContext context) {
		super.config(context);
		workerService = context.getService(WorkerService.class);
		ReportConnectorHelper.config( context );
	}

	@Override
	public void reconfig(final ServiceConfiguration context) {
		super.reconfig( context );
		ReportConnectorHelper.reconfig( context );
	}

	public void awakeQueue(){
		workerService.awake( reportingRequestActionWorker );
	}

	public void add(final ReportingRequestAction action ) {
		reportingRequestActionWorker.add( action );
		// Waking after each add lets the worker process the new action instead of waiting for its
		// next scheduled run.
		workerService.awake( reportingRequestActionWorker );
	}
}
