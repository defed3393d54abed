package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserRdeFieldsParameterHandler;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import org.w3c.dom.Element;

/**
 * Utility methods for the Vignette SocialMedia connector.
 */
@RevisionInfo(revision="$Revision: 64381 $", name="$Name: 16.0.0.687_201612052302 $")
public class VignetteSocialMediaUtils {

	private VignetteSocialMediaUtils() {
		super();
	}

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.USER);

	private static VignetteService vignetteService;

	/**
	 * Must run before sendUserUpdate, which dereferences the service stored here.
	 */
	public static void config(ServiceConfigContext context) {
		vignetteService = (VignetteService) context.getService(SingletonEnum.VIGNETTESERVICE);
	}
	
	/**
	 * build context for parsing dynaments
	 */
	public static XmlDynaMentProcessingContext buildContext(WebletSession session, String project, DSWebletRequest webletRequest) {
		XmlDynaMentProcessingContext result = new XmlDynaMentProcessingContext();
		result.putValue("session", session.getIoletSession()); // session parameter
		result.setCurrentProjectId(project);

		// request parameterHandlerList
		ParameterHandlerList parameterHandlerList = result.getParameterHandlerList();
		// The same request handler is also given to the processing bean below, so request
		// parameters are visible both as the request bean and to XMAPS processing.
		parameterHandlerList.set(webletRequest.getRequestParameterHandler(), NameBean.REQUEST_BEAN);

		// document request protocol for dynament processing
		result.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));

		// some extra stuff for the XMAPS dyna processing
		DynamentProcessingBean dynamentProcessingBean = new DynamentProcessingBean();
		dynamentProcessingBean.setRequestParameters(webletRequest.getRequestParameterHandler());
		// A fresh, empty response handler per context keeps response parameters from being shared
		// between builds.
		dynamentProcessingBean.setResponseParameters(new MapParameterHandler());
		result.setData(dynamentProcessingBean);
		return result;

	}

	/**
	 * Get the users login for Collaboration server, based on the configured user login attribute path. If no path is configured, returns the RDE login name;
	 * if a path is configured but the user or attribute is not found, returns null.
	 * 
	 * @param login
	 *            the login in the RDE
	 * @return the login attribute, the RDE login or null
	 */
	public static String getCollabUserLogin(String login) {
		String result = login;
		String path = RegistryUtils.getValue("reddot.sc_medias.user_login_attribute_path");
		if (!StringUtils.isEmptyString(path)) {
			// Once a path is configured the RDE login is no longer a fallback, so an unknown user
			// or an empty attribute gives null.
			result = null;
			UserManager manager = ManagerFactory.getUserManager();
			UserIdentity identity = new UserIdentity(login);
			// The read returns null for an unknown login; that case leaves the result null rather
			// than throwing.
			User user = manager.read(null, (ObjectIdentityImpl) identity, null);
			if (user != null) {
				ParameterHandler parameterHandler = new UserRdeFieldsParameterHandler(user, logger, "vignette");
				String value = parameterHandler.getParameter(path);
				if (!StringUtils.isEmptyString(value)) {
					result = value;
				}
			}
		}
		return result;
	}

	/**
	 * Get the users login for Collaboration server, based on the configured user login attribute path. If no path is configured, returns the RDE login name;
	 * if a path is configured but the attribute is not found, returns null.
	 * 
	 * @param session
	 *            the current user session
	 * @return the login attribute, the RDE login or null
	 */
	public static String getCollabUserLogin(Session session) {
		String result = session.getLogin();
		String path = RegistryUtils.getValue("reddot.sc_medias.user_login_attribute_path");
		if (!StringUtils.isEmptyString(path)) {
			// Unlike the login-string variant, the attribute is read from the session's own
			// parameter handler without a user lookup.
			result = null;
			ParameterHandler parameterHandler = session.getUserParameterHandler();
			String value = parameterHandler.getParameter(path);
			if (!StringUtils.isEmptyString(value)) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Get the users login for Collaboration server, based on the configured user login attribute path. If no path is configured, returns the RDE login name;
	 * if a path is configured but the attribute is not found, returns null.
	 * 
	 * @param user
	 *            the user
	 * @return the login attribute, the RDE login or null
	 */
	public static String getCollabUserLogin(User user) {
		String result = user.getLogin();
		String path = RegistryUtils.getValue("reddot.sc_medias.user_login_attribute_path");
		if (!StringUtils.isEmptyString(path)) {
			// With a path configured, an empty attribute yields null, never the user's RDE login.
			result = null;
			ParameterHandler parameterHandler = new UserParameterHandler(user);
			String value = parameterHandler.getParameter(path);
			if (!StringUtils.isEmptyString(value)) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Do some handling in case a vgnSignRequest inlinefunction has to be parsed.
	 * 
	 * @param session
	 *            the current user session
	 * @param inlineFunctionParser
	 *            the inline function parser
	 * @param urlText
	 *            the URL with inlinefunctions included
	 * @param login
	 *            the user login
	 * @param vignetteServerSecretKey
	 *            the vignette server secret key
	 * @return the url with prepared parameter parts
	 */
	public static String handleCollabSSO(CoaSession session, InlineFunctionParser inlineFunctionParser, String urlText, String login, String vignetteServerSecretKey) {
		// add Collab User Login to the parameter handler list
		ParameterHandler handler = new MapParameterHandler();
		SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
		// The Collaboration login is resolved from the real session behind the COA session, so the
		// configured attribute path applies.
		String collabLogin = VignetteSocialMediaUtils.getCollabUserLogin(sessionHelper.<Session>getRealSession(session));
		handler.setParameter("login", collabLogin);
		// The parser's current data is wrapped so that the "login" parameter is visible to the
		// inline functions during this one call.
		ContextData contextData = new ContextData(inlineFunctionParser.getDatas(), handler);
		inlineFunctionParser.setDatas(contextData);
		// The login and secret key are spliced into the function text between single quotes, so a
		// value containing a quote changes the call that is parsed.
		String result = inlineFunctionParser.handleFunctions(urlText, "vgnSignRequest('" + login + "','" + vignetteServerSecretKey + "')");
		// Restores the parser's original data so the temporary login parameter does not leak into
		// later parsing with the same parser.
		inlineFunctionParser.setDatas(contextData.getDatas());
		return result;
	}

	/**
	 * get the receive element status
	 */
	public static String getStatusFromResponse(Element element) {
		LSXPath xpath = LSXPathFactory.newXPath();
		// Reads the status attribute of a response child of the given element; an absent attribute
		// gives whatever the XPath evaluation returns for an empty match.
		String result = xpath.evaluateString("response/@status", element);
		return result;
	}

	/**
	 * Adds the given user name to the queue of the user updater of the Vignette service.
	 * 
	 * @param userName
	 *            the login of the user whose details are to be updated
	 */
	public static void sendUserUpdate(String userName) {
		// Relies on config having been called first; before that the service field is null.
		vignetteService.getSendUserUpdater().addUserLogin(userName);
	}
	
	/**
	 * Builds the collaboration user name of the given user from the configured user login inline function.
	 * 
	 * @param user current logged-in user reference
	 * @return the collaboration user name of the current user.
	 */
	public static String buildCollabUserLogin(User user) {
        String inlineFunction = RegistryUtils.getValue("reddot.sc_medias.user_login_inlinefunction");
        
        ParameterHandlerList handlers = new ParameterHandlerList();
        // The user's fields are registered under the USER source so the configured expression can
        // refer to them.
        ParameterHandler parameterHandler = new UserRdeFieldsParameterHandler(user, logger, "Authentication");
        handlers.set(parameterHandler, AttributeConstants.Source.USER);
        
        InlineFunctionDatas functionDatas = new DefaultInlineFunctionDatas(handlers);
        InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(functionDatas);
        
        // The configured expression is evaluated as-is; if no expression is configured, the result
        // depends on how the parser treats that value.
        String result = inlineFunctionParser.replaceInlineExpression(inlineFunction);
        return result;
	}
}
