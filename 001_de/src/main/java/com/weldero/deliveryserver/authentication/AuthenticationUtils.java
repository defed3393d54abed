package com.weldero.deliveryserver.authentication;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.bb.base.SessionCacheUserData;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.config.ConfigurationException;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcher;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcherFactory;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletResponseImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.dynament.AuthenticationInlineFunctionParserDatas;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.Locale;

/**
 * Common methods for user authentication.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.15 $", name = "$Name: 11.0.0.329_201201102318 $")
public class AuthenticationUtils {

	/**
	 * Must run before a login by a non-Idea requestor. Until then parameterHandlerCacheService is
	 * null.
	 */
	public static void config(ServiceConfigContext context) {
		parameterHandlerCacheService = (ParameterHandlerCacheService) context.getService(SingletonEnum.PARAMETERHANDLERCACHE);
	}
	
	
	private static ParameterHandlerCacheService parameterHandlerCacheService;
	
	private static Logger userLogger = LoggerFactory.getLogger(BasicLoggerConstants.USER);
	
	/**
	 * do not throw if target parameters are missing
	 */
	private static final int FLAG_NOEX =              1;	
	/**
	 * read the target from the default parameters
	 */
	private static final int FLAG_DEFAULTVALUES =     2;
	/**
	 * if the target pages are missing, the project's login error pages may be shown
	 */
	private static final int FLAG_MAYSHOWERRORPAGE =  4;
	/**
	 * if no target document is available, we still may redirect to the caller
	 */
	private static final int FLAG_MAYREDIRECTTOCALLER =  8;
	/**
	 * called from logout: send an HTTP redirect instead of calling the weblet
	 */
	private static final int FLAG_FROM_LOGOUT = 16;

	/**
	 * Get User from login and password and perform authentication.
	 * 
	 * @param session Portal session.
	 * @param req Request parameters
	 * @param authUser newly created user object
	 * @param userPwd HTTP password
	 * @param project Caller PRJ ID
	 * @param hostAddr Remote IP address
	 * @param authMethod Authentication method in use
	 * @param externalAuthenticationStatus authentication result from external component if it has already been called, UNKNOWN otherwise
	 * @param servletServer server with running xchg server
	 * @param directoryService directory service to use for authentication
	 * @param sessionMultiplicityTpye session multiplicity type to be used, typically -2 for "use default"
	 * @param checkonly only performs a dry run of the authentication process, no modifications on session data are done, no login happens
	 * @return Error code
	 */
	public static int handleLogin(WebletSession session, 
								WebletRequestImpl req,
								User authUser, 
								String userPwd, 
								String project, 
						        String hostAddr, 
						        AuthenticationConstants.AuthenticationMethod authMethod, 
						        AuthenticationConstants.AuthenticationStatus externalAuthenticationStatus,
						        String servletServer,
						        String directoryService,
						        int sessionMultiplicityTpye,
						        boolean checkonly
						        ) {
		TimerLogger.TimerBlock block = TimerLogger.enterInfo(userLogger, "AuthenticationUtils.handleLogin", "");
		int errorCode = 0;
		try {
			User currentUser = session.getSessionUserData().getUser();
			if (currentUser != null) {
				WebletSessionPool.getInstance().closeSessionUser(session);
				AuthenticationUtils.noteStatusCodeAsUserAttribute(currentUser, -1);
			}
			try {
				IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH, "AuthenticateUser", authUser);
				if (req != null) {
					request.setValue("txRequestParams", (Serializable) req.getParameterTable());
					request.setValue("rdeRequestRelId", req.getParameter("rdeRequestRelId"));
				}
				if (authMethod != null) {
					request.setValue("txAuthMethod", authMethod);
					request.setValue("txExtstatus", externalAuthenticationStatus);
				}
				if (checkonly) {
					request.setValue("auth.checkonly", "yes");
				}
				
				if (project != null)
					request.setValue("txProject", project);
				if (userPwd != null)
					request.setValue("txPassword", userPwd);
				if (hostAddr != null) {
					request.setValue("remote_ip", hostAddr);
					request.setValue("reddot.ipmask.type", "reddot.ipmask.type.xchg");
				}
				if (!BasicStringTool.isEmptyString(directoryService)) {
					request.setValue("txDirService", directoryService); 
				}
				// The project is stored in the session before authentication, even when it is
				// null.
				session.putValue("rde-rd:idea.masterservlet.projectid", project); 
				IoletResponseImpl authResponse = MultiplicityHelper.handleAuthenticate(session, sessionMultiplicityTpye, request);
				Object authResult = authResponse.getValue();			
			
				if (authResult instanceof User) {
					User resultUser = (User) authResult;
					if (AuthenticationUtils.accessGranted(resultUser)) {
						/*
						 * check external directory services constraints here
						 */
						String dsservicelink = resultUser.getDirectoryServiceLink();
						boolean valid = true;
						// The two built-in repository names skip connector constraints. Any other
						// link is looked up as a registry attribute. For example, link "ldap1"
						// gives "reddot.idea.nds.ldap1". If there is no attribute, the login stays
						// valid.
						if (dsservicelink != null && ! "Internal Repository".equals(dsservicelink) && ! "RedDot LiveServer Repository".equals(dsservicelink)) {
							StringBuilder nds = new StringBuilder("reddot.idea.nds");
							nds.append('.');
							nds.append(dsservicelink);
							Attribute ndsattr = RegistryUtils.getAttribute(nds.toString());
							if (ndsattr != null) {
								Constraints constraints = ndsattr.getConstraints();
								valid = checkConnectorConstraints(constraints, resultUser, session, req);
							}
						}
						
						if (!valid) {
							errorCode = -301;
						}
						else {
							// A checkonly run leaves the session user data as it is but still
							// reports 0 when access would be granted.
							if (!checkonly) {
								// Idea requestors get fixed user data. All others get cached user
								// data backed by the service set in config, which is null until
								// config has run.
								if (session.getRequestorType().isIdea()) {
									SessionUserData sessionUserData = new SessionFixUserData(resultUser, session.getSessionUserData());
									WebletSessionUtils.setSessionUserData(session, sessionUserData);
								}
								else {
									UserParameterHandlerFetcher fetcher = UserParameterHandlerFetcherFactory.buildFetcher(resultUser);
									SessionCacheUserData sessionCacheUserData = new SessionCacheUserData(fetcher, parameterHandlerCacheService, session.getSessionUserData());
									WebletSessionUtils.setSessionUserData(session, sessionCacheUserData);
								}	
							}
							errorCode = 0;
						}
					} else {
						// access denied, derive the error code from the returned user
						if (resultUser.getForceNewPasswordOnLogin()) {
							// -303 marks a refused user who must set a new password on login.
							// Every other refusal gives -301.
							errorCode = -303;
						} else {
							errorCode = -301;
						}
					}
				} else {
					// errorcode was returned from server
					errorCode = AuthenticationUtils.getAuthIoletErrorCode(authResult);
				}
			} catch (Exception ex) {
				// Any failure while exchanging with the auth iolet is logged and reported as -501
				// instead of being rethrown.
				userLogger.log("", ex);
				errorCode = -501;
			}
			// Read the session user again, because a successful login above may have replaced the
			// session user data. Without a session user no status can be noted, and the result is
			// forced to -501 even after a successful authentication.
			currentUser = session.getSessionUserData().getUser();
			if (currentUser != null) {
				if (errorCode == -303) {
					AuthenticationUtils.noteStatusCodeAsUserAttribute(currentUser, 5);
				} else if (errorCode != 0) {
					AuthenticationUtils.noteStatusCodeAsUserAttribute(currentUser, 3);
				} else {
					AuthenticationUtils.noteStatusCodeAsUserAttribute(currentUser, 0);
				}
			} else {
				errorCode = -501;
			}

			userLogger.debug("Session User-Login: result-code={}", errorCode);
		}
		finally {
			// Timing is logged in finally, so it is also recorded when an exception escapes.
			TimerLogger.exit(block, errorCode);
		}
		return(errorCode);
	}

	/**
	 * Writes only while the stored code is still -1, so the first code noted after a reset wins
	 * and later calls are ignored. If the user has no such attribute, nothing happens. This is why
	 * the request-based handleLogin sets the attribute to -1 before each attempt.
	 */
	public static void noteStatusCodeAsUserAttribute(User aUser, int aCode) {
		Attributes attrs = BAO.User().getAttributes(aUser);
		Attribute attr = BAO.Attributes().getAttributeByNameNoEx(attrs, "reddot.xmaps.xauth.response.code");
		if (attr != null) {
			int currentCode = BasicStringTool.toInt(attr.getValue());
			if (currentCode == -1) {
				attr.setValue(Integer.toString(aCode));
			}
		}
	}
	
	/**
	 * Check if the user is allowed to perform the login.
	 * @param aUser User object
	 * @return true if access is allowed or (false) forbidden.
	 */
	public static boolean accessGranted(User aUser) {
		if (aUser == null) {
			return false;
		}

		// Only an auth status of 3 grants access. A null user is always refused.
		if (BAO.User().getAuthStatus(aUser) == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Get authentication errorcode from IAuth client
	 * 
	 * @param authResult Authentication result.
	 * @return Error code
	 */
	private static int getAuthIoletErrorCode(Object authResult) {
		// Results that are not an Integer, and status values not listed below, give -1. Statuses 4
		// and 6 both map to -201, and 7 maps to -302.
		int errorCode = -1;
		if (authResult != null && authResult instanceof Integer) {
			int status = ((Integer) authResult).intValue();
			switch (status) {
			case 4:
				errorCode = -201;
				break;
			case 6:
				errorCode = -201;
				break;
			case 7:
				errorCode = -302;
				break;
			default:
				break;
			}
		}

		return errorCode;
	}
	
	private static boolean checkConnectorConstraints(Constraints constraints, User resultUser, WebletSession session, WebletRequestImpl request) {
		boolean result = true;
		// Null or empty constraints always pass.
		if (constraints != null && ! constraints.constraintsIsEmpty()) {
			// The constraints are checked for the newly authenticated user, with inline functions
			// resolved from the current session and request.
			ConstraintsEvaluationContextImpl evalcontext = new ConstraintsEvaluationContextImpl(resultUser, null, session);
			evalcontext.setInlineFunctionParser(
					InlineFunctionUtils.createInlineFunctionParser(
							new AuthenticationInlineFunctionParserDatas( 
									new BasicInlineFunctionParserDatas(session, request), 
									resultUser
							)
					)
			);
			result = BAO.Constraints().grantRead(constraints, evalcontext);
		}
		return result;
	}


	/**
	 * Login user.
	 * 
	 * @param session  Session cookie.
	 * @param req Request entries
	 * @param resp for redirection of client
	 * @return Error code
	 * @throws Exception if any of sub function has failed
	 */
	public static int handleLogin(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp) throws Exception {	
		return(handleLogin(session, req, resp, AuthenticationConstants.AuthenticationStatus.UNKNOWN, false));
	}


	/**
	 * Login user.
	 * 
	 * @param session  Session cookie.
	 * @param req Request entries
	 * @param resp for redirection of client
	 * @param externalAuthenticationStatus authentication result from an external component, UNKNOWN otherwise
	 * @param checkonly only perform a dry run of the authentication(no session data are modified, no login happens)
	 * @return Error code
	 * @throws Exception if any of sub function has failed
	 */
	public static int handleLogin(WebletSession session, WebletRequestImpl req, WebletResponseImpl resp, 
								 AuthenticationConstants.AuthenticationStatus externalAuthenticationStatus,
								 boolean checkonly)
	throws Exception   {	

		// Get information from Login page
		int result = -501;
		String noRedirect = null;
		boolean accessGranted = false;
		// The login is captured before authenticating so the finally block can tell whether the
		// session identity changed.
		String previousLogin = session.getLogin();
		try {
			noRedirect = req.getParameter("txNoRedirect");
			String txLogin = req.getParameter("txLogin");
			Locale userLocale = LocaleUtils.newLocale(req.getParameter("txLanguage"));

			// Forward to IAuth for password checking.
			String project = req.getParameter("txProject");

			AuthenticationConstants.AuthenticationMethod authMethod = (AuthenticationConstants.AuthenticationMethod) EnumHelper.valueOf(AuthenticationConstants.AuthenticationMethod.class, req.getParameter("txAuthMethod"), null);
			String dirService = req.getParameter("txDirService");
			String password = req.getParameter("txPassword");
			// The password is taken out of the request parameters before the parameter table is
			// passed on as txRequestParams. It then reaches the auth request only as txPassword.
			req.removeParameter("txPassword");

			String logText = "1 User Authentication login=" + txLogin + " method=" + authMethod + " project=" + project;
			userLogger.log("{}", new Object[] { logText });
			User authUser = null;
			// reset the authentication response code of the current session user
			Attribute attr = BAO.Attribute().newAttribute("code", Integer.toString(-1));
			attr.setCisAutomatic(true);
			attr.setCisReserved(true);
			attr.setDontPersistValues(true);
			Attributes attrs = BAO.User().getAttributes(session.getSessionUserData().getUser());
			attr = BAO.Attributes().forceAttribute(attrs, "reddot.xmaps.xauth.response", attr);
			attr.setValue(Integer.toString(-1));

			// A login name is always required. The password may be empty only when
			// trustExternalAuthentication allows it. Otherwise status 1 is noted and the result
			// stays -501.
			if (!BasicStringTool.isEmptyString(txLogin) 
					&& (!BasicStringTool.isEmptyString(password) 
							|| trustExternalAuthentication(authMethod, externalAuthenticationStatus))){
				if (userLocale == null) {
					authUser = BAO.User().newUser(txLogin, password);
				} else {
					authUser = BAO.User().newUser(txLogin, password, userLocale);
				}
				// set the code reddot.xmaps.xauth.response.code in authUser to the default value -1 as well
				attr = BAO.Attribute().newAttribute("code", Integer.toString(-1));
				attr.setCisAutomatic(true);
				attr.setCisReserved(true);
				attr.setDontPersistValues(true);
				attrs = BAO.User().getAttributes(authUser);
				attr = BAO.Attributes().forceAttribute(attrs, "reddot.xmaps.xauth.response", attr);
				attr.setValue(Integer.toString(-1));

				// -2 selects the default session multiplicity.
				result = handleLogin(session, req, authUser, password, project, req.getHostAddress(), authMethod, externalAuthenticationStatus, req.getParameter("rdeServletServer"), dirService, -2, checkonly);
				accessGranted = (result == 0); 
				// Noting 5 again here has an effect only if the session user's code is still -1.
				if (result == -303) {
					AuthenticationUtils.noteStatusCodeAsUserAttribute(session.getSessionUserData().getUser(), 5);
				}
			} else {
				AuthenticationUtils.noteStatusCodeAsUserAttribute(session.getSessionUserData().getUser(), 1);
				userLogger.log("User Authentication login={} nothing changed", new Object[] { txLogin });
			}
		} finally {

			// Removing it again in finally makes sure the password leaves the request even if an
			// earlier step in the try block threw.
			req.removeParameter("txPassword");
			
			// User-related resources are freed only for sessions that are not new and that already
			// had a login which has now changed.
			if (!session.isNew()) {
				if (previousLogin != null && ! previousLogin.equals(session.getLogin())) {
					/* Free references to user related resources */
					WebletSessionPool.getInstance().freeReferencedRessources(session);
				}					
			}

		}
		// No redirect happens when txNoRedirect is positive or there is no response. A granted
		// login may fall back to the caller. A refused one reads the default targets and may show
		// the project's login error pages. Both set FLAG_NOEX, so missing targets do not throw.
		if (!BasicStringTool.isPositive(noRedirect) && resp != null) {
			redirectToRequestedUrl(session, req, resp, accessGranted ? FLAG_NOEX | FLAG_MAYREDIRECTTOCALLER : FLAG_NOEX | FLAG_DEFAULTVALUES | FLAG_MAYSHOWERRORPAGE);
		}
		return result;
	}

	/**
	 * Whether the result of an external component may replace the password check.
	 * 
	 * @param authMethod Authentication method in use
	 * @param externalAuthenticationStatus authentication result from external component if it has already been called, UNKNOWN otherwise
	 * @return true if the login may proceed without a password.
	 */
	private static boolean trustExternalAuthentication(AuthenticationConstants.AuthenticationMethod authMethod,
			AuthenticationConstants.AuthenticationStatus externalAuthenticationStatus) {
		boolean result = false;
		// SSO_COOKIE is trusted only when the external status is OK. The other listed methods are
		// trusted whatever the external status is, so for them an empty password is accepted.
		if ((AuthenticationConstants.AuthenticationStatus.OK == externalAuthenticationStatus &&
				AuthenticationConstants.AuthenticationMethod.SSO_COOKIE == authMethod)
				|| AuthenticationConstants.AuthenticationMethod.USER_DYNAMENT == authMethod
				|| AuthenticationConstants.AuthenticationMethod.API == authMethod
				|| AuthenticationConstants.AuthenticationMethod.EXTERNAL == authMethod
				|| AuthenticationConstants.AuthenticationMethod.SAP_TICKET == authMethod
				|| AuthenticationConstants.AuthenticationMethod.SSOTICKET == authMethod) {
			result = true;
		}
		return result;
	}

	/**
	 * Redirects to the target page given by the request parameters, or back to the caller.
	 * 
	 * @param session PortalSession
	 * @param request RequestBean
	 * @param response ResponseBean
	 * @param flags combination of the FLAG_* values
	 * @throws Exception if target parameters are missing or the redirect fails
	 */
	public static void redirectToRequestedUrl(WebletSession session, WebletRequestImpl request,
			WebletResponseImpl response, int flags) throws Exception {
		String projectModel;
		String xslModel;
		String xmlModel;
		if ((flags & FLAG_DEFAULTVALUES) == 0) {
				/*
				 * Get the projectModel for target (redirect).
				 */
				projectModel = request.getParameter("txProject");
				xslModel = request.getParameter("txXsl");
				xmlModel = request.getParameter("txXml");
		}
		else {
				/*
				 * Get the projectName for target (redirect).
				 */
				projectModel = request.getParameter("txProjectDefault");
				if (projectModel == null) {
					projectModel = request.getParameter("txProject");
				}
				xslModel = request.getParameter("txXslDefault");
				xmlModel = request.getParameter("txXmlDefault");
		}
		// Without FLAG_NOEX, a missing project, stylesheet or document throws
		// ConfigurationException. Logout passes only FLAG_FROM_LOGOUT, so it throws when any of
		// these is missing.
		if ((flags & FLAG_NOEX) == 0) {
			CisResourceBundle rsrc = session.getResourceBundle();
			if (BasicStringTool.isEmptyString(projectModel)) {
				throw new ConfigurationException("XRD8003E", rsrc.get("XRD8003E"));
			}
			if (BasicStringTool.isEmptyString(xslModel)) {
				throw new ConfigurationException("XRD8004E", rsrc.get("XRD8004E"));
			}
			if (BasicStringTool.isEmptyString(xmlModel)) {
				throw new ConfigurationException("XRD8005E", rsrc.get("XRD8005E"));
			}
		}
		// If either the stylesheet or the document is null, both are replaced by the project's
		// login error pages. Empty strings do not trigger this.
		if ((flags & FLAG_MAYSHOWERRORPAGE) != 0 && (xmlModel == null || xslModel == null)) {
			// use the project's login error pages
			/*
			 * Get the xslName,xmlName for target (redirect).
			 */
			Project project = ProjectPropertyUtils.getProject(projectModel);
			xslModel = project.getParameterHandler().getParameter("login.error.stylesheet");
			xmlModel = project.getParameterHandler().getParameter("login.error.document");
		}

		// With FLAG_MAYREDIRECTTOCALLER, a missing document sends the client back to the caller
		// instead of to a built URL.
		if (projectModel != null && xslModel != null && (xmlModel != null || (flags & FLAG_MAYREDIRECTTOCALLER) == 0)) {
			if (projectModel == null) {
				projectModel = ProjectPropertyUtils.getDefaultProject();
			}
			String url = null;
			// build URL from scratch, do not copy from the request
			if (ProjectPropertyUtils.getProjectUniquess(projectModel)) {
				url = session.buildUrl("xchg", 
						projectModel + "/" + 
						xslModel + "/" + 
						xmlModel + "?" +
						"txNoCookieAuth" + "=" + "yes");
			}
			else {
				String xslXmlSeparator = ProjectPropertyUtils.getXslXmlSeparator();
				url = session.buildUrl("xchg", 
						projectModel + "/" + 
						xslModel + "/" + 
						xslXmlSeparator + "/" + 
						xmlModel + "?" +
						"txNoCookieAuth" + "=" + "yes");
			}

			// The URL always carries a query already, so the admin session id is appended with
			// "&".
			if (session.getAdminSid() != null) {
				url += "&" + "rdeAdminSessionId" + "=" + session.getAdminSid();
			}
			// Logout answers with an HTTP redirect. Login calls the target weblet directly within
			// the same response.
			if ((flags & FLAG_FROM_LOGOUT) > 0) {
				response.sendRedirect(url);
			}
			else {
				response.callWeblet(session, request, response, url);
			}
		} else {
			if ((flags & FLAG_FROM_LOGOUT) > 0) {
				response.redirectToCaller();
			}
			else {
				response.redirectToCaller(session, request, response);
			}
		}
	}

	/**
	 * Logout user, optionally expire the authentication cookie and redirect to the requested page.
	 * 
	 * @param session PortalSession
	 * @param req RequestBean
	 * @param response ResponseBean
	 * @throws Exception (IO error)
	 */
	public static void handleLogout(WebletSession session, WebletRequestImpl req, WebletResponseImpl response)
	throws Exception   {

		TimerLogger.TimerBlock block = TimerLogger.enterInfo(userLogger, "AuthenticationUtils.handleLogout", "");
		try {
			/*
			 * Free references to user related resources 
			 */
			WebletSessionPool.getInstance().anonymizeSession(session);
			/*
			 * If requested, expire the authentication cookie
			 */
			String authCookie = req.getParameter("login-cookie");
			if ("expire".equals(authCookie)) {
				String projectId = req.getParameter("txProject");
				
				req.setParameter("rde-rd:cookie-path-weblet", "xchg");
				CookieHandler.getInstance().expireAuthCookie(session, req, projectId);
			}

			redirectToRequestedUrl(session, req, response, FLAG_FROM_LOGOUT);
		}
		finally {
			TimerLogger.exit(block, "");
		}
	}


}
