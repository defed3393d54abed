/*
 * SOAP endpoint for password login, logout, session checks and SSO login. Password login passes
 * the credentials to an authentication iolet through a WSIoletCall and reads its default response,
 * which is either an Object[] holding a code and a message or a bare Integer. It maps that
 * response to reply code 0, -1 or -999, and keeps the created session only on success. Logout
 * resolves the session through the call and invalidates it, answering -998 for an empty or unknown
 * ID. SSO login rebuilds the current Axis HTTP request as a request to the WSAUTH weblet, creates
 * a pooled weblet session and lets the authenticator service check the ticket.
 */
package de.elvotec.webservice.authenticate;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.authentication.api.AuthenticatorService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.TooManySessionsException;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.RequestDataImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.util.Requestor;
import de.elvotec.webservice.AxisServlet;
import de.elvotec.webservice.InvalidSessionException;
import de.elvotec.webservice.VersionInfoReply;
import de.elvotec.webservice.WSIoletCall;
import de.elvotec.webservice.WSLog;
import de.elvotec.webservice.WebServiceReply;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * implement Authenticate Webservice
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.35.2.1 $")
public class AuthenticateSoapBindingImpl implements Authenticate {


    /**
     * Needs no session; it always answers code 0 with the fixed revision string.
     */
    public VersionInfoReply getServiceVersion() {
        WSLog.logCall(0, "getServiceVersion");
        return new VersionInfoReply(0, "$Revision: 1.35.2.1 $");
    }


    /**
     * check login parameters and returns if valid
     *
     * @param login    login name
     * @param password password
     * @return AuthenticateReply
     *         possible codes 0, -1, -999
     */
    public AuthenticateReply login(String login, String password) {
        // Plain login always asks for a service-level session.
        return loginServiceSession(login, password, true);
    }

    /**
     * check login parameters and returns if valid
     *
     * @param login          login name
     * @param password       password
     * @param serviceSession true, if created session is a service-level session
     * @return AuthenticateReply
     *         possible codes 0, -1, -999
     */
    public AuthenticateReply loginServiceSession(String login, String password, boolean serviceSession) {
        // declaration of variabeln
        CisResourceBundle rb = null;
        // Starts true so the finally block discards the session on every path except the one
        // success branch, which clears it.
        boolean invalidateSession = true;
        WSIoletCall call = null;
        AuthenticateReply reply = null;

        // The password is masked so it never reaches the log.
        WSLog.logCall(0, "login( " + login + ", *** )");

        try {
            call = new WSIoletCall();
            call.init(IoletCache.IoletAlias.WS_AUTH, "Authenticate", null);
            call.setParameter("login", login);
            call.setParameter("password", password);
            // The flag travels to the iolet as a Boolean request parameter.
            call.setParameter("rdeServiceSession", serviceSession ? Boolean.TRUE : Boolean.FALSE);
            MultiplicityHelper.handleAuthenticate(call);
            // The bundle is read only after the iolet has run; if anything before this throws, rb
            // stays null and the catch block falls back to an empty message.
            rb = call.getResourceBundle();

            // check authentication
            Serializable value = call.getDefaultResponseParameter();
            // Stays -999 unless the response has one of the two known shapes.
            int returnCode = -999;
            String message = null;
            if (value instanceof Object[]) {
                // Element 0 is the code and element 1 the message; for example {3, "locked"} gives
                // returnCode 3, which becomes reply code -1 below.
                returnCode = (Integer) ((Object[]) value)[0];
                message = (String) ((Object[]) value)[1];
            } else if (value instanceof Integer) {
                // A bare Integer carries only a code, so the message logged on failure is null.
                returnCode = (Integer) value;
            } else {
                call.invalidateSession();
                WSLog.logResult(0, "login", "INTERNAL ERROR, unknown return type from authentication iolet ws_auth");
                // Setting reply here makes the code-mapping block below skip.
                reply = new AuthenticateReply(-999, rb.get("WSGE_999E"));
            }
            if (reply == null) {
                if (returnCode == 0) {
                    // On success the user returned by the iolet and the service flag are stored on
                    // the session before its ID goes back to the client.
                    call.setUser((User) call.getResponseParameter("user"));
                    call.setServiceSession(serviceSession);
                    WSLog.logResult(0, "login", "SUCCESS sessionID:" + call.getSessionID());
                    // Clearing the flag is what keeps the session alive after the finally block.
                    invalidateSession = false;
                    reply = new AuthenticateReply(0, "", call.getSessionID());
                } else {
                    call.invalidateSession();
                    WSLog.logResult(0, "login", "ERROR code:" + returnCode + " message:" + message);
                    // Every nonzero code collapses to -1 for the client; the detailed code and
                    // message are only logged.
                    reply = new AuthenticateReply(-1, rb.get("XAU0001E"));
                }
            }
        } catch (Exception ex) {
            // the session is invalidated in finally
            // and we do no name the exception to the outside world
            WSLog.logException(0, ex, login);
            // The exception itself is logged but not returned; only the generic -999 text is sent.
            reply = new AuthenticateReply(-999, rb == null ? "" : rb.get("WSGE_999E"));
        } finally {
            // Also runs after the catch block; call is null when constructing it failed, so there
            // is nothing to discard.
            if (invalidateSession && call != null)
                call.invalidateSession();
        }

        // return it
        return reply;
    }


