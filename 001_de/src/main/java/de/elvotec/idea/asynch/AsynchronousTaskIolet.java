package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

/**
 * The iolet of the asynchronous tasks (alias IASYNCH): answers the state of the asynchronous
 * processor of the {@link AsynchronousService} for the asynchronous monitor of the message dialog
 * (MessageWebletParam).
 */
public class AsynchronousTaskIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the {@link de.elvotec.idea.apiutil.common.process.AsynchronousProcessorState} of the
	 *         asynchronous processor: its process queues with their threads and the block infos
	 */
	public IoletResponse doGetProcessorState(IoletSession session, IoletRequest request) throws Exception {
		// The service is looked up anew on each request rather than kept in the iolet, so the
		// state always comes from the service registered at the time of the call.
		AsynchronousService asynchService = Startup.getDiscoverSingleton().get(AsynchronousService.class);
		return new IoletResponseImpl(asynchService.getAsynchronousProcessor().getProcessorState());
	}
}
