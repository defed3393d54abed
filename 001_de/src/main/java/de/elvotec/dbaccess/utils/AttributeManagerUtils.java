package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.AttributeURN;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Utility for retrieving and updating attribute manager configuration.
 */
@RevisionInfo(
        revision = "$Revision: 66741 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class AttributeManagerUtils {
    private AttributeManagerUtils() {
    }

    private static final Logger databaseLogger = LoggerFactory.getLogger(LoggerConstants.DATABASE);

    public static final int ONS_NO_ACTION = -1;
    /**
     * A parameter flag indicating no specialty
     */
    public static final int ONS_DEFAULT_ACTION = 0x00000000;
    /**
     * A parameter flag indicating that no replication is to be done.
     */
    public static final int NO_REPLICATION = 0x00000004;

    /**
     * A parameter flag force action in transacitional way
     */
    public static final int TRANSACTIONAL = NO_REPLICATION;

    private static final Object monitor = new Object();

    /**
     * Retrieves the configuration, creating it if required
     *
     * @param dbIdent the new {@link Attributes} configuration is for which database node
     * @return attributes stored in data base or <code>null</code>.
     * @throws DatabaseException internal database problems
     */
    public static Attributes internalGetConfiguration(DBIdent dbIdent, TransactionHandler parentHandler, int onsActionFlags, String attributestargettree) throws DatabaseException {
        // The whole lookup runs under one static monitor, so concurrent callers are serialized and
        // the retry wait below can release it to others.
        synchronized (monitor) {
            Database database = ManagerHelper.getDatabase(dbIdent, parentHandler);

            Attributes config = null;

            DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
            dataStore.clear();
            ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"AttributeManager.internalGetConfiguration"});

            // Up to 5 attempts with a 60 ms wait between failed ones, so a persistent failure
            // costs roughly 5 tries and about 300 ms of waiting before the last error is rethrown.
            int loops = 5;
            int loop = 0;
            long waittime = 60;
            boolean isOk = false;
            Exception lastEx = null;

            // With no database for the given ident, the lookup falls back to the RDEMASTER
            // database.
            if (database == null) {
                database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
            }

            TransactionHandler tha = null;
            try {
                tha = database.newTransactionHandler(parentHandler);
                tha.beginIfFirst();

                while (loop < loops && !isOk) {
                    try {
                        Attributes attributesFromDb = getConfigurationWithinTransaction(database, tha, attributestargettree);

                        // Unless NO_REPLICATION is set, the caller gets the replicated copy
                        // instead of the object read from the database.
                        if ((onsActionFlags & NO_REPLICATION) == 0) {
                            Attributes replAttr = DBReplicationVisitor.defaultReplicate(attributesFromDb);
                            config = replAttr;
                        } else {
                            config = attributesFromDb;
                        }

                        isOk = true;
                    } catch (Exception ex) {
                        lastEx = ex;
                        databaseLogger.info("AttributeManager.internalGetConfiguration: loop={}", ex, loop);
                    }

                    // The wait happens only after a failed attempt; an interrupt is swallowed and
                    // the loop simply continues with the next attempt.
                    try {
                        if (isOk == false) monitor.wait(waittime);
                    } catch (InterruptedException e) {
                        e.printStackTrace(Console.ignore);
                    }
                    loop++;
                }
            } finally {
                if (tha != null) {
                    tha.cleanup(true);
                    // When this call started the transaction itself (no open parent transaction to
                    // join) and NO_REPLICATION is set, the database object would outlive its
                    // transaction, so null is returned instead.
                    if ((parentHandler == null || !parentHandler.hasStartedTransaction()) && (onsActionFlags & NO_REPLICATION) != 0)
                        config = null;
                }
                // Cleanup runs on whatever is returned, including the replicated copy.
                if (config != null)
                    BAO.Attributes().cleanup(config);
            }

            // A failure is always rethrown as DatabaseException; the generic message is used only
            // if no exception was ever caught.
            if (!isOk) {
                if (lastEx == null) {
                    throw new DatabaseException("[runtime]", "System: Registry");
                }
                DatabaseException.throwAsDatabaseException("[runtime]", lastEx);
            }

            // The timing transaction is ended only on success; failed lookups leave it open.
            ResponseTimer.endTransaction(rtt);
            return config;
        }
    }

    /**
     * This method should be used in order to update the main attribute
     * manager configuration.
     *
     * @param aNewConfiguration the new attribute manager configuration.
     */
    public static void updateConfiguration(Attributes aNewConfiguration, String attributestargettree) {
        // Updates always target RDEMASTER, and the stored configuration is read without
        // replication so synchronize works on the live database object.
        Database database = DatabaseService.getDatabase(DBIdent.RDEMASTER);
        try (TransactionHandler tha = database.newTransactionHandler()) {
            tha.beginIfFirst();

            Attributes storedConfig = getConfigurationForUpdate(DBIdent.RDEMASTER, tha, NO_REPLICATION, attributestargettree);

            try {
                BAO.Attributes().synchronize(storedConfig, aNewConfiguration, DBIdent.RDEMASTER, tha, true);
                // The commit is only requested after synchronize succeeds; on failure the handler
                // closes without committing.
                tha.commitOnCleanup();
            } catch (Exception ex) {
                databaseLogger.info("System Registry updateConfiguration synchronize", ex);
                DatabaseException.throwAsDatabaseException("[runtime]", ex);
            }
        }
    }

    /**
     * retrieves the attribute manager configuration while holding a lock on it.
     *
     * @param dbIdent       the new {@link Attributes} configuration is for which database
     *                      root node
     * @param parentHandler the actual transaction context for this action contains all global locks which may be needed here
     * @return attributes stored in data base.
     */
    private static Attributes getConfigurationForUpdate(DBIdent dbIdent, TransactionHandler parentHandler, int onsActionFlags, String attributestargettree) {
        // The lookup runs under a lock on the configuration URN, and the lock is released in all
        // cases once the read returns, before the caller synchronizes.
        Attributes attr = null;
        // lock key of the main attribute manager configuration
        AttributeURN urn = new AttributeURN("li-CONFIGURATION");
        parentHandler.lock(urn);
        try {
            attr = internalGetConfiguration(dbIdent, parentHandler, onsActionFlags, attributestargettree);
        } finally {
            parentHandler.unlock(urn);
        }
        return attr;
    }

    /**
     * Retrieves the configuration, creating it if required
     *
     * @param parentHandler the current transaction context
     * @return attributes stored in data base or <code>null</code>.
     * @throws DatabaseException internal database problems
     */
    private static Attributes getConfigurationWithinTransaction(Database database, TransactionHandler parentHandler, String attributestargettree) throws DatabaseException {
        Attributes storedConfigAttrs = null;
        try {
            // query on attribute sets, filtered by their target tree
            Query query = database.newDaoQuery(45);
            query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
            storedConfigAttrs = (Attributes) database.getFirst(parentHandler, query, attributestargettree, 0);
            // A missing configuration is created in its own committed transaction and then read
            // again, so the returned object belongs to the caller's transaction; the description
            // carries the target tree the query filters on.
            if (storedConfigAttrs == null) {
                try (TransactionHandler tha = database.newTransactionHandler()) {
                    tha.beginIfFirst();
                    storedConfigAttrs = BAO.Attributes().newAttributes();
                    storedConfigAttrs.setDescription(attributestargettree);
                    database.makePersistent(tha, storedConfigAttrs, 0);
                    tha.commitOnCleanup();
                }
                storedConfigAttrs = (Attributes) database.getFirst(parentHandler, query, attributestargettree, 0);
            }
        } catch (Exception ex) {
            databaseLogger.info("System getConfigurationWithinTransaction ", ex);
            // Any failure, including creation, is rethrown as DatabaseException after logging.
            DatabaseException.throwAsDatabaseException("[runtime]", ex);
        }
        return storedConfigAttrs;
    }
}
