/*
 * Keeps a process-wide registry of open Database objects keyed by DBIdent and handles opening,
 * creating, destroying and closing them. Every open or create resolves the active LsdbInstance
 * through getActiveLsdbInstance, picks a DatabaseFactory with getFactory, and stores the result
 * both in the registry and on the DBIdent itself. Per-ident WRITE locks from the lock service
 * serialize these operations for one ident, while the registry map's own monitor guards every read
 * or write of the map. The shared DbListener removes a database from the registry when it reports
 * event 1. The volatile shutdown flag, set by shutdown() and cleared by startup(), blocks new
 * opens until startup runs again.
 */
package de.elvotec.dbaccess.helper;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DatabaseAction;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.exceptions.CanNotUpdateDatabase;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.exceptions.DatabaseExceptionHelper;
import de.elvotec.dbaccess.helper.exceptions.DatabaseExceptionWrapper;
import de.elvotec.dbaccess.helper.listener.DatabaseListener;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.utils.DatabaseServiceExtensionImpl;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo;
import de.elvotec.idea.apiutil.common.process.IProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.ProcessInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.SingleLockService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.versant.openaccess.core.jdbc.sql.SqlDriver;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * This class is the central database service.
 * <p>
 * Implementation issue: This class subscribes a {@link DbListener} to each database, so a closed database is removed from the registry.
 */
