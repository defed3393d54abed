package com.weldero.deliveryserver.socialmedia.vignette;

import java.io.Serializable;

/**
 * A user of the community server selected for a role of a site.
 */
public class CollabUserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String login;

    private final String name;

    private final String userOid;

    private final String email;

    /**
     * All four values are stored as given; none is checked for null.
     */
    public CollabUserInfo(String login, String name, String userOid, String email) {
        this.login = login;
        this.name = name;
        this.userOid = userOid;
        this.email = email;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the id of the user on the community server
     */
    public String getUserOid() {
        return userOid;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Leaves out name and email, so logs show only the login and the community id.
        return "CollabUserInfo{login=" + login + ",userOid=" + userOid + '}';
    }
}
