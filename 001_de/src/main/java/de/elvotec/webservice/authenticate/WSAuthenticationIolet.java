package de.elvotec.webservice.authenticate;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.webservice.WSConstants;

/**
 * The iolet behind the login of the SOAP Authenticate service ({@link AuthenticateSoapBindingImpl},
 * alias WS_AUTH): checks login and password against the user repository. On success the value is
 * 0, the parameter "user" holds the user, the session takes the user and the session multiplicity
 * is handled ({@link MultiplicityHelper}); otherwise the value is {status, message} with status 4
 * for an unknown login and 7 for a wrong password.
 */
public class WSAuthenticationIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

	/** authentication status of a login that is not known */
	private static final int STATUS_UNKNOWN_USER = 4;

	/** authentication status of a known login with a wrong password */
	private static final int STATUS_WRONG_PASSWORD = 7;

	/** authentication status of a user that logged in */
	private static final int STATUS_AUTHENTICATED = 3;

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Parameters "login", "password" and "rdeServiceSession" (Boolean: the session is a service
	 * session, which skips the multiplicity handling).
	 */
	public IoletResponse doAuthenticate(IoletSession session, IoletRequest request) throws Exception {
		String login = request.getParameter("login");
		String password = request.getParameter("password");
		String remoteIp = request.getParameter(WSConstants.REMOTEIP_PARAMETER);

		User user = null;
		// A null or empty login never reaches the repository and is answered as unknown, status 4.
		if (login != null && login.length() > 0) {
			UserManager userManager = ManagerService.getUserManager();
			// The try block closes the transaction handler even when the lookup throws.
			try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
				tha.beginIfFirst();
				user = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);
				if (user != null) {
					// the groups decide the session multiplicity and the roles
					userManager.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, user);
				}
			}
		}
		if (user == null) {
			webservicesLogger.info("WSAuthenticationIolet.doAuthenticate: unknown login={} remoteIp={}", login, remoteIp);
			// The message echoes the login as given, so a null login yields "unknown login null".
			return new IoletResponseImpl(new Object[] { Integer.valueOf(STATUS_UNKNOWN_USER), "unknown login " + login });
		}

		DigestHandler digestHandler = DigestHandler.newInstance();
		// A null password always fails; otherwise either the main or the additional password is
		// accepted.
		if (password == null
				|| !(digestHandler.checkUserPassword(password, user) || digestHandler.checkUserAdditionalPassword(password, user))) {
			webservicesLogger.info("WSAuthenticationIolet.doAuthenticate: wrong password login={} remoteIp={}", login, remoteIp);
			return new IoletResponseImpl(new Object[] { Integer.valueOf(STATUS_WRONG_PASSWORD), "wrong password for login " + login });
		}

		// Marked authenticated only after the login was found and the password matched.
		BAO.User().setAuthStatus(user, STATUS_AUTHENTICATED);
		// Success is a bare code, while both failures answer a {status, message} array.
		IoletResponse response = new IoletResponseImpl(Integer.valueOf(WSConstants.RETURN_SUCCESS));
		response.setParameter("user", user);
		// sets the user of the session and, for other than service sessions, answers the
		// multiplicity in "txMultiplicity"
		MultiplicityHelper.handleAuthenticate(session, request, response, user, null, false);
		webservicesLogger.info("WSAuthenticationIolet.doAuthenticate: login={} remoteIp={} authenticated", login, remoteIp);
		return response;
	}
}
