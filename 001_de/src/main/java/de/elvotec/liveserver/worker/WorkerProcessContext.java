package de.elvotec.liveserver.worker;

/**
 * The state of one run of {@link DefaultWorker#process(WorkerProcessContext)}: the worker tells
 * whether it did some work; if so, it runs again at once instead of sleeping.
 */
public class WorkerProcessContext {
    /**
     * False unless the run sets it, so by default the worker sleeps after a run.
     */
    private boolean processed;

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
}
