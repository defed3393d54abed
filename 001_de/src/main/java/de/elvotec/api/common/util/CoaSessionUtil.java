package de.elvotec.api.common.util;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.CoaIoletSession;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.util.MaintenanceSessionPoolHelper;

/**
 * Utilities for handling CoaSessions.
 * Service sessions wrap a pooled iolet session into the coa session.
 * 
 */
@RevisionInfo(revision="$Revision: 65566 $",name="$Name: 16.0.0.687_201612052302 $")
public class CoaSessionUtil {

	private CoaSessionUtil() {
		// make sure that this class cannot instanciated.
	}

	/**
	 * Create a service session from the maintenance session pool
	 *
	 * @return Coa Session
	 */
	public static CoaSession createServiceSession() {
		
		final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		// Whoever calls this must hand the session back through releaseServiceSession, or the
		// pooled iolet session is never returned.
		CoaSession result = new CoaIoletSession(sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA));
		return result;
	}

    /**
     * Return a service session to the maintenance session pool
	 * @param session
	 */
	public static void releaseServiceSession(CoaSession session) {
		final SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
		final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
		// Unwraps the coa session to reach the pooled iolet session underneath.
		sessionPoolHelper.returnIoletSession((IoletSession) sessionHelper.getRealSession(session));
	}

	public static CoaSession getWebletSession(String sessionId) {
		// Looks up an existing weblet session by its id.
		final WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
		CoaSession session = webletSessionPool.getWebletSession(sessionId);
		return session;
	}
}
