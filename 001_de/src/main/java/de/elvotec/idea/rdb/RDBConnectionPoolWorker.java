/*
 * Runs as a background worker that, on each processing pass, borrows an IoletSession from the IDEA
 * session pool, has the RDBConnectionPoolService log its pool statistics with it, and then returns
 * the session. Before running it waits ten seconds, and after running it has the service shut down
 * all pools. The pause between passes comes from the static interval, which config and reconfig
 * reload in minutes, so every instance shares the latest value.
 */
package de.elvotec.idea.rdb;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * Periodically logs the connection pool statistics and shuts down all pools when stopped.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RDBConnectionPoolWorker extends DefaultWorker {
    /**
     * Both loggers use the same category; this one is used only for the shutdown warning in
     * postRun.
     */
    private static Logger relational_databasesLogger = LoggerFactory.getLogger(LoggerConstants.RELATIONAL_DATABASES);
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.RELATIONAL_DATABASES);
    /**
     * Held in milliseconds and static, so a reconfiguration of any instance changes the sleeping
     * time of all of them.
     */
    private static long interval = 5L * 60L * 1000L; // 5 minutes

    private RDBConnectionPoolService service;
    private MaintenanceSessionPoolHelper sessionPoolHelper;

    public RDBConnectionPoolWorker(RDBConnectionPoolService service) {
        this.service = service;
        // Looked up once at construction and reused by every process call.
        this.sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
    }

    public String getThreadName() {
        return "RDB Connection Pool Checker";
    }

    public Logger getLogger() {
        return logger;
    }

    public long getSleepingTime() {
        return interval;
    }

    public void process(WorkerProcessContext context) {
        try {
            IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
            try {
                this.service.logPoolStatistics(session);
            } finally {
                // Returned in finally so that a failure while logging statistics still gives the
                // borrowed session back.
                sessionPoolHelper.returnIoletSession(session);
            }
        } catch (Throwable th) {
            // Throwable is caught so that any failure, errors included, ends only this pass and is
            // logged as fatal instead of leaving process.
            getLogger().fatal("Thrown in RDBConnectionPoolChecker", th);
        }
    }

    @Override
    public void preRun() {
        try {
            // initial delay of 10 seconds
            Thread.sleep(10 * 1000);
        } catch (InterruptedException ex) {
            // An interrupt only shortens the initial delay; it is printed to Console.ignore and
            // preRun returns normally.
            ex.printStackTrace(Console.ignore);
        }
    }

    @Override
    public void postRun() {
        // ------------------------------------------------------------- shut down all connection pools
        try {
            this.service.shutDownAllPools();
        } catch (Exception logMe) {
            relational_databasesLogger.warn("Attempting to shutdown all Connection Pools caused an exception to be thrown", logMe);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // Example: a configured value of 2 gives 2 * 60 * 1000 = 120000 ms, and the default
        // argument 5 gives 300000 ms.
        interval = context.getLong(RdbConstants.RDB_POOL_CHECKER_INTERVAL, 5L) * 60L * 1000L;
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

}
