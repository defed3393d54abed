/*
 * Abstract base for event actions that work on content; it adds nothing to EventAction except a
 * fixed serialVersionUID for serialization.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractContentAction extends EventAction {

  /**
   * Serial Version Identifier
   */
  private static final long serialVersionUID = -3085266915322330031L;

} // end of AbstractContentAction
