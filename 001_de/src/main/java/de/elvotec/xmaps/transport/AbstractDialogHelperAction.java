/*
 * Abstract base for DialogHelperAction implementations that adds no state or behaviour.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractDialogHelperAction implements DialogHelperAction {

}
