package com.weldero.deliveryserver.socialmedia;

/**
 * Constants of the social media sites.
 */
public interface SCMediaConstants {

    /**
     * Which users hold a role of a site.
     */
    enum UserType {
        /** Every user, also anonymous ones. */
        ANY,
        /** Every registered member. */
        REGISTERED,
        /** The selected users. */
        SELECTED
    }

    /**
     * The roles of a site.
     */
    enum RolesType {
        AUTHORS,
        COMMENTERS,
        READERS,
        MANAGER,
        CURATOR,
        MODERATOR
    }

    /**
     * Whether a remote object is selected in a dialog.
     */
    enum CheckState {
        YES,
        NO
    }
}
