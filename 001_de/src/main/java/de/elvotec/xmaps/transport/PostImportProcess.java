package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;

/**
 * This interface is used for the post import processing.
 *
 */
@RevisionInfo(
				revision="$Revision: 68093 $",
				name="$Name: 16.0.0.687_201612052302 $"
				)
public interface PostImportProcess {

	/**
	 * Call a process after importing.
	 *
	 * @param session session
	 * @param context import context
	 */
	void execute(Session session, TransportItemContext context);
}
