/*
 * Runs pluggable single sign on methods for each incoming request and logs the session in as the
 * user they name. internConfig turns a configured, comma-separated list of method names into the
 * static methodOrder, and authenticate walks that order for anonymous users until
 * tryAuthentication reports success. Each method hands data to tryAuthentication through the
 * session value "sso.connector.postauthentication", which authenticate clears before each attempt,
 * after a success and at its end. For users who are already logged in, authenticate enforces a
 * ConstraintsController stored under "sso.connector.constraints" and re-checks a session logged in
 * by SAP_TICKET. calculateLogin maps an external login name to a local one.
 */
package com.weldero.deliveryserver.authentication;

import com.weldero.deliveryserver.authentication.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.AuthenticationConstants.AuthenticationStatus;
import com.weldero.deliveryserver.authentication.external.ExternalAuthentication;
import com.weldero.deliveryserver.authentication.sso.CmsSSOAuthentication;
import com.weldero.deliveryserver.constraints.ConstraintsController;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.user.UserController;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.RequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.rendering.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the single sign on configuration and triggers the authentication
 * processes
 */
@RevisionInfo(revision = "$Revision: 1.21 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Authenticator {

  /**
   * Logger for this class
   */
  private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.USER);

  /**
   * AuthenticationMethodes in the order in which they will be tried
   */
  private static AuthenticationMethod[] methodOrder = new AuthenticationMethod[] { 
    AuthenticationMethod.EXTERNAL,
    AuthenticationMethod.CPS_COOKIE, 
    AuthenticationMethod.SAP_TICKET,
    AuthenticationMethod.SSOTICKET};

  /**
   * Does the initial configuration.
   */
  public static void config(final ServiceConfigContext context) {
    internConfig(context);
  }

  /**
   * Private constructor to prevent external instantiation.
   */
  private Authenticator() {
  };

  /**
   * Does the configuration
   */
  public static void internConfig(final ServiceConfiguration context) {
    // The default lists the same four methods in the same order as the static initializer, so
    // leaving the property unset keeps the built-in order.
    final String authenticationMethodOrder = context.getProperty("reddot.authentication.methods",
        "EXTERNAL,CPS_COOKIE,SAP_TICKET,SSOTICKET");

    final List<AuthenticationMethod> methods = new ArrayList<AuthenticationMethod>();
    // Each comma-separated token is looked up as an enum constant, and tokens for which EnumHelper
    // returns the null default are dropped. Duplicate tokens are kept, so a method can be tried
    // twice per request.
    for (final String authenticationMethod : authenticationMethodOrder.split("\\,")) {
      final AuthenticationMethod method = (AuthenticationMethod) EnumHelper.valueOf(AuthenticationMethod.class,
          authenticationMethod, null);
      if (method != null) {
        methods.add(method);
      }
    }

    // If no token maps to a method, the current methodOrder stays in force rather than being
    // replaced by an empty array.
    if (methods.size() > 0) {
      methodOrder = methods.toArray(new AuthenticationMethod[methods.size()]);
    }

    // This runs on every config and reconfig call, whether or not SAP_TICKET is in the order.
    SapSsoAuthentication.staticInit(context);
  }

  /**
   * Does the re-configuration
   */
  public static void reconfig(final ServiceConfiguration context) {
    // Reconfiguration goes through the same path as the first configuration, so it replaces the
    // whole order and re-runs staticInit.
    internConfig(context);
  }

  /**
   * Initiates the single sign on process. The configured authentication
   * methods are tried in order for anonymous users.
   * 
   * After the authentication process, a {@link ConstraintsController} object
   * might have been kept in the weblet session, to bind the user to
   * certain areas of the application.
   * In this case an access denied error is thrown,
   * if the constraints are not met by the request.
   * 
   */
  public static void authenticate(final WebletSession session,
      final WebletRequestImpl request) {
    // IDEA-type weblets, and requests whose txNoCookieAuth parameter StringUtils counts as
    // positive, skip all single sign on handling; only the cleanup at the end runs for them.
    if (request.getRequestData().getWeblet().getWebletType() != WebletInterface.WebletType.IDEA) {
      final String noCookieAuthenticationRequest = request.getParameter("txNoCookieAuth");
      if (!StringUtils.isPositive(noCookieAuthenticationRequest)) {
        if (BAO.User().isAnonymous(session.getSessionUserData().getUser())) {
          // The first method that succeeds ends the call through the return below, so later
          // methods are not tried. If all of them fail, control falls through to the final
          // cleanup.
          for (final AuthenticationMethod method : methodOrder) {
            // Clearing the value before each attempt means tryAuthentication only sees data that
            // the current method stored, never data left by an earlier method.
            session.removeAttribute("sso.connector.postauthentication");

            boolean authenticate = false;
            switch (method) {
              // here you can insert additional authentications if you need
            case EXTERNAL:
              final ExternalAuthentication auth3 = new ExternalAuthentication();
              authenticate = tryAuthentication(auth3, session, request);
              break;
            case CPS_COOKIE:
              final CisAuthentication auth = new CisAuthentication();
              authenticate = tryAuthentication(auth, session, request);
              break;
            case SAP_TICKET:
              final SapSsoAuthentication auth1 = new SapSsoAuthentication();
              authenticate = tryAuthentication(auth1, session, request);
              break;
            case SSOTICKET:
              final CmsSSOAuthentication auth2 = new CmsSSOAuthentication();
              authenticate = tryAuthentication(auth2, session, request);
              break;
            default:
              break;
            }

            if (authenticate == true) {
              final PostAuthenticationData data = (PostAuthenticationData) session
                  .getValue("sso.connector.postauthentication");
              // Only a controller in EVERYREQUEST mode is kept for later requests, where the
              // branch below checks it once the user is no longer anonymous. Controllers in any
              // other mode are dropped together with the post-authentication data.
              if (data != null) {
                final ConstraintsController cc = data.getConstraintsController();
                if ((cc != null) && (cc.getMode() == ConstraintsController.Mode.EVERYREQUEST)) 
                {
                  session.putValue("sso.connector.constraints", cc);
                }
              }

              session.removeAttribute("sso.connector.postauthentication");
              return;
            }
          }
        } else {
          final ConstraintsController cc = (ConstraintsController) session
              .getValue("sso.connector.constraints");
          // When the stored constraints reject the request, the home and current URLs are recorded
          // and the exception leaves authenticate, so the cleanup at its end does not run for this
          // request.
          if ((cc != null) && (cc.check(request) == false)) {
            RequestUtils.setDefaultHomeURL(session, request);
            RequestUtils.setCurrentURL(session, request);
            throw new RenderingUtils.XmlExchangeException("access denied");
          }

          // is this the correct authentication
          final AuthenticationMethod method = (AuthenticationMethod) session
              .getAttribute("txAuthMethod");
          // A session logged in through SAP_TICKET has its ticket checked again on every request,
          // and the result is ignored. tryAuthentication only logs in again when the ticket names
          // a login different from the session user's.
          if (method != null) {
            switch (method) {
              // here you can insert additional authentications if you need
            case SAP_TICKET:
              final SapSsoAuthentication auth1 = new SapSsoAuthentication();
              tryAuthentication(auth1, session, request);
              break;
            default:
              break;
            }
          }
        }
      }
    }
    session.removeAttribute("sso.connector.postauthentication");
  }

  /**
   * Tries an authentication
   *
   */
  public static boolean tryAuthentication(final Authentication authentication,
      final WebletSession session,
      final WebletRequestImpl request) {
    // Stays false unless a login happened here and the session afterwards holds the user with
    // authName's login and auth status 3. This includes the case where the session user's login
    // already equals authName, since no login is done then.
    boolean result = false;
    // call one of the configured authentications
    final AuthenticationStatus authenticationStatus = authentication.authenticate(session,
        request);
    // Both OK and PIPE count as success. Any other status, or a null name, returns false without
    // touching the session or the request.
    final String authName = authentication.getAuthName();

    // if authentication successful
    if ((authName != null) && ((authenticationStatus == AuthenticationStatus.OK) || (authenticationStatus == AuthenticationStatus.PIPE))) {
      // get authenticationMethod, username, password, projectid
      final AuthenticationMethod authenticationMethod = authentication
          .getAuthenticationMethodAlias();

      final String authPassword = authentication.getAuthPassword();

      final String authProject = request.getParameter("rdeProjectID");

      // This is the data the method stored while it ran authenticate. It is dereferenced on the
      // next line, so a method that reports OK or PIPE must have stored one.
      final PostAuthenticationData data = (PostAuthenticationData) session
          .getValue("sso.connector.postauthentication");
      final ParameterHandler userRegistrationConfiguration = data
          .getUserRegistrationConfiguration();
      
      // The "create" flag is used twice: it is passed to the permission check, and it decides
      // whether an unknown user is inserted after a -201 login result.
      final boolean createUser = StringUtils.isPositive(userRegistrationConfiguration.getParameter("create"));

      final boolean allowed = 
        CookieHandler.isAuthenticationMethodAllowed( 
          authName, 
          authProject, 
          authenticationMethod, 
          session, 
          createUser 
        );
      
      if (allowed) {

        final User sessionUser = session.getSessionUserData().getUser();
        // The login name is compared case-sensitively here, while the success check below ignores
        // case. A session user with a different login has that user closed before the new login.
        if ((sessionUser == null) || (sessionUser.getLogin() == null) || (sessionUser.getLogin().equals(authName) == false)) {
          if (sessionUser != null) { WebletSessionPool.getInstance().closeSessionUser(session); };
          // set parameter on request
          request.setParameter("txAuthMethod", authenticationMethod.name());
          request.setParameter("txLogin", authName);

          // txPassword is set only when the method supplied a password; otherwise any txPassword
          // already on the request is left as it is.
          if (authPassword != null) {
            request.setParameter("txPassword", authPassword);
          }
          request.setParameter("txProject", authProject);
          request.setParameter("txNoRedirect", "yes");

          try {

            // Handle the login directly.
            final String directoryService = data.getDirectoryService();
            if (!StringUtils.isEmptyString(directoryService)) {
              request.setParameter("txDirService", directoryService);
            }

            // The result code of handleLogin chooses the registration step below. That step runs
            // only when the post-authentication data carries an InlineFunctionParser.
            final int authResult = AuthenticationUtils.handleLogin(session, request, null,
                authenticationStatus, false);

            if (data.getInlineFunctionParser() != null) {

              final InlineFunctionParser inlineFunctionParser = data.getInlineFunctionParser();

              // if the login could not be processed because the user
              // does not exist in the system, add this user
              if (authResult == 0) {
                // A result of 0 updates the stored user data from the single sign on values, using
                // the session user's parameter handler.
                UserUtils.updateUserFromSSO(
                  session.getUserParameterHandler(),
                  inlineFunctionParser, 
                  userRegistrationConfiguration);                    
              } 
              else 
              if ((authResult == -201) && createUser)
              {
                // Now build the user and store in the directory.
                final User user = UserUtils.buildUserFromSSO(authName, inlineFunctionParser, userRegistrationConfiguration);

                // store the user in the directory;
                final UserController userController = ControllerFactory.getUserController();
                // A result of -201 with the create flag set inserts a user built from the single
                // sign on values and then runs handleLogin again. The second result is ignored,
                // and success is judged by the session check below.
                userController.insertUser(user);
                
                // Now try the login again
                AuthenticationUtils.handleLogin(session, request, null, authenticationStatus,false);
              }

            }

            final User currentUser = session.getSessionUserData().getUser();

            // For example, with authName "Admin" and a session user whose login is "admin" and
            // whose auth status is 3, the check passes and the result becomes true.
            if ((currentUser != null) && authName.equalsIgnoreCase(currentUser.getLogin()) &&
                (BAO.User().getAuthStatus(currentUser) == 3))
            { 
              // authenticate reads this attribute on later requests to decide whether to re-check
              // the ticket.
              session.setAttribute("txAuthMethod", authentication.getAuthenticationMethodAlias());

              // The extra attribute is set only when both its name and its value are non-empty.
              // CisAuthentication, for example, supplies "auth_type" and "COOKIE".
              if (!StringUtils.isEmptyString(data.getSessionAttributeName())
                  && !StringUtils.isEmptyString(data.getSessionAttributeValue())) 
              {
                session.setAttribute(data.getSessionAttributeName(), data.getSessionAttributeValue());
              }
              result = true;
            }
          } 
          catch (final Exception ex)
          {
            // Any exception from the login or the registration is only logged, so the result stays
            // false. The request parameters set above remain on the request.
            logger.warn("Authenticator.tryAuthentication: session={}", ex, new Object[] { session });
          }
        }
      } 
      else { logger.warn("Authenticator.tryAuthentication: isAuthenticationMethodAllowed=false", new Object[0]); }
    }
    return result;
  }

  /**
   * Calculates the user login name
   *
   */
  public static String calculateLogin(final ParameterHandler configuration,
      final String loginName,
      final InlineFunctionParser inlineFunctionParser) {

    // The attribute lookup wins first, then the login expression; otherwise the login name passed
    // in is returned unchanged.
    String result = loginName;

    //1. first test for userconfiguration.loginUserAttr
    //check if a user can be found in  the Reddot database holding the reference to the final login name
    User user = null;
    // The configured value is itself expanded by the parser and names the user attribute that must
    // hold loginName. If a user is found, that user's login is returned.
    String userLookup = configuration.getParameter("userconfiguration.loginUserAttr");
    if (!BasicStringTool.isEmptyString(userLookup)) 
    {
      userLookup = inlineFunctionParser.replaceInlineExpression(userLookup);
      final UserManager manager = ManagerFactory.getUserManager();
      user = manager.readUserByAttribute(DBIdent.RDEUSER, null, userLookup, loginName);
    }

    if (user != null) 
    {
      return user.getLogin();
    }
    
    //2. using inline function expression
    final String loginExpression = configuration.getParameter("userconfiguration.loginExpression");
    // An expression that expands to an empty string falls back to loginName. For example, with
    // loginName "jsmith" and an empty expansion, "jsmith" is returned.
    if (!BasicStringTool.isEmptyString(loginExpression))
    {
      final String value = inlineFunctionParser.replaceInlineExpression(loginExpression);      
      if (!StringUtils.isEmptyString(value)) {
        result = value;
        return result;
      }
    }
    
    return result;
  }
}
