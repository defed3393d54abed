/*
 * Reads, replaces and deletes a named attribute tree in a project database, with access to each
 * bind name coordinated through a lock on an AttributeURN. Reads take a READ lock from the lock
 * service that config installs. Write and delete lock the same URN through a transaction handler
 * and run their database steps in one transaction. Nothing is thrown for expected failures: reads
 * return null, and write and delete return 0 or one of the negative codes below. All members are
 * static and the constructor is private.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeURN;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserAttributeDbController {
    // errors
    public static final int ERR_CODE_LOCK_EXCEPTION     = -1;
    /**
     * Both error codes are negative, which keeps them apart from the 0 returned on success.
     */
    public static final int ERR_CODE_DATABASE_EXCEPTION = -2;

    private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);
    private static final Logger webComponentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * This stays null until config runs. Only readAttributeTree uses it, so calling that method
     * earlier fails with a NullPointerException at the lock call.
     */
    private static LockService lockService;

    private UserAttributeDbController() {}

    /**
     * The service is looked up by the DSLockService class and cast to LockService.
     */
    public static void config(ServiceConfigContext context) {
        lockService = (LockService) context.getService(DSLockService.class);
    }

    /**
     * Gets the user attribute for binding name.
     * 
     * @param dbIdent database identifier
     * @param bindName binding name
     * @return the Attribute
     */
    public static Attribute readAttributeTree(DBIdent dbIdent, String bindName) {
        eventLogger.trace("read user attribute bindname={}, project={}", bindName, dbIdent);

        Attribute attrTree = null;
        try {
            // This URN is the same lock key that the write and delete paths use, so all three
            // methods coordinate on the bind name.
            AttributeURN attributeURN = new AttributeURN(bindName);
            lockService.lock(attributeURN, LockType.READ);
            UserManager manager = ManagerService.getUserManager();
            // The inner try puts unlock in a finally that runs only once the lock has been
            // granted. If lock throws LockNotGrantedException, nothing is unlocked and the method
            // returns null.
            try {
                // Handle not found
                attrTree = manager.getAttributesFromAttributeTree(dbIdent, null, bindName);
            } catch (DatabaseException e) {
                // The error is logged at trace level only and attrTree stays null, so a missing
                // tree and a failed read look the same to the caller.
                webComponentsLogger.trace("{} Attribute not found in database name={}", e, e.toString(), bindName);
            } finally {
                lockService.unlock(attributeURN);
            }
        } catch (LockNotGrantedException e) {
            eventLogger.error("lock failed during reading user attribute, bindname={}, project={}", e, bindName, dbIdent);
        }

        return attrTree;
    }

    /**
     * Writes the attribute tree to the database.
     * 
     * @param dbIdent database identifier
     * @param bindName binding name
     * @param attrTree the attribute tree
     * @return an error code, 0 on success
     */
    public static int writeAttributeTree(DBIdent dbIdent, String bindName, Attribute attrTree) {
        eventLogger.trace("write user attribute bindname={}, project={}", bindName, dbIdent);

        int result = 0;
        TransactionHandler transactionHandler = null;
        try {
            UserManager manager = ManagerService.getUserManager();

            // If getUserManager throws, the handler is still null when the finally block passes it
            // to cleanup.
            transactionHandler = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            transactionHandler.lock(new AttributeURN(bindName));
            transactionHandler.beginIfFirst();
            // Deleting first turns the write into a full replacement. For example, a stored tree
            // holding a and b that is rewritten with only a ends up holding only a. A
            // DatabaseException here means no tree was there yet, and the write goes ahead in the
            // same transaction.
            try {
                eventLogger.trace("delete user attribute bindname={}, project={}", bindName, dbIdent);
                manager.deleteAttributeTree(dbIdent, transactionHandler, bindName);
            } catch (DatabaseException e) {
                // attribute does not exist -> ok
                logLogger.info("", e);
            }
            // The stored value is the result of DBReplicationVisitor.defaultReplicate applied to
            // attrTree.
            manager.writeAttributeTree(dbIdent,
                                        transactionHandler,
                                        bindName,
                                        DBReplicationVisitor.defaultReplicate(attrTree));

            // This is reached only when the lock, the delete step and the write all succeeded. Any
            // exception skips it and goes on to the catch blocks and cleanup.
            transactionHandler.commitOnCleanup();
        } catch (DatabaseException e) {
            // Exceptions other than these two propagate after cleanup has run.
            result = ERR_CODE_DATABASE_EXCEPTION;
            eventLogger.error("failed: insert user attribute, bindname={}, project={}", e, bindName, dbIdent);
        } catch (LockNotGrantedException e) {
            eventLogger.error("lock failed during writing user attribute, bindname={}, project={}", e, bindName, dbIdent);
            result = ERR_CODE_LOCK_EXCEPTION;
        } finally {
            TransactionHandlerUtils.cleanup(transactionHandler);
        }

        return result;
    }

    /**
     * Deletes the attribute tree from the database.
     * 
     * @param dbIdent database identifier
     * @param bindName binding name
     * @return an error code, 0 on success (ERR_CODE_DATABASE_EXCEPTION also if there is no tree
     *         of that name)
     */
    public static int deleteAttributeTree(DBIdent dbIdent, String bindName) {
        eventLogger.trace("delete user attribute bindname={}, project={}", bindName, dbIdent);

        int result = 0;
        TransactionHandler transactionHandler = null;
        try {
            UserManager manager = ManagerService.getUserManager();

            transactionHandler = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            transactionHandler.lock(new AttributeURN(bindName));
            transactionHandler.beginIfFirst();
            // Unlike in writeAttributeTree, a DatabaseException here is not caught locally, so it
            // skips commitOnCleanup.
            manager.deleteAttributeTree(dbIdent, transactionHandler, bindName);
            transactionHandler.commitOnCleanup();
        } catch (DatabaseException e) {
            result = ERR_CODE_DATABASE_EXCEPTION;
            eventLogger.info("failed: delete user attribute, bindname={}, project={}", e, bindName, dbIdent);
        } catch (LockNotGrantedException e) {
            eventLogger.error("lock failed during deleting user attribute, bindname={}, project={}", e, bindName, dbIdent);
            result = ERR_CODE_LOCK_EXCEPTION;
        } finally {
            TransactionHandlerUtils.cleanup(transactionHandler);
        }

        return result;
    }
}
