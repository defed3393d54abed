/*
 * Cluster action without data announcing that the event declarations changed. Its whole content is
 * the EVENTDECLARATION type.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * The event declarations were changed.
 */
public class EventDeclarationAction implements Action {

    private static final long serialVersionUID = 1L;

    @Override
    public ActionType getActionType() {
        return ActionType.EVENTDECLARATION;
    }

    @Override
    public String toString() {
        return "EventDeclarationAction";
    }
}
