/*
 * Finds users by login for URNs and builds user URNs from a User, another URN or a plain id
 * string. A lookup opens a transaction on the RDEUSER database, selects the user whose login
 * equals the URN's id, and replicates the result only when asked to. Database errors are logged
 * and turned into a null result. existsObject skips replication because it only tests whether the
 * result is non-null.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Caution!: getObject(final URN urn) will select users while here the id is the login.
 */
@SuppressWarnings("javadoc")
@RevisionInfo(revision = "$Revision: 66723 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserURNStrategy implements URNStrategy
{

    /**
     * Shared by all instances; receives the warning logged when a user select fails.
     */
    private static Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

    @Override
    public UserURN createURN(final Object object)
    {
        // Any other argument, null included, falls through to the IllegalArgumentException.
        if (object instanceof User)
        {
            return new UserURN((User) object);
        }

        throw new IllegalArgumentException("An object of class " + User.class.getName() + " is required. Got " + object);
    }

    public UserURN createURN(final URN urn)
    {
        return new UserURN(urn);
    }

    @Override
    public UserURN createURN(final String id)
    {
        return new UserURN(id);
    }

    @Override
    public boolean existsObject(final URN urn)
    {
        // Replication is skipped because only a non-null result matters, so a failed select also
        // counts as "does not exist".
        return getObject(urn, false) != null;
    }

    @Override
    public User getObject(final URN urn)
    {
        return getObject(urn, true);
    }

    /**
     * The URN id is used as the login for the select; returns null when no user has that login or
     * the select throws.
     */
    private User getObject(final URN urn, boolean replicate)
    {
        UserURN userURN = new UserURN(urn);
        User user = null;
        UserManager userManager = ManagerService.getUserManager();

        // try-with-resources closes the handler on every path, including the DatabaseException
        // branch.
        try(TransactionHandler transactionHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER))
        {
            transactionHandler.beginIfFirst();
            user = userManager.selectUserByLogin(DBIdent.RDEUSER, transactionHandler, userURN.getId());
            if (replicate && user != null)
            {
                user = DBReplicationVisitor.defaultReplicate(user);
            }
        }
        catch (final DatabaseException dbException)
        {
            // The exception is swallowed after logging, so callers cannot tell a database error
            // from an unknown login.
            userLogger.warn("Thrown trying to select user={}", dbException, userURN.getId());
        }

        return user;
    }
}
