package de.elvotec.xmaps.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;

/**
 * implementation of this handler keeps all parameters of jsp form value, gives API to handle them.
 * 
 */

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentParameterHandler extends ContentParameterHandlerBean {
	/**
	 * @param session
	 * @param content
	 * @param reset
	 */
	void init(CoaSession session, StandardContent content, boolean reset);

	/**
	 * Ends the use of a handler that was set up by init.
	 */
	void done();
};
