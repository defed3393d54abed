package de.elvotec.idea.apiutil.common.session;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Instances of this class are used as Sessions within COA Weblet applications
 * and contain the Weblet-session as a private attribute
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CoaWebletSession extends AbstractCoaSession {

	private static final long serialVersionUID = -5588865977658880943L;

	/**
	 * The inner session is bound at construction, so delegation works from the first call.
	 */
	public CoaWebletSession(final WebletSession sessionToWrap) {
		super();
		setRealSession(sessionToWrap);
	}



	@Override
	public int getSessionType() {

		// Session type code 3 marks Weblet sessions; CoaIoletSession returns 2.
		return 3;
	}
}
