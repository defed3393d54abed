package com.weldero.deliveryserver.clustercommunication.model;

/**
 * A session action: a session moved to another node, or the sessions of a login are invalidated.
 */
public class SessionAction implements Action {

    private static final long serialVersionUID = 1L;

    /**
     * What to do with the session.
     */
    public enum SessionActionType {
        /** The session with the key (session id) moved to another node. */
        MOVE,
        /** The session of the login (key) is invalidated. */
        INVALIDATE
    }

    private final SessionActionType sessionActionType;

    /**
     * Holds a session id for MOVE and a login for INVALIDATE, as the enum describes.
     */
    private final String key;

    /**
     * The meaning of the key depends on the action type. Neither value is checked.
     */
    public SessionAction(SessionActionType sessionActionType, String key) {
        this.sessionActionType = sessionActionType;
        this.key = key;
    }

    public SessionActionType getSessionActionType() {
        return sessionActionType;
    }

    public String getKey() {
        return key;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.SESSION;
    }

    @Override
    public String toString() {
        return "SessionAction{sessionActionType=" + sessionActionType + ",key=" + key + '}';
    }
}
