package com.weldero.deliveryserver.roles;

/**
 * The roles the server itself knows; users may have further roles by name.
 */
public interface RolesConstants {

    /**
     * The known roles; a role is stored by its constant name.
     */
    enum KnownRole {
        /** Administers the whole server. */
        ADMINISTRATOR,
        /** Administers projects. */
        PROJECT_ADMINISTRATOR,
        /** Develops projects. */
        DEVELOPER,
        /** Edits and imports content. */
        EDITOR,
        /** Only views. */
        VISITOR
    }
}
