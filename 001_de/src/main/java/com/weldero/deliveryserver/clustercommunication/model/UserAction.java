/*
 * Cluster action reporting that the user with the given login was updated or deleted.
 * getActionType always answers USER, and the status tells which of the two happened.
 */
package com.weldero.deliveryserver.clustercommunication.model;

/**
 * A user was changed or deleted.
 */
public class UserAction implements Action {

    private static final long serialVersionUID = 1L;

    /**
     * What happened to the user.
     */
    public enum UserActionStatus {
        UPDATE,
        DELETE
    }

    private final String login;

    private final UserActionStatus userActionStatus;

    /**
     * Neither argument is checked, so login or status may be null and toString then prints null.
     */
    public UserAction(String login, UserActionStatus userActionStatus) {
        this.login = login;
        this.userActionStatus = userActionStatus;
    }

    public String getLogin() {
        return login;
    }

    public UserActionStatus getUserActionStatus() {
        return userActionStatus;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.USER;
    }

    @Override
    public String toString() {
        return "UserAction{login=" + login + ",userActionStatus=" + userActionStatus + '}';
    }
}
