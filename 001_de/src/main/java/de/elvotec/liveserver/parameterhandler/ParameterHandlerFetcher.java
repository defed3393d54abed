/*
 * Supplies what a session-based lookup needs: creating a handler for a session and key, extra
 * data, a monitor object, a balance step and an operations flag.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ParameterHandlerFetcher {
	ParameterHandler create(CoaSession session, String key);

	Object getAdditionalInformation();

	Object getMonitor();

	void balance(ParameterHandler parameterHandler);

	boolean noticeOperations();
}
