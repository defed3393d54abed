package com.weldero.deliveryserver.authentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * Base entry for all authentication types. 
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class Authentication {

    /** Flag for logging (only development) */
    public static final boolean DEBUG = false;

    /** Authentication status (result)*/
    private AuthenticationConstants.AuthenticationStatus status = AuthenticationConstants.AuthenticationStatus.UNKNOWN;

    /** Login name */
    private String authName = null;

    /** Authentication password */
    private String authPassword = null;

    /**
     * Authentication has failed, stop requested activity.
     * 
     */
    public static class AuthenticationFailedException extends RuntimeException {
       /**
        * Thrown to stop the requested activity once authentication fails. It keeps the
        * Authentication that failed so a handler can read its status and name. The reference may
        * be null if the caller passed none.
        */
       private static final long serialVersionUID = 4230315110652240441L;
        protected Authentication authObj;
        
        public AuthenticationFailedException(String msg, Authentication auth)  {
            super(msg);
            this.authObj = auth;
        }  
        public Authentication getAuthenticationObject() { return(authObj); }
    }
    /**
     * Creates instance.
     */
    public Authentication()  {
        // The constructor calls init, so every instance starts with status UNKNOWN and no name or
        // password. init is final, so a subclass cannot change what runs during construction.
        init();
    }
    /**
     * Initialize all members to default values
     */
    public final void init()  {
        // init also serves to reset an instance for another attempt: status returns to UNKNOWN and
        // the credentials are dropped.
        status = AuthenticationConstants.AuthenticationStatus.UNKNOWN;
        authName = null;
        authPassword = null;
     }
    
    /**
     * Abstract method businss function for performing authentication processing.
     * @param session        PortalSession
     * @param request  RequestEntryParameter
     * @return AuthenticationStatus
     */
    public abstract AuthenticationConstants.AuthenticationStatus authenticate(WebletSession session, WebletRequestImpl request);
    
    /**
     * Abstract method businss function for identifying authentication method.
     * @return AuthenticationMethod
     */
    public abstract AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias();
    
    /**
     * Only OK counts as authenticated. UNKNOWN, the value left by init, and every other status
     * give false.
     */
    public boolean isAuthenticated()  {
        return(status == AuthenticationConstants.AuthenticationStatus.OK);    
    }

    /**
     * Get Authentication Status.
     * 
     * @return Status of authentication (OK or FAILED)
     */
    public AuthenticationConstants.AuthenticationStatus getStatus()  {
        return(status);    
    }
    
    /**
     * Get client name.
     * @return User name for connecting to directory service. 
     */
    public String getAuthName()  {
        return(authName);
    }
    
    /**
     * Get client password.
     * @return Password for connecting to directory service. 
     */
    public String getAuthPassword()  {
        return(authPassword);
    } 
    
 
    public void setAuthName(String s)  {
        authName = s;
    }

    public void setAuthPassword(String s)  {
        authPassword = s;
    }
 
    public void setStatus(AuthenticationConstants.AuthenticationStatus as)  {
        status = as;
    }
}
