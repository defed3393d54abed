/*
 * Decides, for each weblet request, whether and how the session user is logged in through single
 * sign-on authenticators. config and reconfig read the ordered list of methods, and config also
 * builds a registry of authenticator classes. authenticate does nothing for IDEA weblets or
 * opt-out requests. For sessions that are already logged in, it rechecks stored constraints and
 * re-runs SAP ticket authentication. Otherwise it tries each configured method in order until one
 * succeeds. tryAuthentication is the shared step: it runs one authenticator, turns its result into
 * login request parameters, performs the login, optionally updates or creates the user, and
 * confirms the login, using the "sso.connector.postauthentication" session value that the
 * authenticator is expected to provide.
 */
package com.weldero.deliveryserver.authentication.impl;

import com.wellaza.sso.SSO2Ticket;
import com.weldero.deliveryserver.authentication.api.Authentication;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;
import com.weldero.deliveryserver.authentication.api.AuthenticationUtils;
import com.weldero.deliveryserver.authentication.api.AuthenticatorService;
import com.weldero.deliveryserver.authentication.impl.external.ExternalAuthentication;
import com.weldero.deliveryserver.authentication.impl.otds.OtdsAuthentication;
import com.weldero.deliveryserver.authentication.impl.sap.SapSsoAuthentication;
import com.weldero.deliveryserver.authentication.impl.sso.CmsSSOAuthentication;
import com.weldero.deliveryserver.constraints.ConstraintsController;
import com.weldero.deliveryserver.junit.DsJunitExtensionsAgent;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.user.UserController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.RequestUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class realizes the {@code AuthenticatorService}.
 */
