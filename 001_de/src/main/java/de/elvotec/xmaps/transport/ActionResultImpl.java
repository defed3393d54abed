package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Default implementation of {@link ActionResult}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ActionResultImpl implements ActionResult {
}
