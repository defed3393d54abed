/*
 * Periodically dumps the threads that are still serving the same request across two consecutive
 * runs. Each dump maps the thread infos from DSMonitorUtils back to live Thread objects and asks
 * ThreadCenter which request each thread serves. It prints full details only for request ids
 * already recorded by the previous dump. The ids seen in one dump become lastIds for the next, so
 * config must run before dump, and the interval returned by nextTime decides how long a request
 * must run before it shows up.
 */
package com.weldero.deliveryserver.threadmonitor;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.threadmonitor.DSMonitorLogger;
import de.elvotec.common.util.threadmonitor.DSMonitorStrategy;
import de.elvotec.common.util.threadmonitor.DSMonitorUtils;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 67575 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LongRequestStrategy implements DSMonitorStrategy {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.MONITORING);

    /**
     * Passed to DSMonitorUtils.dumpAllThreads and echoed in the header; overridden by
     * dsmonitor.filterLength.
     */
    private int filterLength = 15;

    /**
     * Returned by nextTime as the interval between dumps; overridden by dsmonitor.timeout.
     */
    private long timeout = 3000;

    /**
     * Request ids seen in the previous dump; replaced as a whole at the end of every dump, never
     * merged.
     */
    private Set<Integer> lastIds = new HashSet<>();

    private DSMonitorLogger monitorLogger;

    @Override
    public long nextTime() {
        return this.timeout;
    }

    @Override
    public void config(Map<String, String> pConfiguration) {
        this.timeout = DSMonitorUtils.getInt(pConfiguration, "dsmonitor.timeout", this.timeout);
        // The result of getInt is cast here because filterLength is an int, while the same call
        // fills the long timeout without a cast.
        this.filterLength = (int) DSMonitorUtils.getInt(pConfiguration, "dsmonitor.filterLength", this.filterLength);
        this.monitorLogger = DSMonitorUtils.createLogger(pConfiguration);
    }

    @Override
    public void dump() {
        this.monitorLogger.nextDump();
        Set<Integer> currentIds = new HashSet<>();
        // This placeholder keeps pw usable in the catch handlers and the finally block if
        // newPrintWriter throws before pw is replaced.
        PrintWriter pw = new PrintWriter(new StringWriter());
        try {
            boolean printHeader = true;
            int filtered = 0;
            pw = this.monitorLogger.newPrintWriter();
            List<ThreadInfo> threadInfos = DSMonitorUtils.dumpAllThreads(this.filterLength);

            Map<Long, Thread> threadMap = new HashMap<>();
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

            SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (ThreadInfo threadInfo : threadInfos) {
                StackTraceElement[] trace = threadInfo.getStackTrace();

                Thread.State state = threadInfo.getThreadState();

                Thread thread = getThread(threads, threadMap, threadInfo.getThreadId());
                de.elvotec.idea.balance.ThreadInfo info = null;
                // -1 marks a thread with no known request; it is never added to currentIds, so
                // lastIds never holds it and such threads always land in the filtered count.
                int requestId = -1;
                if (thread != null) {
                    info = getThreadInfo(thread);
                    if (info != null) {
                        requestId = info.getId().getRequestId();
                    }
                }
                // Example: with the default interval of 3000, request 42 seen at one dump and
                // still on a thread at the next is printed there. A request that finishes within
                // one interval is only counted as filtered.
                if (requestId != -1) {
                    currentIds.add(requestId);
                }
                // only requests already running at the previous dump are reported
                if (lastIds.contains(requestId)) {
                    // The header is written at the first reported thread, so a dump with nothing
                    // to report writes no header, and the check after the loop then skips the
                    // footer too.
                    if (printHeader) {
                        pw.println();
                        pw.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                        pw.println("time: " + SDF.format(new Date()));
                        pw.println("filterLength: " + filterLength);
                        pw.println();
                        printHeader = false;
                    }
                    pw.println("-------------------");
                    pw.println("thread: " + threadInfo.getThreadName());
                    pw.println("state: " + state);
                    // Lock owner details are printed only for a thread in BLOCKED state.
                    if (Thread.State.BLOCKED.equals(state)) {
                        LockInfo lockInfo = threadInfo.getLockInfo();
                        pw.println("waiting for: " + lockInfo + " owned by:" + threadInfo.getLockOwnerId() + " " + threadInfo.getLockOwnerName());
                    }
                    for (MonitorInfo m : threadInfo.getLockedMonitors()) {
                        pw.println(" monitor: " + m);
                    }
                    for (LockInfo m : threadInfo.getLockedSynchronizers()) {
                        pw.println(" sync: " + m);
                    }

                    if (info != null) {
                        pw.println("info: " + info);
                        WebletRequest req = info.getWebletRequest();
                        if (req != null) {
                            pw.println("req: " + req.toUrl());
                        }
                    }
                    for (StackTraceElement e : trace) {
                        pw.println("  " + e);
                    }
                } else {
                    filtered++;
                }
            }
            if (!printHeader) {
                pw.println("-------------------");
                pw.println("filtered:" + filtered);
                pw.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }
        } catch (IOException ex) {
            log.error("exception in thread dump loop", ex);
        } catch (NullPointerException ex) {
            log.error("exception in thread dump loop", ex);
            pw.println("__NullPointerException " + ex);
        } catch (JMException ex) {
            log.error("exception in thread dump loop", ex);
            pw.println("__MBeanException " + ex);
        } finally {
            if (pw != null) {
                pw.flush();
            }
            IOUtils.closeQuietly(pw);
            // Runs even after an exception, so the ids collected up to that point become the
            // baseline for the next dump.
            lastIds = currentIds;
        }
    }

    /**
     * Builds the id-to-thread index on the first call within a dump and reuses it for the rest.
     * Returns null when a thread from the info list is absent from the getAllStackTraces snapshot,
     * for instance because it ended in between.
     */
    private Thread getThread(final Map<Thread, StackTraceElement[]> pThreads, final Map<Long, Thread> pThreadMap, final long pThreadId) {
        if (pThreadMap.isEmpty()) {
            for (Thread thread : pThreads.keySet()) {
                pThreadMap.put(thread.getId(), thread);
            }
        }
        Thread result = pThreadMap.get(pThreadId);
        return result;
    }

    /**
     * Returns null when ThreadCenter.getInstance yields no instance; otherwise returns whatever
     * the center reports for the thread.
     */
    private de.elvotec.idea.balance.ThreadInfo getThreadInfo(final Thread pThread) {
        de.elvotec.idea.balance.ThreadInfo result = null;
        ThreadCenter center = ThreadCenter.getInstance();
        if (center != null) {
            result = center.getThreadInfo(pThread, false);
        }
        return result;
    }

}
