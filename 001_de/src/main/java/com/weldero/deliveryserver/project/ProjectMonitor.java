/*
 * Serves two page counts for one project database over JMX, and caches them for a minute. Each
 * getter calls update, which runs the queries again only when the cached values are older than the
 * timeout. update registers the calling thread with ThreadCenter under a temporary requestor for
 * the project. It then opens a transaction handler for the project's database alias and runs two
 * count queries on one query object, changing only its filter. The thread and the handler are
 * released in nested finally blocks.
 */
package com.weldero.deliveryserver.project;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.PublicElement;

/**
 * JMX monitor for the page counts of a project.
 *
 *
 */
@PublicElement
@RevisionInfo(revision="$Revision: 65570 $", name="$Name: 16.0.0.687_201612052302 $")
public class ProjectMonitor implements ProjectMonitorMBean {
    /**
     * Cache lifetime in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final long TIMEOUT = 60 * 1000L;

    private String project;
    private DBIdent dbIdent;
    /**
     * Starts at zero, so the first getter call always queries, because 0 + 60000 is smaller than
     * any current clock value.
     */
    private long lastUpdateTime;
    private int finalPageCount;
    private int draftPageCount;

    /**
     * Creates a new ProjectMonitor instance.
     *
     */
    public ProjectMonitor(final String project) {
        this.project = project;
        this.dbIdent = DBIdent.fromAlias(project);
    }

    /**
     * Returns the same single key/value pair for every instance; the project name comes from
     * getServiceName instead.
     */
    public String[] getKeyValues() {
        return new String[]{"type=projectMonitor"};
    }


    public String getServiceName() {
        return project;
    }

    @Override
    public int getFinalPageCount() {
        update();
        return finalPageCount;
    }

    @Override
    public int getDraftPageCount() {
        update();
        return draftPageCount;
    }

    private void update() {
        // Example: last update at t=1000 ms. A call at t=50000 sees 61000 < 50000 is false and
        // returns the cached counts. A call at t=62000 queries again.
        if (lastUpdateTime + TIMEOUT < System.currentTimeMillis()) {
            // Registration comes before any database access, and the outer finally always
            // unregisters, even when opening the handler or a count throws.
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.JMX, new RequestorImpl(project, project, Requestor.RequestorType.TEMP));
            try {
                TransactionHandler tha = null;
                try {
                    tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent);
                    tha.beginIfFirst();
                    Database database = DatabaseServiceImpl.getDatabase(dbIdent);
                    // count pages once with the final flag set and once without
                    Query query = new QueryImpl(36);
                    query.setFilter(FilterImpl.eq(24, Boolean.TRUE));
                    finalPageCount = database.count(tha, query);
                    query.setFilter(FilterImpl.eq(24, Boolean.FALSE));
                    draftPageCount = database.count(tha, query);
                } finally {
                    CommonTransactionHandlerUtils.cleanup(tha);
                }
            } finally {
                ThreadCenter.getInstance().unregisterThread();
            }
            // Set only after both counts succeed. If a query throws, the exception propagates and
            // the timestamp stays old, so the next call retries. finalPageCount may already hold
            // the new value in that case.
            lastUpdateTime = System.currentTimeMillis();
        }
    }
}
