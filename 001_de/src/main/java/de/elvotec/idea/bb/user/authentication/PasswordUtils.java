package de.elvotec.idea.bb.user.authentication;

import com.weldero.deliveryserver.authentication.api.AuthenticationConstants;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserUpdateUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.MultiplicityHelper;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.bb.operations.PipeOperation;
import de.elvotec.idea.bb.operations.PipeOperationContext;
import de.elvotec.idea.bb.operations.PipeOperationMessage;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Deque;
import java.util.Locale;

/**
 * Password utility class.
 */
@RevisionInfo(revision = "$Revision: 63007 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PasswordUtils {
    /**
     * Constructor may not used. Class has only static methods
     */
    private PasswordUtils() {
    }

    private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Parameter Key - gui locale value.
     */
    public static final String PARAM_GUILOCALE = "slGuiLocale";

    /**
     * Parameter Key - onlinehelp locale value.
     */
    public static final String PARAM_ONLINEHELPLOCALE = "slOnlineHelpLocale";

    /**
     * Parameter Key - new password.
     */
    public static final String PARAM_NEWPASS = "txNewPass";

    /**
     * Switch Constant - forced password change
     */
    public static final String SW_FCPWD_USER = "rdeCpwFcpwdUser";

    public static final int LOGIN_INPUT_SIZE = 30;
    /**
     * This is the largest login length accepted by the input field; 30 is only its display size.
     */
    public static final int LOGIN_INPUT_MAXLEN = 127;


    public static Message checkUserNewPassword(Session session, User user, String oldPassword, String newPassword, String confirmPass) {
        CisResourceBundle rsrc = session.getResourceBundle();
        Message message = passValidator(rsrc, oldPassword, newPassword, confirmPass);
        // The old password is checked against the stored digest only after basic validation passes
        // and when both old password and user are given.
        if (message == null && oldPassword != null && user != null) { // check user old password
            DigestHandler dh = DigestHandler.newInstance();
            if (!dh.checkUserPassword(oldPassword, user)) {
                message = new Message(2, 0, "PSW0103W", rsrc.get("PSW0103W"));
            }
        }
        if (message == null) { // check new password
            // The new and confirmed passwords must match exactly, including case and spaces.
            if (BasicStringTool.isEmptyString(newPassword) || BasicStringTool.isEmptyString(confirmPass) || !newPassword.equals(confirmPass)) {
                message = new Message(1, 0, "PSW0104W", rsrc.get("PSW0104W"));
            } else {
                // check whether the new password matches previously used passwords of the user
                // or the old password
                if (user != null && (oldPassword != null && oldPassword.equals(newPassword) ||
                        BAO.User().oldPasswordDigestsContains(user, newPassword))) {
                    message = new Message(2, 0, "PSW0101E", rsrc.get("PSW0101E"));
                }
                if (message == null) { // check password against rules
                    // With no rule name configured, checkPasswordForRules returns null and the
                    // rule check is skipped.
                    String ruleName = RegistryUtils.getValue("reddot.idea.configuration.user.password_validrules");
                    String msgStr = PasswordUtils.checkPasswordForRules(session, ruleName, newPassword);
                    if (msgStr != null) {
                        message = new Message(2, 0, "PSW0101R", rsrc.get("pmtPasswordError"));
                        message.setDetails(msgStr);
                        // Reversing the details shows the pipe messages in the opposite order of
                        // the message stack.
                        message.reverseDetails();
                    }
                }
            }
        }
        return message;
    }

    public static String checkPasswordForRules(Session session, String ruleName, String newPassword) {
        String msgStr = null;
        if (!BasicStringTool.isEmptyString(ruleName)) {
            final OperationCallPipe pipe = OperationCallPipe.findRuleByName(session, ruleName, null);
            if (pipe != null) {
                InlineFunctionParser parser = InlineFunctionUtils
                        .createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, new MapParameterHandler()));
                // The rule pipe runs in the user-import caller context with an empty parameter
                // map.
                PipeOperationContext context = new PipeOperationContext(session, PipeOperationContext.CALLER_USER_IMPORT, parser);
                PipeOperation.Result result = pipe.execute(newPassword, context);
                if (!result.isValid()) {
                    StringBuilder buffer = new StringBuilder();
                    final Deque<PipeOperationMessage> msgStack = context.getOperationMessageStack();
                    if (msgStack != null) {
                        for (PipeOperationMessage msg : msgStack) {
                            buffer.append("  ").append(msg).append("\n");
                        }
                        msgStr = buffer.toString();
                    }
                    // If the pipe gives no stacked messages, its invalid-value message is used
                    // instead.
                    if (BasicStringTool.isEmptyString(msgStr)) {
                        msgStr = result.getInvalidValueMessage();
                    }
                }
            }
        }
        return msgStr;
    }

    /**
     * Checks if a pass is valid for update.
     *
     * @param rsrc        The resource bundle for the messages
     * @param oldPassword The Old User Password
     * @param newPassword The New User Password
     * @param confirmPass The confirmation password
     * @return Message The error message, or null if pass is valid
     */

    private static Message passValidator(CisResourceBundle rsrc, String oldPassword, String newPassword, String confirmPass) {

        Message message = null;
        // A non-null old password made only of whitespace is rejected; null means no old-password
        // check.
        if ((oldPassword != null) && (oldPassword.trim().length() == 0)) {
            message = new Message(1, 0, "PSW0101W", rsrc.get("PSW0101W"));
        } else if (!isPassValid(newPassword)) {
            message = new Message(1, 0, "USW0102W", rsrc.get("USW0102W"));
        } else if (!isPassValid(confirmPass)) {
            message = new Message(1, 0, "PSW0102W", rsrc.get("PSW0102W"));
        }

        return message;
    }

    private static boolean isPassValid(String fieldValue) {
        boolean result = true;

        if (fieldValue != null) {
            int fieldLength = fieldValue.length();
            // Passwords need at least 5 characters, so "abcd" fails and "abcde" passes.
            if (fieldLength < 5)
                result = false;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Method is used to set new password for a user that enter a new password.
     *
     * @param session     The BBWeb session
     * @param user        The user object
     * @param oldPassword The old password
     * @param newPassword The new password
     * @param confirmPass The retyped password
     * @return Returns status message or null if there is no error.
     * @throws Exception
     */
    public static Message updateUserNewPassword(WebletSession session, User user, String oldPassword, String newPassword, String confirmPass) throws Exception {
        Message message = checkUserNewPassword(session, user, oldPassword, newPassword, confirmPass);
        if (message == null) {  // change User Password
            message = updatePassword(session, user, newPassword);
        }
        // The password is also stored locally when the iolet returns a type-0 message, not only on
        // null.
        if (message == null || message.getType() == 0) { // set new User Password to user
            // The current digest must go into the history before the password is overwritten, or
            // the reuse check would miss it.
            BAO.User().updateOldPasswordDigests(user);
            user.setPassword(newPassword);
        }
        return message;
    }


    /**
     * Update User Password with new password via the ChangePassword iolet
     *
     * @param session     The BBWeb session
     * @param user        The user object
     * @param newPassword The new password
     * @return Returns new status message or null if there is no error.
     * @throws Exception
     */
    private static Message updatePassword(WebletSession session, User user, String newPassword) throws Exception {
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH, "ChangePassword", user);
        request.setParameter(PasswordUtils.PARAM_NEWPASS, newPassword);
        IoletResponse response = session.handleRequest(request);
        // The cast throws if the iolet returns a value other than a Message.
        Message message = (Message) response.getValue();
        return message;
    }

    /**
     * Authenticates user.
     *
     * @param session  The session object.
     * @param req      The client's request object.
     * @return The authentication result value.
     * @throws Exception
     */
    public static Object authenticate(WebletSession session, DSWebletRequest req) throws Exception {

        String userLogin = req.getParameter("txLogin");
        String userPassword = req.getParameter("txPassword");
        Locale userLocale = LocaleUtils.toLocale(req.getParameter("txLanguage"), null);
        // The extended status and check-only flag are removed from the session, so each applies to
        // one authentication only.
        AuthenticationConstants.AuthenticationStatus extStatus = (AuthenticationConstants.AuthenticationStatus) session.removeAttribute("txExtstatus");
        AuthenticationConstants.AuthenticationMethod authMethod = EnumHelper.valueOf(AuthenticationConstants.AuthenticationMethod.class,
                req.getParameter("txAuthMethod"), null);
        String checkOnly = (String)session.removeAttribute("auth.checkonly");

        userLogger.trace("AuthenticationWeblet authenticate login={}locale={}", userLogin, userLocale);

        // sends request to iolet

        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IAUTH, "AuthenticateUser", userLogin);
        if (extStatus != null) {
            request.setParameter("txExtstatus", extStatus);
        }
        if (checkOnly != null) {
            request.setParameter("auth.checkonly", checkOnly);
        }
        try {
            // A failure while reading the host address is only logged, so authentication goes on
            // without remote_ip.
            request.setParameter("remote_ip",req.getHostAddress());
        } catch (Throwable t) {
            logLogger.info("", t);
        }

        if (authMethod != null) {
            request.setParameter("txAuthMethod", authMethod);
        }
        request.setParameter("txPassword", userPassword);
        IoletResponse authResponse = MultiplicityHelper.handleAuthenticate(session, request);
        if (authResponse.getValue() instanceof Integer) {
            int authStatus = ((Number) authResponse.getValue()).intValue();
            // Status 7 from the auth iolet increases the illegal-login counter for this login.
            if (authStatus == 7) {
                UserUpdateUtils.incrIllegalLoginCounter(userLogin);
            }
        }
        return authResponse.getValue();
    }

}
