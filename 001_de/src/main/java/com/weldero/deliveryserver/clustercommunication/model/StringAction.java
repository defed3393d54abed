package com.weldero.deliveryserver.clustercommunication.model;

/**
 * An action named by a key, e.g. a cache key to drop.
 */
public class StringAction implements Action {

    private static final long serialVersionUID = 1L;

    private final String actionKey;

    /**
     * The key is stored as given; what it names is left to the receivers.
     */
    public StringAction(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.STRING;
    }

    @Override
    public String toString() {
        return "StringAction{actionKey=" + actionKey + '}';
    }
}
