/*
 * Declaration action that takes no parameters and reports a null action name. Its process neither
 * reads nor changes the event context.
 */
package de.elvotec.idea.bb.declaration.action;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventConstants;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.model.EventActionResult;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class EvaluateAttributeValueAction extends DeclarationAction {

    private static final long serialVersionUID = 2106959072754198752L;

    @Override
    public String getActionName() {
        return null;
    }

    @Override
    public EventParameter[] getEventActionParameter() {
        return EventConstants.EMPTY_PARAM_ARRAY;
    }

    @Override
    public EventActionResult process(EventContext eventCtx) {
        // Returns null, the same result the attribute actions in this package pass back from
        // AttrDeclarationAction.process.
        return null;
    }

}
