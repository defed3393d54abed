/*
 * Cluster action without data announcing that the user groups changed. getActionType answers
 * USERGROUP, and toString returns the bare class name.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * The user groups were changed.
 */
public class UserGroupAction implements Action {

    private static final long serialVersionUID = 1L;

    @Override
    public ActionType getActionType() {
        return ActionType.USERGROUP;
    }

    @Override
    public String toString() {
        return "UserGroupAction";
    }
}
