/*
 * Holds the state of a user registration after an external authentication: the external login is
 * fixed at construction, while the local login and a map of named objects may be changed by the
 * code using the bean.
 */
package com.weldero.deliveryserver.authentication.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Context of a user registration after an external authentication.
 */
public class UserRegistrationContextBean {

    private final String externalLogin;

    private String login;

    /**
     * getBeans returns this HashMap itself, so callers add and read entries directly; it is not
     * synchronized.
     */
    private final Map<String, Object> beans = new HashMap<String, Object>();

    public UserRegistrationContextBean(String loginName, String externalLogin) {
        this.login = loginName;
        this.externalLogin = externalLogin;
    }

    public String getExternalLogin() {
        return externalLogin;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public Map<String, Object> getBeans() {
        return beans;
    }

    @Override
    public String toString() {
        return "UserRegistrationContextBean(externalLogin=" + externalLogin + ", login=" + login + ", beans=" + beans + ")";
    }
}
