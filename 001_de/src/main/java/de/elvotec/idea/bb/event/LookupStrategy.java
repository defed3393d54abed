/*
 * Contract for choosing the action list that answers an event, given the event context, a
 * declaration store and a set of parameters to exclude from constraint checks.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;

import java.util.List;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface LookupStrategy {
  public List<EventAction> lookup(Event event, EventContext eventCtx,
                                  EventDeclarationStore declarationStore, Set excludedParams);
}