@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DatabaseServiceImpl {
    /**
     * databaseLogger traces open problems and cluster close progress; logLogger receives
     * exceptions that are caught and swallowed here.
     */
    private static Logger databaseLogger = LoggerFactory.getLogger(LoggerConstants.DATABASE);
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * System property holding the cluster close wait in milliseconds; doCloseDatabaseInCluster
     * falls back to DEFAULT_CLOSEDB_TIMEOUT (60000 ms) when it is absent.
     */
    private static final String REDDOT_IDEA_CLOSEDB_TIMEOUT = "reddot.idea.closedb.timeout";
    private static final int DEFAULT_CLOSEDB_TIMEOUT = 60000;
    /**
     * Set to true if we are about to shutdown the system, so just close all databases, but don't open them again and don't allow new requests.
     */
    private static volatile boolean shutdown = false;
    /**
     * Registry of databases opened or created here; every access synchronizes on this map. Because
     * it is a TreeMap without a comparator, DBIdent keys are matched by their natural ordering,
     * not by object identity.
     */
    private static final Map<DBIdent, Database> databaseByIdent = MemoryManager.register(DatabaseServiceImpl.class.getName() + ":database", new TreeMap<DBIdent, Database>());
    /**
     * Caches one factory instance per factory class name; getFactory fills it on first use.
     */
    private static final Map<String, DatabaseFactory> factoryByClassName = MemoryManager.register(DatabaseServiceImpl.class.getName() + ":factory", new TreeMap<String, DatabaseFactory>());

    /**
     * One stateless listener instance is attached to every database this class opens or creates,
     * so removal from the registry works the same for all of them.
     */
    private static final DbListener dbListener = new DbListener();

    /**
     * Close timeout in milliseconds used by destroyDatabase and by doCloseDatabase when
     * CLOSE_DEFAULT_TIMEOUT is set.
     */
    private static final long SHORT_WAIT = 5000; // 5 sec

    /**
     * Locks are keyed by DBIdentURN, so open, create, destroy and close of the same ident run one
     * at a time; a refused lock surfaces as LockNotGrantedException.
     */
    private final static LockService lockService = new SingleLockService();

    /**
     * Returns an iterator over a copy of the registry values, so callers can iterate while other
     * threads open or close databases; removing through the iterator only affects the copy.
     */
    public static Iterator<Database> databases() {
        Iterator<Database> result = null;
        synchronized (databaseByIdent) {
            result = new LinkedList<Database>(databaseByIdent.values()).iterator();
        }
        return result;
    }

    /**
     * The count is read under the map monitor but may change as soon as the monitor is released.
     */
    public static int getDatabaseCount() {
        int result = 0;
        synchronized (databaseByIdent) {
            result = databaseByIdent.size();
        }
        return result;
    }

    /**
     * No instances: all state and behavior are static.
     */
    private DatabaseServiceImpl() {
    }

    /**
     * Get a database by it´s ident.
     * <p>
     * If a requested project is not contained in the server configuration before, an {@link DatabaseException} will be raised.
     *
     * @param dbIdent
     * @return the database
     */
    public static Database getDatabase(DBIdent dbIdent) {
        return getDatabase(dbIdent, true);
    }

    /**
     * Get a database by it´s ident.
     * <p>
     * If a requested project is not contained in the server configuration before, an {@link DatabaseException} will be raised if checkValidProject is set to
     * <code>true</code>.
     *
     * @param dbIdent
     * @param checkValidProject if set to true, this method checks if the requested project id is part of the project list
     * @return the database
     * @throws DatabaseException is thrown when the projectID is invalid.
     */
    public static Database getDatabase(final DBIdent dbIdent, boolean checkValidProject) {

        // Opens on demand: the ident's cached database is used first, then the registry, and only
        // then a new connection through internalGetDatabase.
        Database db = null;
        ThreadCenter.getInstance().checkThread();
        DBIdentURN dBIdentURN = new DBIdentURN(dbIdent);
        // Set only when this call opened a new non-archive database, so the cluster notification
        // is sent once per real open and after the lock has been released.
        boolean sendOpenNotification = false;
        try {
            lockService.lock(dBIdentURN, LockType.WRITE);
            try {
                // Fast path without touching the registry; a cached but closed database counts as
                // absent and triggers a reopen.
                db = dbIdent.getDatabase();
                if (db == null || db.isClosed()) {
                    // Shutdown is checked only when a reopen is needed, so a database that is
                    // already open is still returned during shutdown.
                    if (shutdown)
                        throw new DatabaseException(-131);
                    synchronized (databaseByIdent) {
                        // Another DBIdent object comparing equal may already have opened this
                        // database; reusing the registry entry avoids a second connection.
                        db = databaseByIdent.get(dbIdent);
                    }
                    if (db == null || db.isClosed()) {
                        // The project list is consulted only for project databases and only when
                        // checkValidProject is true; other idents skip this check.
                        if (checkValidProject && dbIdent.isProjectDb() && !ProjectPropertyUtils.projectExists(dbIdent.getProjectId())) {
                            databaseLogger.error("open database - illegal argument, try to open a database for a non existing project {} (database {})", dbIdent.getProjectId(), dbIdent);
                            throw new DatabaseException("open database was called with a non existi8ng project '" + dbIdent.getProjectId() + "'");
                        }
                        Console.out.println("Open Database '" + dbIdent + "'");
                        db = internalGetDatabase(dbIdent);
                        Console.out.println("Opened Database '" + dbIdent + "'");
                        // The listener makes sure that a later close event (event 1) removes this
                        // entry from the registry again.
                        db.addListener(dbListener);
                        synchronized (databaseByIdent) {
                            databaseByIdent.put(dbIdent, db);
                        }
                        // Archive databases are opened silently; only non-archive opens are
                        // announced to the cluster.
                        boolean isArchive = db.getDBIdent().getIsArchive();
                        if (!isArchive) {
                            sendOpenNotification = true;
                        }
                    }
                }
                // The result is cached on the ident even when it came from the registry, so the
                // next call takes the fast path.
                dbIdent.setDatabase(db);
            } finally {
                // remove the lock from the database
                lockService.unlock(dBIdentURN);
            }
        } catch (LockNotGrantedException ex) {
            // A lock that could not be obtained becomes DatabaseException -130 with the ident as
            // the "project" parameter.
            throw new DatabaseException(-130, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toString()));
        }
        // Dispatched outside the lock so that cluster communication never blocks other threads
        // waiting for this ident.
        if (sendOpenNotification) {
            //dispatch to local cluster central channel//
            ActionNotification actionNotification = DSClusterCommunicationUtils.createActionNotification();
            actionNotification.add(new DatabaseAction(DatabaseAction.DatabaseActionType.OPEN, dbIdent.toAlias()));
            actionNotification.setChannelGroup("local");
            ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
        }
        return db;
    }

    /**
     * For the master ident, both the master and the user database are created, through
     * checkCreateMasterDatabase.
     */
    public static Database createDatabase(DBIdent dbIdent) throws DatabaseException {
        // special case if master: both exceptions are thrown if caused
        if (DBIdent.RDEMASTER.equals(dbIdent)) {
            return checkCreateMasterDatabase();
        }
        return createDatabase(dbIdent, null);
    }

    /**
     * Attempts both creates even if the first one fails, then rethrows the master error in
     * preference to the user error. For example, if master fails and user succeeds, the user
     * database stays created and the master exception is thrown; only the master database is ever
     * returned.
     */
    private static Database checkCreateMasterDatabase() throws DatabaseException {
        Database masterDatabase = null;
        DatabaseException me = null;
        DatabaseException ue = null;
        try {
            masterDatabase = createDatabase(DBIdent.RDEMASTER, null);
        } catch (DatabaseException masterException) {
            me = masterException;
        }
        try {
            createDatabase(DBIdent.RDEUSER, null);
        } catch (DatabaseException userException) {
            ue = userException;
        }
        if (me != null) {
            throw me;
        }
        if (ue != null) {
            throw ue;
        }
        return masterDatabase;
    }


    /**
     * Creates a new store through the factory and registers it. Fails with -112 if the ident
     * already has a database, either cached on the ident or in the registry. The factory call runs
     * while holding the registry monitor, so other registry users wait until the creation has
     * finished.
     */
    public static Database createDatabase(DBIdent dbIdent, ProcessInfo procInfo) throws DatabaseException {
        Database database;
        DBIdentURN dbIdentURN = new DBIdentURN(dbIdent);
        try {
            lockService.lock(dbIdentURN, LockType.WRITE);
            Database db = dbIdent.getDatabase();
            if (db != null) {
                throw new DatabaseException(-112, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toAlias()));
            }

            synchronized (databaseByIdent) {
                if (shutdown)
                    throw new DatabaseException(-131);
                db = databaseByIdent.get(dbIdent);
                if (db != null) {
                    throw new DatabaseException(-112, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toString()));
                }


                // Passing true makes getActiveLsdbInstance throw instead of returning null, so
                // dbInstance is usable below.
                LsdbInstance dbInstance = getActiveLsdbInstance(dbIdent, true);

                // Creation is allowed only for repositories configured with autoCreateDrop;
                // otherwise the method fails with -115.
                if (!dbInstance.con.autoCreateDrop) {
                    throw new DatabaseException(-115, null, DatabaseExceptionHelper.getMessageDetails(dbIdent, dbInstance, null));
                }

                DatabaseFactory dbf = getFactory(dbInstance.con);

                Console.out.println("Creating Database '" + dbIdent + "'");
                db = dbf.createDatabase(dbIdent, dbInstance, procInfo);
                Console.out.println("Created Database '" + dbIdent + "'");
                db.addListener(dbListener);
                databaseByIdent.put(dbIdent, db);
                dbIdent.setDatabase(db);
                database = db;
            }
        } catch (LockNotGrantedException ex) {
            throw new DatabaseException(-130, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toString()));
        } finally {
            lockService.unlock(dbIdentURN);
        }

        return database;
    }


    /**
     * Delegates to the factory for the repository's type; the extra last argument to sendScript is
     * always null here.
     */
    public static void sendScript(LsRepository repository, LsdbInstance instance, String scriptType, boolean replacePlaceholders,
                                  ProcessInfo procInfo) throws Exception {
        DatabaseFactory dbf = getFactory(repository);
        dbf.sendScript(repository, instance, scriptType, replacePlaceholders, procInfo, null);
    }


    /**
     * Shortcut that never refreshes non-project instances.
     */
    private static LsdbInstance getActiveLsdbInstance(DBIdent dbIdent, boolean exceptionIfNull) {
        return getActiveLsdbInstance(dbIdent, false, exceptionIfNull);
    }

    /**
     * Resolution order: the repository configuration first, then the default instance from the
     * settings when there is none. An instance marked inactive fails with -118, or is dropped to
     * null when exceptionIfNull is false. No instance at all fails with -137 only when
     * exceptionIfNull is true; otherwise the method returns null.
     */
    public static LsdbInstance getActiveLsdbInstance(DBIdent dbIdent, boolean refreshNonProject, boolean exceptionIfNull) {
        LsdbInstance lsdbInstance;
        try {
            // A DatabaseException here only means there is no repository configuration, so it
            // falls through to the default instance.
            lsdbInstance = LsRepositoryHelper.getLsdbInstance(dbIdent, refreshNonProject, false);
        } catch (DatabaseException ex) {
            // no repository configuration: the store given by the settings is used
            lsdbInstance = null;
        }
        if (lsdbInstance == null) {
            lsdbInstance = DatabaseFactoryUtils.getDefaultLsdbInstance(dbIdent);
        }
        if (lsdbInstance != null && !lsdbInstance.con.active) {
            if (exceptionIfNull) {
                throw new DatabaseException(-118, null, DatabaseExceptionHelper.getMessageDetails(dbIdent, lsdbInstance, ""));
            } else {
                lsdbInstance = null;
            }
        }
        if ((lsdbInstance == null) && exceptionIfNull) {
            throw new DatabaseException(-137, null, DatabaseExceptionHelper.makeParams("project", dbIdent.toString()));
        }
        return lsdbInstance;
    }

    /**
     * Destroys the database without a process info and report.
     */
    public static void destroyDatabase(DBIdent dbIdent) {
        destroyDatabase(dbIdent, null, null);
    }

    /**
     * Closes an open database with SHORT_WAIT and then, only for autoCreateDrop repositories, lets
     * the factory drop the store; report and procInfo are passed on to the factory as given. The
     * ident's cached database takes precedence over the registry entry.
     */
    public static void destroyDatabase(DBIdent dbIdent, ProcessInfo procInfo, StringBuilder report) {
        DBIdentURN dBIdentURN = new DBIdentURN(dbIdent);
        try {
            lockService.lock(dBIdentURN, LockType.WRITE);
            if (shutdown)
                throw new DatabaseException(-131);
            Database db = dbIdent.getDatabase();
            if (db == null) {
                synchronized (databaseByIdent) {
                    db = databaseByIdent.get(dbIdent);
                }
            }
            if (db != null) {
                // The database is closed before the store is dropped, so no connection of this
                // process still uses it.
                db.close(true, SHORT_WAIT);
            }
            LsdbInstance dbInstance = getActiveLsdbInstance(dbIdent, true);
            if (dbInstance != null && dbInstance.con.autoCreateDrop) {
                DatabaseFactory dbf = getFactory(dbInstance.con);
                dbf.destroyDatabase(dbIdent, dbInstance, procInfo, report);
            }
        } finally {
            // remove the lock from the database
            lockService.unlock(dBIdentURN);
        }
    }

    /**
     * Answers by opening a probe connection when the ident is neither cached nor registered. The
     * probe is closed at once and never registered. A failure to open is logged and yields false;
     * a successful probe yields true even though the returned object is already closed.
     */
    public static boolean databaseExists(DBIdent dbIdent) {
        Database db = dbIdent.getDatabase();
        if (db == null) {
            synchronized (databaseByIdent) {
                if (shutdown)
                    throw new DatabaseException(-131);
                db = databaseByIdent.get(dbIdent);
                if (db == null) {
                    try {
                        db = internalGetDatabase(dbIdent);
                        // Closing with a zero timeout releases the probe immediately; the probe is
                        // not added to the registry.
                        db.close(true, 0);
                    } catch (DatabaseException ex) {
                        logLogger.log("", ex); // print it to log
                    }
                }
            }
        }
        return db != null;
    }


    /**
     * Closes every registered database whose repository name equals repositoryName, then makes
     * sure the master and the user database are open again with refreshNonProject true. Everything
     * runs under the registry monitor, so no other thread sees a half-reset registry.
     */
    public static void resetRepository(String repositoryName) {
        synchronized (databaseByIdent) {
            if (shutdown)
                throw new DatabaseException(-131);
            // Iterates over a copy because each close can fire DbListener, which removes entries
            // from the map on this same thread.
            Iterator<Database> databaseIter = new ArrayList<Database>(databaseByIdent.values()).iterator();
            while (databaseIter.hasNext()) {
                // The cast requires every registered database to implement InternalDatabase; any
                // other type throws ClassCastException.
                InternalDatabase database = (InternalDatabase) databaseIter.next();
                LsdbInstance instance = database.getLsdbInstance();
                if (instance.con.name.equals(repositoryName)) {
                    database.close(true, 0);
                }
            }

            // reopen the databases
            Database db = databaseByIdent.get(DBIdent.RDEMASTER);
            // Master and user are reopened whenever they are missing or closed, even if they
            // belong to a different repository than the one being reset.
            if (db == null || db.isClosed()) {
                db = internalGetDatabase(DBIdent.RDEMASTER, true);
                db.addListener(dbListener);
                databaseByIdent.put(DBIdent.RDEMASTER, db);
                DBIdent.RDEMASTER.setDatabase(db);
            }

            db = databaseByIdent.get(DBIdent.RDEUSER);
            if (db == null || db.isClosed()) {
                db = internalGetDatabase(DBIdent.RDEUSER, true);
                db.addListener(dbListener);
                databaseByIdent.put(DBIdent.RDEUSER, db);
                DBIdent.RDEUSER.setDatabase(db);
            }
        }
    }

    /**
     * Bit flags for closeFlags, combined with |. For example, CLOSE_FORCE | CLOSE_DEFAULT_TIMEOUT
     * = 6 asks for a forced close that waits SHORT_WAIT.
     */
    public static int CLOSE_IF_UNUSED = 1;
    public static int CLOSE_DEFAULT_TIMEOUT = 2;
    public static int CLOSE_FORCE = 4;
    public static int CLOSE_LOCK = 8;
    public static int CLOSE_NOUNLOCK = 16;               //enable to avoid unlock
    public static int CLOSE_CLUSTER = 32;

    /**
     * Non-project databases are closed only when closenonproject is true; otherwise the call does
     * nothing. The close runs under the ident's write lock.
     */
    public static void closeDatabase(DBIdent dbIdent, int closeFlags, boolean closenonproject) throws DatabaseException {
        if (dbIdent.isProjectDb() || closenonproject) {
            DBIdentURN dBIdentURN = new DBIdentURN(dbIdent);
            try {
                lockService.lock(dBIdentURN, LockType.WRITE);
                // CLOSE_CLUSTER sends the close to the other cluster members as well and waits for
                // their answers; without it, only the local database is closed.
                if ((closeFlags & CLOSE_CLUSTER) != 0) {
                    doCloseDatabaseInCluster(dbIdent, closeFlags);
                } else {
                    doCloseDatabase(dbIdent, closeFlags);
                }
            } finally {
                // remove the lock from the database
                lockService.unlock(dBIdentURN);
            }
        }
    }

    // removes a server from the waiting list when it answers that the database was closed
    private static class CloseDbResponseListener implements MessageListener {

        /**
         * Shared with the waiting thread in doCloseDatabaseInCluster, which synchronizes and waits
         * on this same list object.
         */
        private final List clusterServers; //todo real servers from cluster
        private final DBIdent dbIdent;

        CloseDbResponseListener(List clusterServers, DBIdent _dbIdent) {
            this.clusterServers = clusterServers;
            dbIdent = _dbIdent;
        }

        /**
         * Reacts only to CLOSEDDB database actions for this listener's ident; everything else
         * passes through untouched. When the waiting list becomes empty, notifyAll wakes the
         * thread blocked in doCloseDatabaseInCluster.
         */
        public NotificationResult handleNotification(Notification notification) {
            // The returned result is the ignore result even when an action was handled.
            NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
            if (notification.getType() == Notification.NotificationType.NOTIFICATION) {
                ActionNotification actionNotification = (ActionNotification) notification;
                for (Action action : actionNotification) {
                    if (action.getActionType() == Action.ActionType.DATABASE) {
                        DatabaseAction databaseAction = (DatabaseAction) action;
                        if (databaseAction.getDatabaseActionType() == DatabaseAction.DatabaseActionType.CLOSEDDB) {
                            DBIdent taskDbIdent = DBIdent.fromAlias(databaseAction.getDbAlias());
                            // The comparison is by reference, so it matches only when fromAlias
                            // yields the same DBIdent object held by this listener.
                            if (dbIdent == taskDbIdent) { //only if referring same dbi
                                String server = ""; // fake for this time 
                                synchronized (clusterServers) {
                                    clusterServers.remove(server);
                                    if (clusterServers.isEmpty()) {
                                        clusterServers.notifyAll();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        public MessageListener.Priority getPriority() {
            return MessageListener.Priority.CLOSEDBRESPONSELISTENER;
        }
    }


    /**
     * Order matters: the response listener is registered before CLOSEDB is dispatched so that no
     * reply can be missed. The local database is then closed, the method waits until the server
     * list is empty, logs any server that did not answer, and dispatches UNLOCKDB. The finally
     * block unregisters the listener on every exit path.
     */
    private static void doCloseDatabaseInCluster(DBIdent dbIdent, int closeFlags) {
        List clusterServers = getClusterServers();

        //synchron cluster operation, wait for all internal servers
        //send db close task
        //wait
        //close internal db, if all got the notification
        //send unlock dbtask
        databaseLogger.info("DatabaseService.doCloseDatabaseInCluster send 'close' task");
        MessageListener w4ResponseTl = new CloseDbResponseListener(clusterServers, dbIdent);
        DSClusterCommunicationService dsClusterCommunicationService = (DSClusterCommunicationService) Startup.getDiscoverSingleton().get(SingletonEnum.DSCLUSTERCOMMUNICATION);
        try {
            dsClusterCommunicationService.registerMessageListener(w4ResponseTl);
            ActionNotification actionNotification = DSClusterCommunicationUtils.createActionNotification();
            actionNotification.add(new DatabaseAction(DatabaseAction.DatabaseActionType.CLOSEDB, dbIdent.toAlias()));
            dsClusterCommunicationService.dispatchNotification(actionNotification);
            doCloseDatabase(dbIdent, closeFlags);

            try {
                //todo workable timeout check, maybe /wait for/ or do more exact
                long timeout = BasicStringTool.toLong(SysProp.getProperty(REDDOT_IDEA_CLOSEDB_TIMEOUT), DEFAULT_CLOSEDB_TIMEOUT);

                synchronized (clusterServers) {
                    long stopWaitTime = System.currentTimeMillis() + timeout; //fix point
                    long waitTime = Math.max(0, stopWaitTime - System.currentTimeMillis());
                    // The list is re-checked after each wake-up, because wait can also return on
                    // timeout or spuriously.
                    while (clusterServers.size() > 0 && waitTime >= 0) {
                        clusterServers.wait(waitTime);
                    }
                }
            } catch (InterruptedException ex) {
                // ignore
                logLogger.log("", ex);
            }
            String missingServers = null;
            synchronized (clusterServers) {
                // An empty list joins to an empty string, so the "missingServers:" prefix is added
                // only when some servers remain.
                missingServers = StringUtils.join(clusterServers.iterator(), ";");
            }
            if (!BasicStringTool.isEmptyString(missingServers)) {
                missingServers = "missingServers: " + missingServers;
            }

            databaseLogger.info("DatabaseService.doCloseDatabaseInCluster servers answered 'close-ok' {}", missingServers);
            databaseLogger.info("DatabaseService.doCloseDatabaseInCluster send 'unlock' task");

            //notify unlocks to all cluster clients    
            actionNotification = DSClusterCommunicationUtils.createActionNotification();
            actionNotification.add(new DatabaseAction(DatabaseAction.DatabaseActionType.UNLOCKDB, dbIdent.toAlias()));
            dsClusterCommunicationService.dispatchNotification(actionNotification);
        } finally {
            dsClusterCommunicationService.unregisterMessageListener(w4ResponseTl);
        }
    }

    private static List getClusterServers() {
        //todo
        return new ArrayList();
    }

    /**
     * Acts only when CLOSE_FORCE is set, and looks only at the registry, not at the ident's cached
     * database. For example, flags 4 closes with a timeout of 0, flags 6 closes with 5000 ms, and
     * flags 2 alone closes nothing.
     */
    private static void doCloseDatabase(DBIdent dbIdent, int closeFlags) {
        long timeout = (closeFlags & CLOSE_DEFAULT_TIMEOUT) != 0 ? SHORT_WAIT : 0;
        if ((closeFlags & CLOSE_FORCE) != 0) {
            Database db;
            synchronized (databaseByIdent) {
                db = databaseByIdent.get(dbIdent);
            }
            if (db != null) {
                Console.out.println("Close Database '" + dbIdent + "'");
                db.close((closeFlags & CLOSE_FORCE) != 0, timeout);
                Console.out.println("Closed Database '" + dbIdent + "'");
            }
        }
    }

    /**
     * Same as the three-argument form with closenonproject false, so non-project databases are
     * left open.
     */
    public static void closeDatabase(DBIdent dbIdent, int closeFlags) throws DatabaseException {
        closeDatabase(dbIdent, closeFlags, false);
    }

    public static Properties getDatabaseRuntimeProperties(DBIdent dbIdent) {
        // opens the database if it is not open yet
        Database db = getDatabase(dbIdent);
        if (db != null) {
            return db.getDatabaseRuntimeProperties();
        } else {
            return new Properties();
        }
    }

    /**
     * The flag is set under the registry monitor before anything is closed, so open and create
     * calls made afterwards fail with -131 until startup() clears it. The databases are closed
     * from a copy, because each close can remove its entry through DbListener; the SQL driver and
     * the data source are shut down last.
     */
    public static void shutdown() {
        synchronized (databaseByIdent) {
            shutdown = true;
            Iterator<Database> databasesIter = new ArrayList<Database>(databaseByIdent.values()).iterator();
            while (databasesIter.hasNext()) {
                Database db = databasesIter.next();
                Console.out.println("Close Database '" + db.getDBIdent() + "'");
                db.close(true, 0);
                Console.out.println("Closed Database '" + db.getDBIdent() + "'");
            }
            SqlDriver.shutdown();
            DatabaseFactoryUtils.closeDataSource();
        }

    }

    public static int unlockLockedAndUncloseClosedDatabases(List locked, List closed) {
        return 0;
    }

    /**
     * Opens the database with the project check if needed, so an unknown project fails here with a
     * DatabaseException.
     */
    public static DatabaseInformations getDatabaseInformations(DBIdent dbIdent) {
        Database database = getDatabase(dbIdent);
        return database.getDatabaseInformations();
    }

    /**
     * Shortcut that keeps the instance-name placeholder in the generated DDL.
     */
    public static String createDDL(Attribute attr, String ddlType) {
        return createDDL(attr, ddlType, true);
    }

    /**
     * The repository is derived from the attribute, and its type decides which factory generates
     * the script.
     */
    public static String createDDL(final Attribute attr, String ddlType, boolean instanceNamePlaceholder) {
        final LsRepository lsRepository = LsRepositoryHelper.repositoryFromAttribute(attr);
        DatabaseFactory dbf = getFactory(lsRepository);

        return dbf.createDDL(lsRepository, ddlType, instanceNamePlaceholder);
    }

    /**
     * Generates the repository DDL and then substitutes the placeholders with the values of the
     * named instance taken from the repository's instances map.
     */
    public static String createDDLForInstance(final Attribute attr, String ddlType, String instanceName) {
        final LsRepository lsRepository = LsRepositoryHelper.repositoryFromAttribute(attr);
        DatabaseFactory dbf = getFactory(lsRepository);
        String skript = dbf.createDDL(lsRepository, ddlType);
        LsdbInstance instance = lsRepository.instances.get(instanceName);
        skript = DatabaseFactoryUtils.replacePlaceholders(skript, DatabaseFactory.getPlaceholders(lsRepository, instance, true));
        return skript;
    }

    /**
     * Delegates to the factory for the repository's type; errors surface as DatabaseException.
     */
    public static void checkInstanceConnectionAndSchema(final Attribute attr, String instanceName, String instanceType) throws DatabaseException {
        final LsRepository lsRepository = LsRepositoryHelper.repositoryFromAttribute(attr);
        DatabaseFactory dbf = getFactory(lsRepository);
        dbf.checkInstanceConnectionAndSchema(lsRepository, instanceName, instanceType);
    }

    /**
     * Used on every open path in this class; the result is not registered until the caller puts it
     * into the map.
     */
    private static Database internalGetDatabase(DBIdent dbIdent) {
        return internalGetDatabase(dbIdent, false);
    }

    /**
     * Always requests the forced open test.
     */
    private static Database internalGetDatabase(DBIdent dbIdent, boolean refreshNonProject) {
        return getDatabase(dbIdent, refreshNonProject, true);
    }

    /**
     * Returns a fresh DatabaseExceptionWrapper around the factory's database on every call. It
     * neither registers it nor attaches the listener; it only records the instance as in use. The
     * forceOpenTest flag is written onto the resolved LsdbInstance object before the factory sees
     * it.
     */
    public static Database getDatabase(DBIdent dbIdent, boolean refreshNonProject, boolean forceOpenTest) {
        LsdbInstance dbInstance = getActiveLsdbInstance(dbIdent, refreshNonProject, true);
        if (dbInstance == null) {
            throw new DatabaseException(-113);
        }
        dbInstance.forceOpenTest = forceOpenTest;
        DatabaseFactory dbf = getFactory(dbInstance.con);
        Database db = new DatabaseExceptionWrapper(dbf.getDatabase(dbIdent, dbInstance));
        LsRepositoryHelper.addLsdbInstanceInUse(dbIdent, dbInstance);
        return db;
    }

    /**
     * Does nothing unless the repository allows autoCreateDrop; otherwise the factory for its type
     * creates the instance.
     */
    public static void createInstance(LsRepository repository, String instanceName, String instanceType,
                                      ProcessInfo procInfo) {
        if (!repository.autoCreateDrop) {
            return;
        }
        DatabaseFactory dbf = getFactory(repository);
        dbf.createInstance(repository, instanceName, instanceType, procInfo);
    }

    /**
     * Same as {@link #createInstance(LsRepository, String, String, ProcessInfo)} for the process
     * info of the process API; one that is no {@link ProcessInfo} is not passed on.
     */
    public static void createInstance(LsRepository repository, String instanceName, String instanceType,
                                      de.elvotec.idea.apiutil.common.process.ProcessInfo procInfo) {
        createInstance(repository, instanceName, instanceType, procInfo instanceof ProcessInfo ? (ProcessInfo) procInfo : null);
    }

    /**
     * Silently does nothing for repositories without autoCreateDrop.
     */
    public static void deleteInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report) {
        if (!instance.con.autoCreateDrop) {
            return;
        }
        DatabaseFactory dbf = getFactory(instance.con);
        dbf.deleteInstance(instance, procInfo, report);
    }

    /**
     * Same rule as deleteInstance: without autoCreateDrop the instance is left untouched.
     */
    public static void cleanInstance(LsdbInstance instance, ProcessInfo procInfo, StringBuilder report) {
        if (!instance.con.autoCreateDrop) {
            return;
        }
        DatabaseFactory dbf = getFactory(instance.con);
        dbf.cleanInstance(instance, procInfo, report);
    }

    /**
     * Chooses the factory class by repository type: an LsRepositoryOajdo gets the oajdo factory
     * and any other repository the fojdo factory. The class is instantiated reflectively through
     * its public no-argument constructor on first use and then cached. A failure is logged and
     * rethrown as -104 with the repository name and the factory class name.
     */
    public static DatabaseFactory getFactory(final LsRepository con) {
        String factoryClassName = con instanceof LsRepositoryOajdo ? "de.elvotec.dbsupport.oajdo.helper.DatabaseFactory" : "de.elvotec.dbsupport.fojdo.helper.DatabaseFactory";

        DatabaseFactory factory = factoryByClassName.get(factoryClassName);
        if (factory == null) {
            try {
                factory = (DatabaseFactory) Class.forName(factoryClassName).newInstance();
                factoryByClassName.put(factoryClassName, factory);
            }
            catch (Exception ex) {
                logLogger.log("", ex); // print it to log
                throw new DatabaseException(-104, ex, DatabaseExceptionHelper.makeParams(new String[][]{{"repository", con.name}, {"factory", factoryClassName}}));
            }
        }
        return factory;
    }

    @RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
    private static class DbListener implements DatabaseListener {
        public void databaseEvent(Database database, int event) {
            // we are only removing the database if the connection got closed.
            switch (event) {
                case 1:
                    synchronized (databaseByIdent) {
                        databaseByIdent.remove(database.getDBIdent());
                        LsRepositoryHelper.removeLsdbInstanceInUse(database.getDBIdent());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the database layer: creates the tables of the store if they are missing.
     */
    public static void startup() {
        shutdown = false;
        DatabaseFactoryUtils.ensureSchema();
    }

    /**
     * Installs the extension into DatabaseService and initializes the repository helper's static
     * state.
     */
    public static void staticInit() {
        DatabaseService.setExtension(new DatabaseServiceExtensionImpl());
        LsRepositoryHelper.staticInit();
    }



    /**
     * Resolves the active instance, failing if there is none, and lets the matching factory update
     * the target indexes, writing progress into report.
     */
    public static void updateTargetIndexes(DBIdent dbIdent, Collection<TargetIndex> newRdbs, de.elvotec.idea.apiutil.common.process.ProcessInfo processInfo, StringBuilder report) throws CanNotUpdateDatabase {
        LsdbInstance dbInstance = getActiveLsdbInstance(dbIdent, false, true);
        DatabaseFactory df = getFactory(dbInstance.con);
        df.updateTargetIndexes(dbInstance, newRdbs, processInfo, report);
    }

    /**
     * Fails with a DatabaseException when no active instance exists; otherwise the factory checks
     * access, and a CipherException from that check propagates to the caller.
     */
    public static void checkAccess(DBIdent dbIdent) throws CipherException {
        LsdbInstance dbInstance = getActiveLsdbInstance(dbIdent, false, true);
        if (dbInstance == null) {
            throw new DatabaseException(-113);
        }
        DatabaseFactory dbf = getFactory(dbInstance.con);
        dbf.checkAccess(dbInstance);
    }
}
