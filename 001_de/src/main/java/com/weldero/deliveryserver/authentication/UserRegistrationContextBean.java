/*
 * Carries the login names of a user being authenticated and a map of extra objects, as the context
 * object that ExternalAuthentication hands to the inline-function parser.
 */
package com.weldero.deliveryserver.authentication;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The bean serves as context object for user registration
 */

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserRegistrationContextBean {

    private String externalLogin = null;
    private String login = null;

    /**
     * Created empty in the constructor and returned by getBeans as the same live map, so callers
     * add entries directly to it.
     */
    private Map<String,Object> beans = null;

    public UserRegistrationContextBean(String loginName, String externalLogin) {
        this.login = loginName;
        this.externalLogin = externalLogin;
        this.beans = new HashMap<String,Object>();
    }

    public String getExternalLogin() {
        return externalLogin;
    }

    public String getLogin() {
        return login;
    }

    public Map<String, Object> getBeans() {
        return beans;
    }

    @Override
    public String toString() {
        return "UserRegistrationContextBean(externalLogin=" + getExternalLogin() + ", login=" + getLogin() + ", beans=" + getBeans() + ")";
    }

    /**
     * Only the login can change after construction; the external login keeps its constructor
     * value.
     */
    public void setLogin(String login) {
        this.login = login;
    }

}
