package de.elvotec.idea.apiutil.common.session;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;

/**
 * Instances of this class are used as Sessions within COA Iolet applications
 * and contain the Iolet-session as a private attribute
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CoaIoletSession extends AbstractCoaSession {

	private static final long serialVersionUID = -1669030013161868816L;


	/**
	 * The inner session is bound at construction, so getRealSession() never returns null for
	 * instances built here.
	 */
	public CoaIoletSession(final IoletSession sessionToWrap) {
		super();
		setRealSession(sessionToWrap);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSessionType() {
		// Session type code 2 marks Iolet sessions; CoaWebletSession returns 3.
		return 2;
	}
}
