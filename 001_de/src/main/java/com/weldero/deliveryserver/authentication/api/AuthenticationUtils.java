package com.weldero.deliveryserver.authentication.api;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.OtdsAuthConfigurationAction;
import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.otds.OtdsException;
import com.weldero.otds.client.OtdsClient;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.bb.base.SessionCacheUserData;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache.IoletAlias;
import de.elvotec.idea.bb.client.WebletSessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcher;
import de.elvotec.idea.bb.user.UserParameterHandlerFetcherFactory;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.dynament.AuthenticationInlineFunctionParserDatas;

import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AuthenticationUtils {
	private final static String OTDS_PARAM_USERNAME = "otds_username";
	private final static String OTDS_PARAM_PASSWORD = "otds_password";
    private final static String OTDS_PARAM_RFA = "RFA";
	private final static String OTDS_PREFIX = "otdsws/login";
	
	private static final Set<AuthenticationMethod> TRUSTEDAUTHENTICATIONS = EnumSet.of(AuthenticationMethod.SSO_COOKIE, AuthenticationMethod.USER_DYNAMENT, AuthenticationMethod.API, AuthenticationMethod.EXTERNAL, AuthenticationMethod.SAP_TICKET, AuthenticationMethod.SSO_OTDS, AuthenticationMethod.SSOTICKET);
    private static ParameterHandlerCacheService parameterHandlerCacheService;
    private static WebletSessionPool webletSessionPool;
    private static WebletSessionHelper webletSessionHelper;
    private static DBDataStore dataStore;

    private AuthenticationUtils() {
    }
    
    public static void config(ServiceConfigContext context) {
        parameterHandlerCacheService = context.getService(ParameterHandlerCacheService.class);
        webletSessionPool = context.getService(WebletSessionPool.class);
        webletSessionHelper = DSHelperProvider.get(WebletSessionHelper.class);
        dataStore = context.getService(DBDataStore.class);
    }
    
	private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

    /**
     * verify username and password
     * @return error code (<code>0</code> = ok)
     */
    public static int handleLogin(WebletSession session, DSWebletRequest req, String login, String userPwd, String project, String hostAddr, AuthenticationMethod authMethod, AuthenticationStatus externalAuthenticationStatus, String servletServer, String directoryService, int sessionMultiplicityTpye, boolean checkonly) {  // NOSONAR
        int errorCode = 0;
        if (session.getCacheType() == WebletSessionPoolType.IDEA) {
            throw new UnsupportedOperationException("idea session");
        }
        userLogger.mdcSet("bound.authentication", "true");
        try (TimerLogger.TimerBlock tb = TimerLogger.enterInfo(userLogger, "AuthenticationUtils.handleLogin", "login={}, project={}, hostAddr={}, authMethod={}, externalAuthenticationStatus={}, servletServer={}, directoryService={}, sessionMultiplicityTpye={}, checkonly={}", login, project, hostAddr, authMethod, externalAuthenticationStatus, servletServer, directoryService, sessionMultiplicityTpye, checkonly)) {

            ParameterHandler userParameterHandler = session.getSessionUserData().getUserParameterHandler();
            webletSessionPool.closeSessionUser(session);
            // clear old result from last authentication process
            noteStatusCodeAsUserAttribute(userParameterHandler, -1);

            try {
                IoletRequest request = new IoletRequestImpl(IoletAlias.IAUTH, "AuthenticateUser", login);
                if (req != null) {
                    request.setParameter("txRequestParams", (Serializable) req.getParameterTable());
                    request.setParameter("rdeRequestRelId", req.getParameter("rdeRequestRelId"));
                }
                if (authMethod != null) {
                    request.setParameter("txAuthMethod", authMethod);
                    request.setParameter("txExtstatus", externalAuthenticationStatus);
                }
                if (checkonly || !session.isPublicId()) {
                    request.setParameter("auth.checkonly", "yes");
                }
                if (project != null) {
                    request.setParameter("txProject", project);
                }
                if (userPwd != null) {
                    request.setParameter("txPassword", userPwd);
                }
                if (hostAddr != null) {
                    request.setParameter("remote_ip", hostAddr);
                    request.setParameter("reddot.ipmask.type", "reddot.ipmask.type.xchg");
                }
                if (!BasicStringTool.isEmptyString(directoryService)) {
                    request.setParameter("txDirService", directoryService);
                }
                session.putValue("rde-rd:idea.masterservlet.projectid", project);

                IoletResponse authResponse = MultiplicityHelper.handleAuthenticate(session, sessionMultiplicityTpye, request);
                Object authResult = authResponse.getValue();

                if (authResult instanceof User) {
                    User resultUser = (User) authResult;
                    if (BAO.User().getAuthStatus(resultUser) == 3) {
                        String dsservicelink = resultUser.getDirectoryServiceLink();
                        boolean valid = true;
                        if (dsservicelink != null && !"Internal Repository".equals(dsservicelink) && !"RedDot LiveServer Repository".equals(dsservicelink)) {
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
                        } else {
                            if (!checkonly && session.isPublicId()) {
                                UserParameterHandlerFetcher fetcher = UserParameterHandlerFetcherFactory.buildFetcher(resultUser);
                                SessionCacheUserData sessionCacheUserData = new SessionCacheUserData(fetcher, parameterHandlerCacheService, session.getSessionUserData());
                                webletSessionHelper.setSessionUserData(session, sessionCacheUserData);
                            }
                            errorCode = 0;
                        }
                    } else if (resultUser.getForceNewPasswordOnLogin()) {
                        errorCode = -303;
                    } else {
                        errorCode = -301;
                    }
                } else { // other errors from authenticate iolet
                    errorCode = getAuthIoletErrorCode(authResult);
                }

                userParameterHandler = session.getSessionUserData().getUserParameterHandler();
                if (errorCode == -303) {
                    noteStatusCodeAsUserAttribute(userParameterHandler, 5);
                } else if (errorCode != 0) {
                    if (authResult instanceof Integer && authMethod != AuthenticationMethod.CPS_COOKIE) {
                        int authStatus = ((Number) authResult).intValue();
                        if (authStatus == 7) {
                            UserUpdateUtils.incrIllegalLoginCounter(login);
                        }
                    }
                    noteStatusCodeAsUserAttribute(userParameterHandler, 3);
                } else {
                    noteStatusCodeAsUserAttribute(userParameterHandler, 0);
                }
            } catch (Exception ex) {
                userLogger.info("", ex);
                errorCode = -501;
            }
            userLogger.debug("Session User-Login: result-code={}", errorCode);
            tb.setResult(errorCode);
        } finally {
            userLogger.mdcSet("bound.authentication", "");
        }
        return errorCode;
    }

    public static void noteStatusCodeAsUserAttribute(ParameterHandler parameterHandler, int aCode) {
        final String value = parameterHandler.getParameter("reddot.xmaps.xauth.response.code");
        if (!StringUtils.isEmptyString(value)) {
            if (StringUtils.toInt(value, -1000) == -1) {
                parameterHandler.setParameter("reddot.xmaps.xauth.response.code", Integer.toString(aCode));
            }
        }
    }

    private static int getAuthIoletErrorCode(Object authResult) {
        int errorCode;
        errorCode = -1;
        if (authResult instanceof Integer) {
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

    private static boolean checkConnectorConstraints(Constraints constraints, User resultUser, WebletSession session, DSWebletRequest request) {
        boolean result = true;
        if (constraints != null && !constraints.constraintsIsEmpty()) {
            ConstraintsEvaluationContextImpl evalcontext = new ConstraintsEvaluationContextImpl(resultUser, null);
            evalcontext.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new AuthenticationInlineFunctionParserDatas(new SessionWebletRequestInlineFunctionDatas(session, request), resultUser)));
            result = BAO.Constraints().grantRead(constraints, evalcontext);
        }
        return result;
    }

    public static int handleLogin(WebletSession session, DSWebletRequest req, DSWebletResponse resp) throws Exception { // NOSONAR
        return handleLogin(session, req, resp, AuthenticationStatus.UNKNOWN, false);
    }

    public static int handleLogin(WebletSession session, WebletRequest request, DSWebletResponse resp, AuthenticationStatus externalAuthenticationStatus, boolean checkonly) throws Exception { // NOSONAR
        DSWebletRequest req = (DSWebletRequest) request;
        int result = -501;
        String previousLogin = session.getLogin();
        try {
            // get credentials
            String userLogin = req.getParameter("txLogin");
            String prjID = req.getParameter("txProject");
            AuthenticationMethod authMethod = EnumHelper.valueOf(AuthenticationMethod.class, req.getParameter("txAuthMethod"), null);
            String dirService = req.getParameter("txDirService");

            String userPassword = req.getParameter("txPassword");
            req.removeParameter("txPassword");
            userLogger.info("1 User Authentication login={} method={} project={}", userLogin, authMethod, prjID);
            // reset the last authentication status code
            session.getSessionUserData().getUserParameterHandler().setParameter("reddot.xmaps.xauth.response.code", Integer.toString(-1));

            if (BasicStringTool.isEmptyString(userLogin) || (BasicStringTool.isEmptyString(userPassword) && !trustExternalAuthentication(authMethod, externalAuthenticationStatus))) {
                noteStatusCodeAsUserAttribute(session.getSessionUserData().getUserParameterHandler(), 1);
                userLogger.info("User Authentication login={} nothing changed", userLogin);
            } else {
                result = handleLogin(session, req, userLogin, userPassword, prjID, req.getHostAddress(), authMethod, externalAuthenticationStatus, req.getParameter("rdeServletServer"), dirService, -2,
                        checkonly);
                if (result == -303) {
                    noteStatusCodeAsUserAttribute(session.getSessionUserData().getUserParameterHandler(), 5); 
                }
            }
        } finally {
            req.removeParameter("txPassword");
            if (!session.isNew() && previousLogin != null && !previousLogin.equals(session.getLogin())) {
                webletSessionPool.freeReferencedRessources(session);
            }
        }
        return result;
    }

    private static boolean trustExternalAuthentication(AuthenticationMethod authMethod, AuthenticationStatus externalAuthenticationStatus) {
        boolean result = false;
        if (externalAuthenticationStatus == AuthenticationStatus.OK && TRUSTEDAUTHENTICATIONS.contains(authMethod)) {
            result = true;
        }
        return result;
    }

    public static String calculateLogin(ParameterHandler configuration, String loginName, InlineFunctionParser inlineFunctionParser) {
        String result = loginName;
        User user = null;
        String userLookup = configuration.getParameter("userconfiguration.loginUserAttr");
        if (!BasicStringTool.isEmptyString(userLookup)) {
            userLookup = inlineFunctionParser.replaceInlineExpression(userLookup);
            UserManager manager = ManagerFactory.getUserManager();
            user = manager.readUserByAttribute(DBIdent.RDEUSER, null, userLookup, loginName);
        }
        if (user != null) {
            result = user.getLogin();
        } else {
            String loginExpression = configuration.getParameter("userconfiguration.loginExpression");
            if (!BasicStringTool.isEmptyString(loginExpression)) {
                String value = inlineFunctionParser.replaceInlineExpression(loginExpression);
                if (!StringUtils.isEmptyString(value)) {
                    result = value;
                }
            }
        }
        return result;
    }



    public static OtdsAuthenticationConfiguration getOtdsConfiguration() {
        OtdsAuthenticationConfiguration otdsConfiguration = dataStore.get(OtdsAuthenticationConfiguration.class);  
        return otdsConfiguration;
    }
    
    public static void resetOtdsConfiguration() {
        dataStore.clear(OtdsAuthenticationConfiguration.class);
        ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();        
        actionNotification.add(new OtdsAuthConfigurationAction());
        ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
    }
    
    public final static int TEST_OTDS_OK = 0;
    public final static int TEST_OTDS_ERROR_MISCONFIGURED_GENERAL = 4710;
    public final static int TEST_OTDS_ERROR_MISCONFIGURED_NOAUTHENTICATOR = 4711;
    public final static int TEST_OTDS_ERROR_MISCONFIGURED_MISSINGPARAMETER = 4712;

	/**
	 * query probe(dummy) request from OTDS instance to test/verify/check connectivity and missing secret for
	 * decryption.
	 * 
	 * @param config
	 *            the OTDS configuration to test
	 * @return the test result with activation state, error code and message
	 */
	public static OtdsAuthenticationConfiguration.TestResult testOtdsAuthenticationConfiguration(OtdsAuthenticationConfiguration config) {
	    com.weldero.deliveryserver.authentication.api.OtdsAuthenticationConfiguration.TestResult result;
	
		final byte[] authKey = config.getAuthenticator();
		final boolean desKeyExists = (null != authKey);

		if (StringTool.isEmptyString(config.getWsdlUrl())) {
			result = new OtdsAuthenticationConfiguration.TestResult(null, TEST_OTDS_ERROR_MISCONFIGURED_MISSINGPARAMETER, "Missing OTDS URL.");
		} else if (StringTool.isEmptyString(config.getResourceId())) {
			result = new OtdsAuthenticationConfiguration.TestResult(null, TEST_OTDS_ERROR_MISCONFIGURED_MISSINGPARAMETER, "Missing OTDS Resource Identifier.");
		} else if (!desKeyExists) {
			result = new OtdsAuthenticationConfiguration.TestResult(null, TEST_OTDS_ERROR_MISCONFIGURED_NOAUTHENTICATOR, "Locally stored authenticator is missing.");
		} else {
			try {
				OtdsClient client = config.createOtdsClient();
				final boolean activated = client.isActivated();
				if (activated) {
					result = new OtdsAuthenticationConfiguration.TestResult(activated, TEST_OTDS_OK, "OK");
				} else {
					int errorCode = TEST_OTDS_ERROR_MISCONFIGURED_GENERAL;
					String errorMsg = "unknown";
					String outdatedTicket = "*VER2*ABRVjIPuLpClyRoqqkYSfgraKR4CkQAQOyjtznOCacobAHmzMcIpWwGwDtY-6ZsCw2hSfrdeTKD11FAhsjFWXWgCXrVEQDi7e3q6vbGmvi5Ah7uei0pWuwcZxo4C_CnPRgxK6BE7wXm8FqShhg_BfT2Z_Xng_z0BeVTivgRu2cc_mleTM2vrMu7vLATySFES-6KfyQYS-sc2_f8Xjm4H8POVdORE3Vgwk-fXTcydIIZ6wZiO8LcS9vBNCWi7KT112Lxbcn-CBUrNywU4Zlbvp0e_MWzFh5ubsk33CsURMVzZHfV_2UJMA7DoXvm6BrXGoIyv-vzRmjnKP7L0UepwspWpJBbw5oUaS5xdYHH_wPV9SpmFGTiMQOGkXJiDmm7rZLkFlN_V5vTxczOQMwU5MVqLZ2RQ73OrMfTdMMM-bj1mEb-4izK_UWgu74gk9CYePqcmRqtiWrtO1RH7Z48l0UGFXbwVJd7QlG2ClYNUoxz-wuIIK01sN05tYqKBQZj0lS7iPD5Id-lC-XcdXtMkd8vglbgK-LS0q8QxIm-HMp2Xb85gaKXENKb_ODvEEFxpN2H56XUyfaZGbsYA4y1sBOlnDIPzd6Phd4ta0Vovw0q0mrxKSwRA3ArT";
					try {
						// validate DUMMY ticket - we are expecting an OTDSexception as result of this - because
						// we need to know that our "client" is able to talk with the OTDS instance and is able to send
						// a valid probe request.
						client.validateTicket(outdatedTicket);
					} catch (OtdsException otdsEx) {
						errorMsg = otdsEx.toString();
						errorCode = otdsEx.getErrorCode();
						userLogger.debug("Test failed with OtdsException: error code={}.", otdsEx, errorCode);
					} catch (Throwable t) {
						errorMsg = t.toString();
						userLogger.debug("Test failed with Non-OtdsException.", t, errorCode);
					}
					result = new OtdsAuthenticationConfiguration.TestResult(activated, errorCode, errorMsg);
				}
			} catch (Throwable t) { // e.g. URL malformated ...
			    userLogger.warn("Cannot test the OTDS configuration.", t);
				result = new OtdsAuthenticationConfiguration.TestResult(null, TEST_OTDS_ERROR_MISCONFIGURED_GENERAL, "Unexpected problem while testing OTDS AUthentication Connector: " + t);
			}
		}
		return result;
	}

    /**
     * get OTDS ticket for specific RFA
     * 
     * @param targetResourceId
     *            the resource the ticket is requested for
     * @param username
     *            if <code>null</code> the OTDSTicket of the session user will be reused.
     * @param password
     *            a valid and passwd or <code>null</code> (if username is <code>null</code> too)
     * @param coaSession
     *            the COA session that can be used to verify or read the session cache
     * @return OTDS ticket that should be used for OTDS _takeover_
     * @throws IOException
     *             if no OTDS configuration exists or no ticket could be obtained
     */
    public static String getOTDSTicket(String targetResourceId, String username, String password, CoaSession coaSession) throws IOException {
        String otdsTicket = null;
        OtdsAuthenticationConfiguration otdsConfiguration = getOtdsConfiguration();
        if (otdsConfiguration == null) {
            String msg = "No OTDS configuration provided !!";
            throw new IOException(msg);
        } else {
            try {
                OtdsClient client = otdsConfiguration.getOtdsClient();
                if (!client.isActivated()) {
                    String msg = "OTDS configuration is not yet activated !!";
                    throw new OtdsException(msg);
                } else {
                    // If username is set and password
                    if (username != null && password != null) {
                        otdsTicket = client.authenticateWithPassword(username, password, targetResourceId);
                    } else {
                        // reuse ticket of current user
                        String otdsTicketEncoded = (String) DSHelperProvider.get(SessionHelper.class).getRealSession(coaSession)
                                .getValue("sso.connector.otdsticket");
                        if (otdsTicketEncoded == null) {
                            String msg = "Current user was not yet authenticated via OTDS !!";
                            throw new OtdsException(msg);
                        } else {
                            // use this existing (encoded) OTDS ticket
                            otdsTicket = client.requestTicketForResource(otdsTicketEncoded, targetResourceId);
                        }
                    }

                }
            } catch (OtdsException otdsEx) {
                String msg = "Problem while getting OTDS Ticket for external resource '" + targetResourceId + "' !!";
                userLogger.debug(msg, otdsEx);
                throw new IOException(msg + ":" + otdsEx.toString(), otdsEx);
            }
        }
        return otdsTicket;
    }

    /**
     * Build autosubmit form, that posts the given credentials to the OTDS login page
     * with the target URL as RFA parameter.
     * 
     * @param username
     * @param password
     * @param targetUrl
     * @param targetRequestParamsAsMap
     * @param expliciteTargetRequestParamsAsString
     * @return the document element of the generated form document
     */
    public static Element buildOtdsRedirectAutoSubmitForm(String username, String password, String targetUrl, Map<String, String> targetRequestParamsAsMap, String expliciteTargetRequestParamsAsString) {
        OtdsAuthenticationConfiguration otdsConfiguration = getOtdsConfiguration();
        String otdsLoginUrl = "";
        String rfaParam = "";
        if (otdsConfiguration != null) {
            StringBuilder queryString = new StringBuilder(expliciteTargetRequestParamsAsString);
            URIHelper.mapToQueryString(queryString, targetRequestParamsAsMap);
            if (targetUrl.startsWith("#RDE-URL:")) {
                targetUrl = "#RDE-SYSTEM:rdeHttpServer/#" + targetUrl;
            }
            StringBuilder sbTargetUrlWithQueryString = new StringBuilder(targetUrl);
            if (queryString.length() > 0) {
                sbTargetUrlWithQueryString.append('?').append(queryString);
            }
            String targetUrlWithQueryString = sbTargetUrlWithQueryString.toString();
            String otdsServer = otdsConfiguration.getWsdlUrl();
            StringBuilder sbOtdsLoginUrl = new StringBuilder(otdsServer);
            if (!otdsServer.endsWith("/")) {
                sbOtdsLoginUrl.append('/');
            }
            sbOtdsLoginUrl.append(OTDS_PREFIX);
            otdsLoginUrl = sbOtdsLoginUrl.toString();
            rfaParam = new StringBuilder("PostParams:").append(otdsConfiguration.getResourceId()).append(':').append(targetUrlWithQueryString).toString();
        }
        String formTemplate = new StringBuilder("<document><![CDATA[<html><body onload=\"document.forms[0].submit()\">").append("<noscript><p><strong>Note:</strong> Since your browser does not support JavaScript,"
                + "you must press the Continue button once to proceed.</p></noscript>").append("<form action=\"").append(otdsLoginUrl).append("\" method=\"post\"><div>").append("<input type=\"hidden\" name=\"").append(OTDS_PARAM_USERNAME).append("\" value=\"")
                .append(escapeHtmlAttribute(username)).append("\"/>").append("<input type=\"hidden\" name=\"").append(OTDS_PARAM_PASSWORD).append("\" value=\"").append(escapeHtmlAttribute(password)).append("\"/>").append("<input type=\"hidden\" name=\"").append(OTDS_PARAM_RFA)
                .append("\" value=\"").append(rfaParam).append("\"/>").append("</div><noscript><div><input type=\"submit\" value=\"Continue\"/></div></noscript></form></body></html>]]></document>").toString();
        Document result = DOMHelper.parse(formTemplate);

        Element htmlPageElement = result.getDocumentElement();

        return htmlPageElement;
    }

    // escapes a value for use inside a double quoted HTML attribute
    private static String escapeHtmlAttribute(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

}
