package com.weldero.deliveryserver.clustercommunication.model;

import java.io.Serializable;

/**
 * One change carried by an {@link ActionNotification}.
 */
public interface Action extends Serializable {

    /**
     * The kinds of action; a listener casts the action by its type.
     */
    enum ActionType {
        /**
         * Listeners cast an action by this type, so an implementation must return the constant
         * matching its class, as ContentAction returns CONTENT.
         */
        CONTENT,
        STRING,
        DATABASE,
        DECLARATION,
        EVENTDECLARATION,
        LICENCE,
        OTDSAUTHCONFIGURATION,
        REGISTRY,
        SEARCHENGINECOLLECTION,
        CONNECTORCONFIGURATION,
        SESSION,
        USER,
        USERGROUP
    }

    /**
     * @return the type of this action
     */
    ActionType getActionType();
}
