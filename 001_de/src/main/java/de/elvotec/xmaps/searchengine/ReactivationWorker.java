package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.searchservice.api.SearchServer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Worker class to permanently reactivate the SearchServers configured.
 */
@RevisionInfo(revision = "$Revision: 65595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReactivationWorker extends DefaultWorker {

    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /** The sleeping time between Reactivation steps. */
    private long sleepingTime;

    /** The search server service. */
    private SearchServerService searchServerService;

    /** The registry service. */
    private RegistryService registryService;

    /** Container for the reactivation data being collected. */
    private final Map<String, ReactivationBean> data = new HashMap<String, ReactivationBean>();

    /**
     * Creates Worker thread object.
     */
    public ReactivationWorker() {
        super();
        // The first sleep lasts one minute. After the first run of process the interval is 300000
        // ms unless that run attempted a restart.
        sleepingTime = 60000;
    }

    /*
     * (non-Javadoc)
     * @see
     * de.elvotec.liveserver.worker.Worker#config(de.elvotec.util.discovery.ServiceConfigContext)
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        searchServerService = context.getService(SearchServerService.class);
        registryService = context.getService(RegistryService.class);
    }

    /**
     * Get the thread name
     * @return name
     */
    @Override
    public String getThreadName() {
        return "searchenginereactivator";
    }

    /*
     * (non-Javadoc)
     * @see de.elvotec.liveserver.worker.DefaultWorker#getLogger()
     */
    @Override
    public Logger getLogger() {
        return logger;
    }

    /*
     * (non-Javadoc)
     * @see de.elvotec.liveserver.worker.DefaultWorker#getSleepingTime()
     */
    @Override
    public long getSleepingTime() {
        return sleepingTime;
    }

    /*
     * (non-Javadoc)
     * @see de.elvotec.liveserver.worker.Worker#process(de.elvotec.liveserver.worker.WorkerProcessContext)
     */
    @Override
    public void process(WorkerProcessContext context) {
        // The long interval is set first. A single missing server further down shortens it to
        // 60000 ms for the next sleep.
        sleepingTime = 300000;
        ParameterHandler defaultConfiguration;

        defaultConfiguration = registryService.getParameterHandler("reddot.idea.generic.search_engine");
        // Each pass walks every connector under the search_engine registry key. Entries in data
        // exist only while an active connector has no running server.
        for (String connector : defaultConfiguration.getChildren("")) {

            // get the registry values for the search engine
            SubTreeParameterHandler connectorConfiguration = SubTreeParameterHandler.newInstance(registryService
                            .getParameterHandler("reddot.idea.generic.search_engine"), connector);
            connectorConfiguration.setName(connector);
            boolean active = StringUtils.isPositive(connectorConfiguration.getParameter("activeStatus"));
            String implName = connectorConfiguration.getParameter("gen_quelle");
            // The key combines the implementation and the connector, e.g. "impl.conn". The same
            // connector name under two implementations therefore keeps two separate counters.
            String key = implName + "." + connector;

            // If the smart search engine with the key "connector" is active...
            if (active) {
                // ...retrieve the corresponding smart search engine from the server service.
                SearchServer searchServer = searchServerService.getSearchServer(implName, connector);
                if (searchServer == null) {
                    // ...if the search engine is not found, reactivate it.
                    ReactivationBean rb = data.get(key);
                    if (rb == null) {
                        rb = new ReactivationBean();
                        rb.name = connector;
                        rb.implName = implName;
                        data.put(key, rb);
                    }
                    // The count grows on every pass that still finds no server. It is reset only
                    // when the entry is removed, i.e. once the server is found or the connector is
                    // inactive.
                    rb.count++;
                    sleepingTime = 60000;
                    // The last argument is true only on the first attempt for this key (count 1)
                    // and false on every retry.
                    searchServerService.startSearchServer(implName, connector, connectorConfiguration, rb.count < 2);
                } else {
                    // remove from the reactivation collection
                    data.remove(key);
                }
            } else {
                // remove from the reactivation collection
                data.remove(key);
            }
        }
    }

    /** Container for the reactivation data. */
    private static class ReactivationBean {
        private long count;

        private String implName;

        private String name;

        /*
         * (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return implName + "/" + name + ", count=" + count;
        }
    }

}
