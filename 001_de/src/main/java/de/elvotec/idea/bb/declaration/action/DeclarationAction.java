/*
 * Abstract base that places declaration actions under EventAction; it adds nothing beyond a
 * serialization id.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class DeclarationAction extends EventAction {

    private static final long serialVersionUID = -5701699403317864190L;

}