@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticatorServiceImpl extends DefaultService implements AuthenticatorService {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.SSOAUTHENTICATION);

    /**
     * Maps a class name to an authenticator class. config stores only CmsSSOAuthentication, and
     * authenticateBySSOTicket instantiates each entry per call.
     */
    private Map<String, Class<? extends Authentication>> authenticators;

    /**
     * Static, so one order is shared by every instance. It starts with the same order as the
     * property default, and internConfig replaces it only when the property names at least one
     * known method.
     */
    private static AuthenticationMethod[] methodOrder = new AuthenticationMethod[]{
            AuthenticationMethod.EXTERNAL,
            AuthenticationMethod.CPS_COOKIE,
            AuthenticationMethod.SAP_TICKET,
            AuthenticationMethod.SSOTICKET,
            AuthenticationMethod.SSO_OTDS
    };

    /**
     * Used by tryAuthentication to close the previous session user before logging in under a
     * different login, so config must run before any authentication.
     */
    private WebletSessionPool webletSessionPool;

    @Override
    public void config(ServiceConfigContext context) {

        super.config(context);

        // The map returned by MemoryManager.register is the one kept, and config fills it
        // afterwards.
        authenticators = MemoryManager.register(AuthenticatorServiceImpl.class.getName(),
                new HashMap<String, Class<? extends Authentication>>());

        authenticators.put(CmsSSOAuthentication.class.getName(), CmsSSOAuthentication.class);

        webletSessionPool = context.getService(WebletSessionPool.class);

        // Reads the method order before SapSsoAuthentication is configured; reconfig keeps the
        // same order of steps.
        internConfig(context);
        SapSsoAuthentication.config(context);
    }

    public void internConfig(ServiceConfiguration context) {
        // Comma-separated method names, tried left to right by authenticate.
        String authenticationMethodOrder = context.getProperty("reddot.authentication.methods",
                "EXTERNAL,CPS_COOKIE,SAP_TICKET,SSOTICKET,SSO_OTDS");
        List<AuthenticationMethod> methods = new ArrayList<>();
        // Each token is passed to EnumHelper unchanged, and an unknown name yields the null
        // default and is dropped; for example "SSOTICKET,FOO,EXTERNAL" gives the order [SSOTICKET,
        // EXTERNAL].
        for (String authenticationMethod : authenticationMethodOrder.split("\\,")) {
            AuthenticationMethod method = EnumHelper.valueOf(AuthenticationMethod.class, authenticationMethod, null);
            if (method != null) {
                methods.add(method);
            }
        }

        // If no token is a known method, for example "FOO", the order in effect before is kept
        // rather than reset to the default.
        if (methods.size() > 0) {
            methodOrder = methods.toArray(new AuthenticationMethod[methods.size()]);
        }
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        // Reloads the method order and the SAP settings only; the authenticator registry and the
        // session pool from config are kept.
        super.reconfig(context);
        internConfig(context);
        SapSsoAuthentication.reconfig(context);
    }

    @Override
    public void authenticate(WebletSession session, WebletRequest webletRequest, WebletResponse webletResponse) {
        DSWebletRequest request = (DSWebletRequest) webletRequest;

        // Marks log output made during authentication; the finally block resets the flag on every
        // exit, including the SecurityException below.
        logger.mdcSet("bound.ssoauthentication", "true");

        try {

            // IDEA weblet requests are not authenticated here
            if (request.getRequestData().getWeblet().getWebletType() == WebletInterface.WebletType.IDEA) {
                // Post-authentication data is removed on each normal return so it cannot carry
                // over into a later request.
                session.removeAttribute("sso.connector.postauthentication");
                return;
            }

            String noCookieAuthenticationRequest = request.getParameter("txNoCookieAuth");
            // A positive txNoCookieAuth parameter, as judged by StringUtils.isPositive, skips all
            // authentication for this request.
            if (StringUtils.isPositive(noCookieAuthenticationRequest)) {
                logger.info("COOKIE_NO_AUTHENTICATION is true");
                session.removeAttribute("sso.connector.postauthentication");
                return;
            }

            // Logged-in sessions, or sessions the test agent authenticates, skip the method loop.
            // Only constraints stored by an earlier successful login are checked here.
            if (!BAO.User().isAnonymous(session.getSessionUserData().getUser()) || DsJunitExtensionsAgent.authenticateSso(session, request)) {
                ConstraintsController cc = (ConstraintsController) session.getValue("sso.connector.constraints");
                if (cc != null) {
                    if (!cc.check(request)) {
                        // Records the home and current URLs before access is refused; the
                        // SecurityException then leaves this method.
                        RequestUtils.setDefaultHomeURL(session, request);
                        RequestUtils.setCurrentURL(session, request);
                        logger.info("connector contraints: access denied");
                        throw new SecurityException("access denied");
                    }
                }
                // re-authentication of sessions authenticated by a SAP ticket
                AuthenticationMethod method = (AuthenticationMethod) session.getAttribute("txAuthMethod");

                logger.debug("not anonymous: method {}", method);
                // Only a session whose stored method is SAP_TICKET is authenticated again, and the
                // result of that attempt is not used; every other method leaves the session
                // unchanged.
                if (method != null) {
                    switch (method) {
                        case SAP_TICKET: {
                            SapSsoAuthentication sapSsoAuthentication = new SapSsoAuthentication();
                            tryAuthentication(sapSsoAuthentication, session, request, webletResponse);
                            break;
                        }
                        default:
                            break;
                    }
                }
                session.removeAttribute("sso.connector.postauthentication");
                return;
            }
            // Holds the result of the latest attempt. Because the loop stops at the first success,
            // it is false whenever a later method is reached.
            boolean authenticate = false;
            // The timer block records the final result and is closed by try-with-resources even if
            // an authenticator throws.
            try (TimerLogger.TimerBlock enterInfo = TimerLogger.enterTrace(logger, "AuthenticatorServiceImpl.authenticate", "")) {
                for (AuthenticationMethod method1 : methodOrder) {
                    // Cleared before each method so data left by a failed earlier authenticator is
                    // not read by the next attempt.
                    session.removeAttribute("sso.connector.postauthentication");

                    switch (method1) {
                        case EXTERNAL: {
                            Authentication authentication = new ExternalAuthentication();
                            authenticate = tryAuthentication(authentication, session, request, webletResponse);
                            break;
                        }
                        case CPS_COOKIE: {
                            Authentication authentication = new CisAuthentication();
                            authenticate = tryAuthentication(authentication, session, request, webletResponse);
                            break;
                        }
                        case SAP_TICKET: {
                            // SAP tickets are tried only if ticket support or the test agent is
                            // ready; otherwise the method is skipped and authenticate stays false.
                            if (!SSO2Ticket.isReady() && !DsJunitExtensionsAgent.isSapSSoTicketReady())
                                break;
                            Authentication authentication = new SapSsoAuthentication();
                            authenticate = tryAuthentication(authentication, session, request, webletResponse);
                            break;
                        }
                        case SSOTICKET: {
                            Authentication authentication = new CmsSSOAuthentication();
                            authenticate = tryAuthentication(authentication, session, request, webletResponse);
                            break;
                        }
                        case SSO_OTDS: {
                            Authentication authentication = new OtdsAuthentication();
                            authenticate = tryAuthentication(authentication, session, request, webletResponse);
                            break;
                        }
                    }

                    if (authenticate) {
                        // Constraints in EVERYREQUEST mode are kept in the session and checked on
                        // every later request of the logged-in session in the branch above.
                        PostAuthenticationData data = (PostAuthenticationData) session.getValue("sso.connector.postauthentication");
                        if (data != null) {
                            ConstraintsController cc = data.getConstraintsController();
                            if (cc != null && cc.getMode() == ConstraintsController.Mode.EVERYREQUEST) {
                                session.putValue("sso.connector.constraints", cc);
                            }
                        }
                        // The first method that logs the user in ends the loop; the remaining
                        // methods are not tried.
                        break;
                    }
                }
                enterInfo.setResult(authenticate);
            }
            session.removeAttribute("sso.connector.postauthentication");
        } finally {
            logger.mdcSet("bound.ssoauthentication", "false");
        }

    }


    // Also succeeds if a 'pipe' status is returned.

    /**
     * Tries to authenticate using the given method.
     *
     * @param authentication the authentication method to try
     * @param session        the weblet session
     * @param request        the authentication data
     * @param webletResponse the weblet response
     * @return True if the user is either registered and logged in or registered and now logged in
     */
    private boolean tryAuthentication(Authentication authentication, WebletSession session, WebletRequest request, WebletResponse webletResponse) {
        boolean result = false;

        logger.debug("enter {}", authentication.getAuthenticationMethodAlias());
        AuthenticationStatus authenticationStatus = authentication.authenticate(session, request, webletResponse);
        String authName = authentication.getAuthName();
        logger.debug("after authenticate status={} name={}", authenticationStatus, authName);
        // Proceeds only when the authenticator gave a name and the status is OK or PIPE. Any other
        // outcome returns false without touching the session or the request.
        if (authName != null &&
                (authenticationStatus == AuthenticationStatus.OK || authenticationStatus == AuthenticationStatus.PIPE)) {
            AuthenticationMethod authenticationMethod = authentication.getAuthenticationMethodAlias();
            String authPassword = authentication.getAuthPassword();
            // The project ID may be absent; it is then passed on as a null txProject.
            String authProject = request.getParameter("rdeProjectID");

            // The authenticator must have stored the post-authentication data by now, because it
            // and its registration configuration are used without a null check.
            PostAuthenticationData data = (PostAuthenticationData) session.getValue("sso.connector.postauthentication");
            ParameterHandler userRegistrationConfiguration = data.getUserRegistrationConfiguration();
            // The "create" registration parameter decides whether a user unknown to the system may
            // be created; it is also passed to the allowance check.
            boolean createUser = StringUtils.isPositive(userRegistrationConfiguration.getParameter("create"));

            boolean allowed = CookieHandler.isAuthenticationMethodAllowed(authName, authProject, authenticationMethod, session, createUser);
            logger.debug("isAuthenticationMethodAllowed: project={} allowed={}", authProject, allowed);
            if (allowed) {
                User sessionUser = session.getSessionUserData().getUser();
                // If the session is already logged in under exactly this login, nothing changes
                // and the result stays false. The later check compares logins ignoring case.
                if (sessionUser != null && sessionUser.getLogin() != null && sessionUser.getLogin().equals(authName)) {
                    logger.warn("current session have the same login.");
                } else {
                    if (sessionUser != null) {
                        logger.debug("closeSessionUser: user={}", sessionUser.getLogin());
                        // The old user is closed before the login parameters are set, so the
                        // session is not left logged in as someone else.
                        webletSessionPool.closeSessionUser(session);
                    }
                    // Rewrites the request so that handleLogin processes it like a login form
                    // carrying the method, login, optional password and project.
                    request.setParameter("txAuthMethod", authenticationMethod.name());
                    request.setParameter("txLogin", authName);
                    if (authPassword != null) {
                        request.setParameter("txPassword", authPassword);
                    }
                    request.setParameter("txProject", authProject);

                    // Forward the directory service, if it is specified
                    try {
                        String directoryService = data.getDirectoryService();
                        if (!StringUtils.isEmptyString(directoryService)) {
                            request.setParameter("txDirService", directoryService);
                        }

                        // The returned code chooses what follows. 0 means the user is updated from
                        // the SSO data, and -201 together with createUser means a new user is
                        // built, inserted and logged in again; both happen only if a parser is
                        // present.
                        int authResult = AuthenticationUtils.handleLogin(session, request, null, authenticationStatus, false);

                        if (data.getInlineFunctionParser() != null) {
                            InlineFunctionParser inlineFunctionParser = data.getInlineFunctionParser();
                            if (authResult == 0) {
                                logger.debug("updateUser: user={}", authName);
                                UserUtils.updateUserFromSSO(session.getUserParameterHandler(), inlineFunctionParser, userRegistrationConfiguration);
                            } else if (authResult == -201 && createUser) {
                                logger.debug("create user: user={}", authName);
                                // create user
                                User user = UserUtils.buildUserFromSSO(authName, inlineFunctionParser, userRegistrationConfiguration);
                                UserController userController = ControllerFactory.getUserController();
                                // The user is inserted before the second handleLogin, which needs
                                // the stored user to log in.
                                userController.insertUser(user);
                                // login after new user was created
                                AuthenticationUtils.handleLogin(session, request, null, authenticationStatus, false);
                            }
                        }

                        // Check authentication status
                        User currentUser = session.getSessionUserData().getUser();
                        // Success is confirmed from the session itself: the session user must now
                        // have the authenticated login, ignoring case, and an auth status of 3.
                        if (currentUser != null && authName.equalsIgnoreCase(currentUser.getLogin()) &&
                                BAO.User().getAuthStatus(currentUser) == 3) {
                            // Stored so that later requests from this logged-in session can
                            // recognise SAP ticket logins and re-run them in authenticate.
                            session.setAttribute("txAuthMethod", authentication.getAuthenticationMethodAlias());
                            logger.debug("set session value {}={}", data.getSessionAttributeName(), data.getSessionAttributeValue());
                            // The optional extra session attribute is set only when both its name
                            // and its value are non-empty.
                            if (!StringUtils.isEmptyString(data.getSessionAttributeName()) && !StringUtils.isEmptyString(data.getSessionAttributeValue())) {
                                session.setAttribute(data.getSessionAttributeName(), data.getSessionAttributeValue());
                            }
                            result = true;
                        }
                    } catch (Exception ex) {
                        // Any failure during login, update or creation is logged with the session
                        // and swallowed, so the method returns false.
                        logger.warn("Authenticator.tryAuthentication: session={}", ex, session);
                    }
                }
            } else {
                logger.warn("Authenticator.tryAuthentication: isAuthenticationMethodAllowed=false");
            }
        }
        return result;
    }


    // registered authentication methods are not tried in a sorted order
    @Override
    public boolean authenticateBySSOTicket(WebletSession session, WebletRequest request) {
        // An empty registry counts as success. Otherwise the result is that of the last class
        // tried, so with results true then false the method returns false.
        boolean result = authenticators.entrySet().isEmpty();

        for (Map.Entry<String, Class<? extends Authentication>> entry : authenticators.entrySet()) {
            Class<? extends Authentication> clazz = entry.getValue();
            try {
                // Each class needs an accessible no-argument constructor. If instantiation fails,
                // the class is logged and skipped, and result keeps its previous value.
                Authentication authObject = clazz.newInstance();
                // WebletResponse is not needed in this place
                result = tryAuthentication(authObject, session, request, null);
            } catch (InstantiationException e) {
                logger.fatal("Unable to instantiate an Authentication class:{}", e, clazz != null ? clazz.getName() : "Unknown class");
            } catch (IllegalAccessException e) {
                logger.fatal("Java Security problem", e);
            }
        }

        return result;
    }

}
