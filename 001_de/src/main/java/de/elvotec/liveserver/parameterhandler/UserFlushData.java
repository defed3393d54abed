/*
 * Carries a pending password change for one login and writes it to the user database when its
 * resource binding is released. The constructor only stores the four values. unbind hands them to
 * the static commit, which loads the user by login inside one transaction. Depending on which
 * arguments are non-null, commit applies a new primary password, an additional digest with an
 * expiry, or both. Value equality over all four fields makes two instances that hold the same
 * change compare equal.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.user.PWDigest;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.attr.CookieConfiguration;
import de.elvotec.idea.bb.attr.CookieHandler;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.util.bind.ResourceBindable;

import java.util.List;

@RevisionInfo(revision = "$Revision: 68411 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserFlushData implements ResourceBindable {

    private final String password;
    private final String updateLogin;
    private final String additionalPassword;
    private final String wornoutPassword;

    public UserFlushData(String updateLogin, String password, String additionalPassword, String wornoutPassword) {
        this.updateLogin = updateLogin;
        this.password = password;
        this.additionalPassword = additionalPassword;
        this.wornoutPassword = wornoutPassword;
    }

    @Override
    public void unbind() {
        // Database writes happen only here, when the binding is released; unbind declares no
        // checked exception, so a DatabaseException from commit propagates out of unbind
        // unchanged.
        commit(updateLogin, password, additionalPassword, wornoutPassword);
    }

    /**
     * Either password argument may be null to skip that part; with both null the user is still
     * selected and the transaction committed with no changes. wornoutPassword is only passed on to
     * addAdditionalDigest.
     */
    public static void commit(String updateLogin, String password, String additionalPassword, String wornoutPassword) throws DatabaseException {
        try (TransactionHandler transactionHandler = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
            transactionHandler.beginIfFirst();
            UserManager userManager = ManagerService.getUserManager();
            User storedUser = userManager.selectUserByLogin(DBIdent.RDEUSER, transactionHandler, updateLogin);
            if (password != null) {
                // Called before setPassword, so it still sees the user's previous password state;
                // once a new password is set, the force-new-password-on-login flag is switched
                // off.
                BAOBase.User().updateOldPasswordDigests(storedUser);
                storedUser.setPassword(password);
                storedUser.setPasswordDigest("");
                storedUser.setForceNewPasswordOnLogin(false);
            }
            if (additionalPassword != null) {
                CookieConfiguration cookieConfiguration = CookieHandler.getCookieConfiguration(null);
                DigestHandler digestHandler = DigestHandler.newInstance();
                // The digest is built with the default algorithm from the additional password
                // together with the stored user's login, not the login argument as passed.
                String digest = digestHandler.createDigestString(DigestHandler.Algorithm.DEFAULT, additionalPassword, storedUser.getLogin());
                // The expiry is an absolute time in milliseconds: the cookie max age is taken as
                // seconds and multiplied by 1000, so a max age of 3600 at time T gives T +
                // 3,600,000. The returned list holds the digests to delete.
                List<PWDigest> toRemove = BAOBase.User().addAdditionalDigest(storedUser, digest, System.currentTimeMillis() + (cookieConfiguration.getMaxAgeAuthCookie() * 1000), wornoutPassword);
                Database database = ManagerHelper.getDatabase(DBIdent.RDEUSER, transactionHandler);
                // Deletions run on the same transaction handler as the user update, so they are
                // committed together with it.
                for (PWDigest pwd : toRemove) {
                    database.delete(transactionHandler, pwd, 0);
                }
            }
            // Reached only if every step above succeeded; an exception skips it, and
            // try-with-resources still closes the handler.
            transactionHandler.commitOnCleanup();
        }
    }

    @Override
    public int hashCode() {
        // Folds the four fields with multiplier 59 from seed 7, with null counting as 0; when all
        // four are null the result is 7·59⁴ = 84,821,527. It uses the same fields as equals.
        int hash = 7;
        hash = 59 * hash + (this.password != null ? this.password.hashCode() : 0);
        hash = 59 * hash + (this.updateLogin != null ? this.updateLogin.hashCode() : 0);
        hash = 59 * hash + (this.additionalPassword != null ? this.additionalPassword.hashCode() : 0);
        hash = 59 * hash + (this.wornoutPassword != null ? this.wornoutPassword.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a
        // UserFlushData.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UserFlushData other = (UserFlushData) obj;
        if (this.password == null ? other.password != null : !this.password.equals(other.password)) {
            return false;
        }
        if (this.updateLogin == null ? other.updateLogin != null : !this.updateLogin.equals(other.updateLogin)) {
            return false;
        }
        if (this.additionalPassword == null ? other.additionalPassword != null : !this.additionalPassword.equals(other.additionalPassword)) {
            return false;
        }
        if (this.wornoutPassword == null ? other.wornoutPassword != null : !this.wornoutPassword.equals(other.wornoutPassword)) {
            return false;
        }
        return true;
    }
    
}
