package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Marker interface for the result of an action.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ActionResult {
}
