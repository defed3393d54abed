package de.elvotec.webservice.authenticate;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WebServiceReply;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The SOAP/XML Service interface for user authentication.
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.9 $")
public interface Authenticate extends Remote {

    /**
     * Returns the version of this service.
     *
     * @return VersionInfoReply
     */
    VersionInfoReply getServiceVersion() throws RemoteException;

    /**
     * login
     *
     * @param login    login name
     * @param password password
     * @return AuthenticateReply
     *         possible codes 0, -1, -999
     */
    AuthenticateReply login(String login, String password) throws RemoteException;


    /**
     * login
     *
     * @param login          login name
     * @param password       password
     * @param serviceSession true, if created session is a service-level session
     * @return AuthenticateReply
     *         possible codes 0, -1, -999
     */
    AuthenticateReply loginServiceSession(String login, String password, boolean serviceSession) throws RemoteException;


    /**
     * Invalidates the Session with the given sessionID
     *
     * @param sessionID
     * @return WebServiceReply
     *         possible codes 0, -998, -999
     */
    WebServiceReply logout(String sessionID) throws RemoteException;


    /**
     * Checks if Session with the given sessionID is valid
     *
     * @param sessionID The sessionId to check
     * @return WebServiceReply -if returnCode == 0 then session is valid
     */
    WebServiceReply isSessionValid(String sessionID) throws RemoteException;


    /**
     * login By SSO Ticket
     *
     * @param ssoParameterName The Request Parameter Name for SSO Login
     * @param ssoDigest        The SSO Ticket to authenticate
     * @return AuthenticateReply
     *         possible codes 0, -1, -999
     */
    AuthenticateReply loginSSO(String ssoParameterName, String ssoDigest) throws RemoteException;

}