    /**
     * invalidates the Session with the given sessionID
     *
     * @param sessionID
     * @return WebServiceReply
     *         possible codes 0, -998, -999
     */
    public WebServiceReply logout(String sessionID) {
        WebServiceReply reply = null;
        CisResourceBundle rb = null;
        WSIoletCall call = null;
        try {
            WSLog.logCall(0, "logout( " + sessionID + " )");
            // The default bundle is loaded first so the -998 and -999 messages exist even when no
            // call can be built.
            rb = CisResourceBundle.getBundle();
            // Null or empty IDs are answered with -998 without creating a call.
            if (sessionID == null || sessionID.length() == 0) {
                WSLog.logInvalidSession(0, sessionID);
                reply = new WebServiceReply(-998, rb.get("WSGE_998E"));
            } else {
                call = new WSIoletCall();
                // An unknown ID surfaces as InvalidSessionException from here and is answered with
                // -998 by the first catch block.
                call.setSessionID(sessionID); // will be checked now
                // From here on, messages come from the session's own bundle.
                rb = call.getResourceBundle();
                call.invalidateSession();
                WSLog.logResult(0, "logout", "SUCCESS sessionID:" + sessionID);
                reply = new WebServiceReply(0);
            }
        } catch (InvalidSessionException ex) {
            WSLog.logInvalidSession(0, sessionID);
            reply = new WebServiceReply(-998, rb.get("WSGE_998E"));
        } catch (Exception ex) {
            WSLog.logException(0, ex);
            // For any other failure the session, if it was resolved, is invalidated after the -999
            // reply is built.
            reply = new WebServiceReply(-999, rb == null ? "" : rb.get("WSGE_999E"));
            if (call != null)
                call.invalidateSession();
        }

        return reply;
    }


    /**
     * Checks if a Session with the given sessionID exists in the session pool.
     *
     * @param sessionID The SessionId to check
     * @return WebServiceReply : 0 --> session valid / -1 ---> session invalid
     */
    public WebServiceReply isSessionValid(String sessionID) throws RemoteException {
        WebServiceReply reply;
        // Valid only means the pool still holds a session for this ID; nothing else about the
        // session is checked.
        boolean valid = Startup.getDiscoverSingleton().get(WebletSessionPool.class).getWebletSession(sessionID) != null;

        if (valid)
            reply = new WebServiceReply(0);  // session is valid
        else
            reply = new WebServiceReply(-1);    // session is invalid 
        return reply;
    }


    public AuthenticateReply loginSSO(String parameterName, String digest) throws RemoteException {
        AuthenticateReply reply = null;
        WebletSession webletSession = null;
        try {

            // The servlet request is taken from the current Axis message context, so this works
            // only while handling an Axis HTTP call.
            MessageContext msgcontext = MessageContext.getCurrentContext();
            HttpServletRequest request = (HttpServletRequest) msgcontext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            // The delegate overrides header, path info, URI and URL with the lowercase WSAUTH
            // alias, so the request is seen as one for that weblet.
            AxisServlet.HttpServletRequestDelegate delegate = new AxisServlet.HttpServletRequestDelegate(request);
            delegate.setHeader("Content-type", "xml");
            delegate.setPathInfo(WebletCache.WebletAlias.WSAUTH.name().toLowerCase());
            delegate.setRequestURI(WebletCache.WebletAlias.WSAUTH.name().toLowerCase());
            delegate.setRequestURL(new StringBuilder(WebletCache.WebletAlias.WSAUTH.name().toLowerCase()));

            WebletSessionPool pool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);

            // A new XMAPS-pool session is created before authentication; a full pool throws
            // TooManySessionsException, which is handled below.
            webletSession = pool.createWebletSession(WebletSessionPoolType.XMAPS, delegate, null, true);

            // The session is marked as a web-service requestor and excluded from cluster
            // replication.
            webletSession.getSessionUserData().setRequestorType(Requestor.RequestorType.WS);
            DSHelperProvider.get(WebletSessionHelper.class).setNonClusterReplicatable(webletSession);

            // Request data is built from the current thread's ID and the delegate, then scanned
            // with the server info before the weblet request wraps it.
            RequestDataImpl requestData = new RequestDataImpl(ThreadCenter.getInstance().getThreadInfo().getId(), delegate);
            requestData.scan(ServerInfoImpl.getInstance());
            WebletRequestImpl req = WebletRequestImpl.newInstance(requestData);

            // pass the SSO ticket as request parameter
            req.setParameter(parameterName, digest);


            // Becomes OK only when the authenticator accepts the ticket.
            AuthenticationConstants.AuthenticationStatus authStatus = AuthenticationConstants.AuthenticationStatus.UNKNOWN;

            if (Startup.getDiscoverSingleton().get(AuthenticatorService.class).authenticateBySSOTicket(webletSession, req)) {
                // This attribute records on the session that it was authenticated by SSO.
                webletSession.setAttribute("rdeAuthBySSO", "true");
                authStatus = AuthenticationConstants.AuthenticationStatus.OK;
            }


            if (authStatus == AuthenticationConstants.AuthenticationStatus.OK) {
                // The reply carries the ID of the newly authenticated session.
                reply = new AuthenticateReply(0, "", webletSession.getId());
            } else {
                // A rejected ticket discards the session so the pool is not left holding an
                // unauthenticated one.
                if (webletSession != null)
                    webletSession.invalidate();
                reply = new AuthenticateReply(-1, "Not a valid SSO ticket: " + digest);
            }


        } catch (TooManySessionsException e) {
            // Only TooManySessionsException is caught here; its message is returned with code
            // -999, and any other exception leaves the method.
            reply = new AuthenticateReply(-999, e.getMessage());
            if (webletSession != null)
                webletSession.invalidate();
        }

        return reply;
    }


}
