package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Date;

/**
 * Worker that periodically updates the collection registry.
 */
@RevisionInfo(revision = "$Revision: 1.5 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryMaintainerWorker extends DefaultWorker
{
    /**
     * Logger
     */
    private Logger fulltextsearchLogger;
    /**
     * AbstractSearchEngineAdministrationVerity
     */
    private AbstractSearchEngineAdministrationVerity adminInstance;
     /**
     * Sleeping time in millis
     */
    private long sleepingTime;
    /**
     * Worker service
     */
    private WorkerService workerService;
    /**
     * Construct the Registry Maintainer Worker
     *
     * @param adminInstance
     */
    public RegistryMaintainerWorker(final AbstractSearchEngineAdministrationVerity adminInstance)
    {
        // Used to build the thread name and to run each registry update.
        this.adminInstance = adminInstance;

        // Set the default sleeping time -- it gets modified when this worker is configured
        this.sleepingTime = VerityRegistry.getInstance().getCheckInterval();

        // Logs to the full-text-search category.
        this.fulltextsearchLogger = LoggerFactory.getLogger(BasicLoggerConstants.FULLTEXTSEARCH);
    }

    /**
     * Configure the worker and obtain the worker service
     */
    @Override
    public void config(final ServiceConfigContext context)
    {
    	// The base configuration runs before the worker service is fetched and the interval is
    	// computed.
    	super.config(context);
        this.workerService = (WorkerService)context.getService(SingletonEnum.WORKERSERVICE);

        // Recomputes the interval from seconds to milliseconds, replacing the raw constructor
        // value.
        internConfig(context);
    }
    /**
     * internal configuration
     * @param context
     */
    private void internConfig(final ServiceConfiguration context)
    {
        // Get the sleeping time from the configuration
        this.sleepingTime = VerityRegistry.getInstance().getCheckInterval() * 1000L;

        if (this.sleepingTime < 60000L)
        {
            // Enforce a minimum of one minute
            this.sleepingTime = 60000L;
        }
    }


    /**
     * Reconfigure the worker
     */
    @Override
    public void reconfig(final ServiceConfiguration context)
    {
        super.reconfig(context);

        // The registry interval is read again, so changes to it apply on reconfiguration.
        internConfig(context);
    }

    /**
     * @return the thread name
     */
    public String getThreadName()
    {
        // Built on each call from the admin instance's class name and toString.
        return "RegistryMaintainer(" + this.adminInstance.getClass().getName() + " " + this.adminInstance.toString() + ")";
    }

    /**
     * @return the logger
     */
    public Logger getLogger()
    {
        return this.fulltextsearchLogger;
    }

    /**
     * @return the sleeping time in millis
     */
    public long getSleepingTime()
    {
        return this.sleepingTime;
    }

    /**
     * @param sleepingTime
     */
    public void setSleepingTime(final long sleepingTime)
    {
        // Not limited to the one-minute minimum that configuration applies.
        this.sleepingTime = sleepingTime;
    }

    /**
     * @return the worker service
     */
    public WorkerService getWorkerService()
    {
        return this.workerService;
    }

    /**
     * Update the collection registry.
     */
    public void process(final WorkerProcessContext context)
    {
        // Start update procedure
        this.adminInstance.updateCollectionRegistry("RegistryMaintainer: "+new Date().toString());
    }
}
