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
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * The iolet behind the user login (alias IAUTH, methods AuthenticateUser, CheckUserAuthenticate and
 * ChangePassword), called by AuthenticationUtils.handleLogin, AxisServlet, XmlUserDynaMent and
 * PasswordUtils: checks the login (the request value) and the password "txPassword" against the
 * user repository. On success the value is the user with auth status 3 (a user who must set a new
 * password first is answered without it); otherwise the value is the status 4 for an unknown login
 * or 7 for a wrong password. A login already authenticated by a trusted method ("txAuthMethod",
 * "txExtstatus" OK) needs no password.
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

	/**
	 * Logs the iolet session in: the value is the login, or the user whose login it is (as
	 * AxisServlet sends it).
	 */
	public IoletResponse doAuthenticateUser(IoletSession session, IoletRequest request) throws Exception {
		Object value = request.getValue();
		// The value is either a User, as AxisServlet sends it, or a String login. Any other type
		// fails with a ClassCastException.
		String login = value instanceof User ? ((User) value).getLogin() : (String) value;
		// Only the exact value "yes" turns on check-only. Any other value, or none, counts as a
		// normal login.
		boolean checkOnly = "yes".equals(request.getParameter("auth.checkonly"));
		Serializable result = authenticate(login, request);
		IoletResponse response = new IoletResponseImpl(result);
		// Only a User result logs the session in. A status 4 or 7 goes back as the plain Integer
		// value.
		if (result instanceof User) {
			// sets the user of the iolet session and answers the multiplicity in "txMultiplicity"
			MultiplicityHelper.handleAuthenticate(session, request, response, (User) result, request.getParameter("txProject"),
					checkOnly);
		}
		return response;
	}

	/**
	 * Checks login (the value) and password as doAuthenticateUser does, without logging the session
	 * in (XmlUserDynaMent's mode "load"): answers the user, the status 7 for a wrong password or the
	 * message USI0001E for an unknown login.
	 */
	public IoletResponse doCheckUserAuthenticate(IoletSession session, IoletRequest request) throws Exception {
		Serializable result = authenticate(request.getValue(), request);
		// The result is Serializable: either a User or an Integer status. Only status 4 is turned
		// into a message; status 7 stays a number.
		if (Integer.valueOf(STATUS_UNKNOWN_USER).equals(result)) {
			result = new Message(2, 0, "USI0001E", session.getResourceBundle().get("USI0001E"));
		}
		return new IoletResponseImpl(result);
	}

	/**
	 * Sets the new password ("txNewPass") of the stored user of the user that is the value (as
	 * PasswordUtils sends it); answers an empty message on success, else the message USI0001E.
	 */
	public IoletResponse doChangePassword(IoletSession session, IoletRequest request) throws Exception {
		User user = request.getValue();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// A null value gets the unknown-user message rather than an exception.
			User stored = user == null ? null : ManagerService.getUserManager().selectUserByLogin(DBIdent.RDEUSER, tha, user.getLogin());
			if (stored == null) {
				userLogger.info("AuthenticationIolet.doChangePassword: unknown user={}", user);
				return new IoletResponseImpl(new Message(2, 0, "USI0001E", session.getResourceBundle().get("USI0001E")));
			}
			BAO.User().setPassword(stored, request.getParameter(PasswordUtils.PARAM_NEWPASS));
			// This is reached only after the password is set. The unknown-user return above leaves
			// the transaction without this commit mark.
			tha.commitOnCleanup();
		}
		return new IoletResponseImpl(new Message());
	}

	/** @return the user (auth status 3 unless a new password is due) or the status 4 or 7 */
	private static Serializable authenticate(String login, IoletRequest request) {
		String password = request.getParameter("txPassword");
		AuthenticationMethod authMethod = request.getParameter("txAuthMethod");
		User user = null;
		// A null or empty login skips the lookup and ends in status 4.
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
			userLogger.info("AuthenticationIolet.authenticate: unknown login={}", login);
			// The status goes back as an Integer so that doCheckUserAuthenticate can map it to a
			// message.
			return Integer.valueOf(STATUS_UNKNOWN_USER);
		}
		// Both conditions are needed: an OK external status with a method outside the trusted set
		// still needs the password.
		boolean trusted = request.getParameter("txExtstatus") == AuthenticationStatus.OK && TRUSTEDAUTHENTICATIONS.contains(authMethod);
		DigestHandler digestHandler = DigestHandler.newInstance();
		// Either the main or the additional password is accepted. Without a password, only a
		// trusted login passes.
		if (!trusted && (password == null
				|| !(digestHandler.checkUserPassword(password, user) || digestHandler.checkUserAdditionalPassword(password, user)))) {
			userLogger.info("AuthenticationIolet.authenticate: wrong password login={}", login);
			return Integer.valueOf(STATUS_WRONG_PASSWORD);
		}
		// A user who must set a new password is answered without status 3, so callers can see the
		// password change is still due.
		if (!user.getForceNewPasswordOnLogin()) {
			BAO.User().setAuthStatus(user, STATUS_AUTHENTICATED);
		}
		return user;
	}
}
