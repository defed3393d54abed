package de.elvotec.idea.bb.user.authentication;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationMethod;
import com.weldero.deliveryserver.authentication.api.AuthenticationConstants.AuthenticationStatus;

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

import java.util.EnumSet;
import java.util.Set;

/**
 * The iolet behind the user login (alias IAUTH, method AuthenticateUser), called by
 * AuthenticationUtils.handleLogin and PasswordUtils: checks the login (the request value) and the
 * password "txPassword" against the user repository. On success the value is the user with auth
 * status 3 (a user who must set a new password first is answered without it); otherwise the value
 * is the status 4 for an unknown login or 7 for a wrong password. A login already authenticated by
 * a trusted method ("txAuthMethod", "txExtstatus" OK) needs no password.
 */
public class AuthenticationIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

	/** the methods whose own successful check is trusted (as AuthenticationUtils does) */
	private static final Set<AuthenticationMethod> TRUSTEDAUTHENTICATIONS = EnumSet.of(AuthenticationMethod.SSO_COOKIE,
			AuthenticationMethod.USER_DYNAMENT, AuthenticationMethod.API, AuthenticationMethod.EXTERNAL,
			AuthenticationMethod.SAP_TICKET, AuthenticationMethod.SSO_OTDS, AuthenticationMethod.SSOTICKET);

	/** authentication status of a login that is not known */
	private static final int STATUS_UNKNOWN_USER = 4;

	/** authentication status of a known login with a wrong password */
	private static final int STATUS_WRONG_PASSWORD = 7;

	/** authentication status of a user that logged in */
	private static final int STATUS_AUTHENTICATED = 3;

	/** The base module, as the other internal iolets of the login. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	public IoletResponse doAuthenticateUser(IoletSession session, IoletRequest request) throws Exception {
		String login = request.getValue();
		String password = request.getParameter("txPassword");
		AuthenticationMethod authMethod = request.getParameter("txAuthMethod");
		boolean checkOnly = "yes".equals(request.getParameter("auth.checkonly"));

		User user = null;
		if (login != null && login.length() > 0) {
			UserManager userManager = ManagerService.getUserManager();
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
			userLogger.info("AuthenticationIolet.doAuthenticateUser: unknown login={}", login);
			return new IoletResponseImpl(Integer.valueOf(STATUS_UNKNOWN_USER));
		}
		boolean trusted = request.getParameter("txExtstatus") == AuthenticationStatus.OK && TRUSTEDAUTHENTICATIONS.contains(authMethod);
		DigestHandler digestHandler = DigestHandler.newInstance();
		if (!trusted && (password == null
				|| !(digestHandler.checkUserPassword(password, user) || digestHandler.checkUserAdditionalPassword(password, user)))) {
			userLogger.info("AuthenticationIolet.doAuthenticateUser: wrong password login={}", login);
			return new IoletResponseImpl(Integer.valueOf(STATUS_WRONG_PASSWORD));
		}
		if (!user.getForceNewPasswordOnLogin()) {
			BAO.User().setAuthStatus(user, STATUS_AUTHENTICATED);
		}
		IoletResponse response = new IoletResponseImpl(user);
		// sets the user of the iolet session and answers the multiplicity in "txMultiplicity"
		MultiplicityHelper.handleAuthenticate(session, request, response, user, request.getParameter("txProject"), checkOnly);
		return response;
	}
}
