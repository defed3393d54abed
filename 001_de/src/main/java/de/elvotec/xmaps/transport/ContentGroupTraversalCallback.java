/*
 * Callback interface called with a session and a content group during a traversal. The meaning of
 * the boolean that process returns rests with the caller.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;

/**
 * Callback invoked for content groups during a traversal.
 *
 */
@RevisionInfo(revision = "$Revision: 66012 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentGroupTraversalCallback {

    boolean process(Session session, ContentGroup group);

}
