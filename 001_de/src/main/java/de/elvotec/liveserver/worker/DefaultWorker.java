package de.elvotec.liveserver.worker;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.logging.api.Logger;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.DefaultSubService;

import java.time.Duration;

/**
 * A service with a thread of its own that calls {@link #process(WorkerProcessContext)} again and
 * again: at once while the last run did some work, else after sleeping {@link #getTimeout()} or
 * until {@link #awake()} is called. The thread runs from {@link #start()} to {@link #stop()}.
 */
public abstract class DefaultWorker extends DefaultSubService implements Runnable {
    /** the sleeping time of workers that don't tell their own */
    public static final long DEFAULT_SLEEPING_TIME = 60000L;

    private final Object monitor = new Object();
    /**
     * Volatile, because the worker's loop reads it outside the monitor.
     */
    private volatile boolean running;
    /**
     * Set by awake and cleared after each wait, so a wake-up that comes during a run skips the
     * next sleep once.
     */
    private boolean awakened;
    private Thread thread;

    /**
     * @return the name of the worker's thread
     */
    public abstract String getThreadName();

    public abstract Logger getLogger();

    /**
     * One run of the worker's work.
     */
    public abstract void process(WorkerProcessContext context);

    /**
     * @return the time to sleep between two runs in milliseconds
     */
    public long getSleepingTime() {
        return DEFAULT_SLEEPING_TIME;
    }

    /**
     * @return the time to sleep between two runs; by default {@link #getSleepingTime()}
     */
    public Duration getTimeout() {
        return Duration.ofMillis(getSleepingTime());
    }

    /**
     * @return the number of jobs waiting, for monitoring
     */
    public int getQueueSize() {
        return 0;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        super.start();
        synchronized (monitor) {
            // A second start leaves the running thread alone.
            if (thread == null) {
                running = true;
                thread = new Thread(this, getThreadName());
                // A daemon thread doesn't keep the JVM alive if stop is never called.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    @Override
    public void stop() {
        Thread t;
        synchronized (monitor) {
            // Cleared under the monitor, before notifyAll, so a worker about to wait sees it and
            // doesn't sleep a full timeout.
            running = false;
            t = thread;
            thread = null;
            monitor.notifyAll();
        }
        // A worker stopping itself must not join its own thread. The wait for another thread is
        // bounded at 10 seconds, after which stop goes on anyway.
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            try {
                t.join(10000L);
            } catch (InterruptedException e) {
                // The interrupt is set again so the caller of stop still sees it.
                Thread.currentThread().interrupt();
            }
        }
        super.stop();
    }

    /**
     * Wakes the worker up to run at once.
     */
    public void awake() {
        synchronized (monitor) {
            awakened = true;
            monitor.notifyAll();
        }
    }

    /**
     * Called in the worker's thread before the first run.
     */
    public void preRun() {
    }

    /**
     * Called in the worker's thread after the last run.
     */
    public void postRun() {
    }

    public void run() {
        // the worker's thread works for the server under a requestor of its own (maintenance
        // sessions, caches and locks are bound to the requestor of the thread)
        ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD,
                new RequestorImpl(getThreadName(), getThreadName(), Requestor.RequestorType.SERVICE));
        try {
            preRun();
            // Each run gets a fresh context, so processed never carries over from the run before.
            while (running) {
                WorkerProcessContext context = new WorkerProcessContext();
                try {
                    process(context);
                } catch (RuntimeException e) {
                    getLogger().warn(getThreadName() + ": process failed", e);
                }
                if (!context.isProcessed()) {
                    synchronized (monitor) {
                        if (running && !awakened) {
                            // wait(0) would wait forever and a negative timeout throws, so at
                            // least 1 ms is waited.
                            long millis = Math.max(1L, getTimeout().toMillis());
                            try {
                                monitor.wait(millis);
                            } catch (InterruptedException e) {
                                // An interrupt while still running only ends the sleep early, and
                                // the next run follows.
                                if (!running) {
                                    break;
                                }
                            }
                        }
                        awakened = false;
                    }
                }
            }
        } finally {
            // postRun and unregistering also happen when preRun or the loop throws.
            postRun();
            ThreadCenter.getInstance().unregisterThread();
        }
    }
}
