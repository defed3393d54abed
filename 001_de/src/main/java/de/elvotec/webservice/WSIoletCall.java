package de.elvotec.webservice;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.idea.util.i18n.CisResourceBundleImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

//----------------------------------------------------------------------------------------
//! This class allows webservices to make direct calls to iolets/webservice

@RevisionInfo(revision = "$Revision: 68948 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WSIoletCall {

    /**
     * Wraps a single iolet call from a webservice. It either reuses a session set with
     * setSessionID or creates a temporary session at execute.
     */
    private static final Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

    protected IoletRequest request;
    protected IoletResponse response;
    protected WebletSession session;
    
    /**
     * Empty by default, so only the built-in roles checked by WSUtils are allowed in.
     */
    private List<String> additionalEnabledUserRoleNames = Collections.emptyList();
    
    private final WebletSessionHelper webletSessionHelper;

    
    public WSIoletCall() {
        webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
    }
    
        
    //--------------------------------------------------------------------------------------
    //! Use an existing session instead of creating a new one

    public void setSessionID(String sessionID) throws InvalidSessionException {
        WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
        // Looks the session up in the XMAPS pool by its ID.
        WebletSession internalSession = webletSessionPool.getWebletSession(WebletSessionPoolType.XMAPS, sessionID, true);
        if (internalSession == null) {
            String sb = "Validate Session failed - no WebletSession with matching sessionID ("
                              + sessionID + ")";
            // The message is logged with the session ID in it, and the exception carries the ID as
            // well.
            webservicesLogger.error("WSIoletCallDirect.setSessionID: Validate Session failed - no WebletSession with matching sessionID {}", sb);
            throw new InvalidSessionException("Validate Session failed - no WebletSession with matching sessionID "
                                                      + sessionID);
        }

        User user = internalSession.getSessionUserData().getUser();
        if (user == null) {
            webservicesLogger.error("WSIoletCallDirect.setSessionID: Invalid Session WebletSession without user");
            throw new InvalidSessionException("Invalid Session WebletSession without user sessionID "
                                                      + sessionID);
        }

        // some access right checking
        boolean allowed = WSUtils.checkUserAccessRights(user, null, additionalEnabledUserRoleNames);
        // A failed role check throws here, before the session field is set, so a rejected ID never
        // becomes the session used by execute.
        if (!allowed) {
            webservicesLogger.error("WSIoletCallDirect.setSessionID: Invalid Session User '{}' has not the right role'", user.getName());
            throw new InvalidSessionException("Invalid Session User " + user.getName() + " has not the right role");
        }

        // The session ID is also passed to the iolet as a parameter; setParameter stores it in a
        // temporary map when init has not run yet.
        session = internalSession;
        setParameter(WSConstants.SESSIONID_PARAMETER, sessionID);
    }


    //--------------------------------------------------------------------------------------
    //! Create a new session

    protected void createSession() throws Exception {
        // initialize thinSession
        // get webservicerequest
        MessageContext messageContext = MessageContext.getCurrentContext();
        // Works only inside an Axis webservice call, because the HTTP request is read from the
        // current MessageContext.
        HttpServletRequest httpRequest = (HttpServletRequest)messageContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

        HttpServletRequestDelegate requestDelegate = new HttpServletRequestDelegate(httpRequest);
        // The path info is pointed at WSWeblet so the new session is tied to that internal weblet.
        requestDelegate.setPathInfo(webserviceWebletPathInfo(requestDelegate.getPathInfo()));

        WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
        session = webletSessionPool.createWebletSession(WebletSessionPoolType.XMAPS, requestDelegate, null, true);
        session.getSessionUserData().setRequestorType(Requestor.RequestorType.WS);
        // Temporary webservice sessions are kept out of cluster replication.
        webletSessionHelper.setNonClusterReplicatable(session);
    }

    //--------------------------------------------------------------------------------------
    // modi the incoming httprequest path info

    public static String webserviceWebletPathInfo(String pathInfo) {
        return webserviceWebletPathInfo(pathInfo, "WSWeblet");
    }
    //--------------------------------------------------------------------------------------
    // modi the incoming httprequest path info

    public static String webserviceWebletPathInfo(String pathInfo, String webletAlias) {
        if (pathInfo == null) {
            pathInfo = "";
        }

        // Keeps everything up to and including the last slash, then appends the alias. For example
        // "/a/b/Foo" with "WSWeblet" gives "/a/b/WSWeblet". A null path or one with no slash gives
        // just the alias.
        int pathSeparatorIndex = pathInfo.lastIndexOf('/');
        if (pathSeparatorIndex == -1) {
            pathInfo = "";
        } else {
            pathInfo = pathInfo.substring(0, pathSeparatorIndex + 1);
        }

        return pathInfo + webletAlias;
    }

    //--------------------------------------------------------------------------------------
    //! Destroy the iolet session

    public void invalidateSession() {
        if (session == null) {
            return;
        }

        session.invalidate();
        // Clearing the field makes a repeated call do nothing and makes the next execute create a
        // fresh session.
        session = null;
    }

    //--------------------------------------------------------------------------------------
    //! Set the user for session for this iolet call

    public void setUser(User user) {
        // Does nothing when no session exists yet, so call this only after setSessionID or after a
        // session has been kept.
        if (session == null) {
            return;
        }

        // The new user wraps the existing session user data.
        session.setSessionUserData(new SessionFixUserData(user, session.getSessionUserData
                ()));
    }
    //--------------------------------------------------------------------------------------
    //! Retrieve the resource bundle of the session, or the default one without session

    public CisResourceBundle getResourceBundle() {
        if (session != null) {
            return session.getResourceBundle();
        } else {
            return CisResourceBundleImpl.getBundle();
        }
    }

    //--------------------------------------------------------------------------------------
    //! Retrieve the session ID

    public String getSessionID() {
        if (session == null) {
            // Returns an empty string rather than null when there is no session.
            return "";
        }

        return session.getId();
    }

    //--------------------------------------------------------------------------------------
    ////! CALL an iolet/init an iolet ---------------------------------

    protected Collection<DataHandler> attachments = new ArrayList<DataHandler>();

    /**
     * Add an attachment to the IoletCall, which is then sent with the return-values
     *
     * @param data - the attachment
     */
    public void addAttachment(DataHandler data) {
        attachments.add(data);
    }

    /**
     * Map of input parameters, which are set before the iolet is initialized.
     */
    protected Map<String, Serializable> paramBeforeInit = new HashMap<String, Serializable>();

    public void setParameter(String name, Serializable value) {
        // Parameters set before init are collected in a map and later replayed onto the request by
        // init.
        if (request == null) {
            // iolet is not initialized yet, so store parameters in a temporary map
            paramBeforeInit.put(name, value);
        } else {
            request.setParameter(name, value);
        }
    }

    /**
     * Call this function after cIoletCall object is created, and before calling any functions
     */
    public void init( // IOLETNAME
            IoletCache.IoletAlias alias,
            //                             METHODNAME
            String methodName,
            // DEFAULT PARAMETER
            Serializable defaultParam) {
        // Create request and add all previously collected parameters
        request = new IoletRequestImpl(alias, methodName, defaultParam);

        // add all parameters, which were added by setParemeter() before the iolet had been initialized:
        if (!paramBeforeInit.isEmpty()) {
            // Replayed parameters are applied after the request is constructed; clearing the map
            // stops them from being applied again by a later init.
            for (Map.Entry<String, Serializable> entry : paramBeforeInit.entrySet()) {
                request.setParameter(entry.getKey(), entry.getValue());
            }
            paramBeforeInit.clear();
        }

        MessageContext messageContext = MessageContext.getCurrentContext();
        HttpServletRequest httpRequest = (HttpServletRequest)messageContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

        // The remote IP is set after the replay, so it overrides any value for this name that was
        // set earlier.
        setParameter(WSConstants.REMOTEIP_PARAMETER, HttpServletUtils.getRemoteAddressFromRequest(httpRequest).toString());
    }

    /**
     * Executes the iolet with the previously set parameters.
     *
     * @throws NotInitializedException - is thrown if function is tried to be executed before init() is called
     */
    public void execute() throws NotInitializedException, InternalException {
        execute(false);
    }

    /**
     * Executes the iolet with the previously set parameters.
     *
     * @param keepAnonymousSession true if a session created for this call is kept afterwards, otherwise false
     * @throws NotInitializedException - is thrown if function is tried to be executed before init() is called
     */
    public void execute(boolean keepAnonymousSession) throws NotInitializedException, InternalException {
        // Check if iolet has already been initialized:
        if (request == null) {
            throw new NotInitializedException();
        }

        // Tracks whether this call created the session, so that only a session created here is
        // invalidated afterwards.
        boolean invalidateSession = false;
        try {
            // create a new session if none existing
            invalidateSession = (session == null);
            if (invalidateSession) {
                createSession();
            }

            // set requestortype for further access checking
            session.getSessionUserData().setRequestorType(Requestor.RequestorType.WS);
            webletSessionHelper.setNonClusterReplicatable(session);
            
            // store request information in threadinfo
            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            // Binds the session to the current thread so later access checks can find it.
            threadInfo.setRequestor(session);

            // execute the actual request
            response = session.executeIoletRequest(request);
        } catch (Exception ex) {
            WSLog.logException(WSLog.IOLETCALL, "WSIoletCallDirect - executeIoletRequest failed", ex);
            // The original cause is logged but not attached to the thrown exception.
            throw new InternalException();
        } finally {
            // destroy session
            if (invalidateSession && !keepAnonymousSession) {
                // Runs even after a failure, so a temporary session does not outlive the call
                // unless the caller asked to keep it.
                this.invalidateSession();
            }
        }
    }


    // =============================== RETURN PARAMETERS =======================

    /**
     * Returns the return-parameter value, which is determined by name
     *
     * @param name - the name of the return parameter
     * @return - the return parameter, if a parameterName/value pair exists, if not null is returned (VALID ONLY AFTER EXECUTION CALL)
     */
    public Serializable getResponseParameter(String name) {
        // The response is null before the first execute, so calling this earlier throws
        // NullPointerException.
        return response.getParameter(name);
    }


    /**
     * Returns the default return value for a iolet request.
     *
     * @return - the default return parameter, if a parameterName/value pair exists, if not null is returned (VALID ONLY AFTER EXECUTION CALL)
     */
    public Serializable getDefaultResponseParameter() {
        return response.getValue();
    }

    /**
     * With this method you can set which additional user roles will be able to use the webservice.
     * The roles administrator, project administrator, visitor and developer are always able to use the webservice.
     *
     * @param additionalEnabledUserRoles list of role names to be able to use the webservice in addition to the always enabled roles.
     */
    public void setAdditionalEnabledUserRoleNames(List<String> additionalEnabledUserRoles) {
        this.additionalEnabledUserRoleNames = additionalEnabledUserRoles;
    }

    /**
     * Sets the session to whether it is a service session or not.
     *
     * @param serviceSession whether session will be set as service session.
     */
    public void setServiceSession(boolean serviceSession) {
        // Acts on the current session, which may still be null before setSessionID or execute.
        SessionUtils.setServiceSession(session, serviceSession);
    }

    /**
     * @return true if the session is a service session
     */
    public boolean isServiceSession() {
        return SessionUtils.isServiceSession(session);
    }
}
