package com.weldero.deliveryserver.authentication.api;

/**
 * Constants of the authentication.
 */
public interface AuthenticationConstants {

    /**
     * The result of an authentication.
     */
    enum AuthenticationStatus {
        /** Not authenticated yet. */
        UNKNOWN,
        /** Authenticated. */
        OK,
        /** The authentication was rejected. */
        FAILED,
        /** Authenticated by an upstream system that passes the login through. */
        PIPE
    }

    /**
     * The way a user was authenticated.
     */
    enum AuthenticationMethod {
        /** Login through the API. */
        API,
        /** Login by the cookie of the delivery server. */
        CPS_COOKIE,
        /** An external authentication. */
        EXTERNAL,
        /** A CAP ticket. */
        CAP_TICKET,
        /** A SAP logon ticket. */
        SAP_TICKET,
        /** A scheduled job. */
        SCHEDULER,
        /** A ticket of the CMS single sign-on. */
        SSOTICKET,
        /** A single sign-on cookie. */
        SSO_COOKIE,
        /** A ticket of the OTDS single sign-on. */
        SSO_OTDS,
        /** Login by the user dynament. */
        USER_DYNAMENT
    }
}
