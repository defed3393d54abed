package de.elvotec.liveserver.worker;

import de.elvotec.util.discovery.DefaultService;

/**
 * The service (WORKERSERVICE) through which workers are woken up.
 */
public class WorkerService extends DefaultService {

    /**
     * Wakes the worker up to run at once.
     */
    public void awake(DefaultWorker worker) {
        // A null worker is ignored.
        if (worker != null) {
            worker.awake();
        }
    }
}
