/*
 * Writes thread and heap dumps into the daily log directory when a request carries a digest equal
 * to the reddot.xdump.digest system property and a comma-separated dump parameter. handleRequest
 * checks the property, then the digest, then the dump list, and returns without doing anything at
 * the first failed check. It then runs threadDump for each "thread" entry and heapDump for each
 * "heap" entry in the order given. Both dump methods create platform MXBean proxies on first use,
 * keep them in static fields shared by all instances, and catch any Throwable, which they only
 * log.
 */
package de.elvotec.idea.bb.client;

import com.sun.management.HotSpotDiagnosticMXBean;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.LoggerId;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 63007 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DumperWeblet extends InternalWeblet {
    
    private static final Logger logger = LoggerFactory.getLogger(new LoggerId("Dumper"));
    /**
     * Typed as Object and cast at each use; created by the first dump and reused afterwards.
     */
    private static Object threadMxBean;
    private static Object hotspotBean;  

    @Override
    public String getWebletInfo() {
        return super.getWebletInfo() + "$Revision: 63007 $";
    }

    @Override
    public WebletInterface.WebletType getWebletType() {
        return WebletInterface.WebletType.INTERNAL;
    }

    @Override
    public void handleRequest(WebletSession session, DSWebletRequest req,
            DSWebletResponse resp) throws Exception {
        
        // If BasicStringTool finds the property empty, no dump is taken whatever the request
        // contains.
        String requiredDigest = SysProp.getProperty("reddot.xdump.digest");
        if (BasicStringTool.isEmptyString(requiredDigest)) {
            return;
        }
        String digest = req.getParameter("digest");
        // equals on the required value turns a missing digest parameter into a plain mismatch.
        if (!requiredDigest.equals(digest)) {
            return;
        }
        
        String dumps = req.getParameter("dump");
        if (BasicStringTool.isEmptyString(dumps)) {
            return;
        }
        // Entries are split on commas and not trimmed, so "thread,heap" runs both dumps in that
        // order while "thread, heap" runs only the thread dump; unknown names are ignored.
        String[] split = dumps.split("\\,");
        for (String dump : split) {
            
            if ("thread".equals(dump)) {
                threadDump();
            } else if ("heap".equals(dump)) {
                heapDump();
            }            
        }

    }
    
    private void threadDump() {
        PrintWriter pw = null;
        FileWriter fw = null;
        try {
        
            ThreadCenter tc = ThreadCenter.getInstance();
            
            if (threadMxBean == null) {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                threadMxBean = ManagementFactory.newPlatformMXBeanProxy(server,
                        "java.lang:type=Threading",
                        ThreadMXBean.class);            
            }
            ThreadMXBean tmx = (ThreadMXBean) threadMxBean;
            
            // File name is threadDump- followed by the current epoch milliseconds and .log.
            File threadDump = new File(FileNames.getDailyLogDir(), 
                    "threadDump-" + System.currentTimeMillis() + ".log");
            fw = new FileWriter(threadDump);
            pw = new PrintWriter(fw);
            
            // The file starts with an epoch-millisecond timestamp, then the current and peak
            // thread counts and a blank line.
            pw.println(System.currentTimeMillis());
            pw.print("threadCount:");
            pw.println(tmx.getThreadCount());
            pw.print("peakThreadCount:");
            pw.println(tmx.getPeakThreadCount());
            pw.println();            
            
            // Passing true twice asks for locked monitors and synchronizers; with false the
            // monitors and locked sections below would stay empty.
            ThreadInfo[] threadInfos = tmx.dumpAllThreads(true, true);
            // ThreadCenter looks threads up by Thread object while the MXBean reports ids, hence
            // this map. A thread that ended between the two snapshots is missing from it and gets
            // no ThreadCenter report.
            Map<Long, Thread> threadById = new HashMap<Long, Thread>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                threadById.put(t.getId(), t);
            }
            
            for (ThreadInfo info : threadInfos) {
                pw.println("-----------------------");
                pw.println(info.getThreadName());
                
                if (tc != null) {
                    Thread t = threadById.get(info.getThreadId());
                    if (t != null) {

                        de.elvotec.idea.balance.ThreadInfo dsThreadInfo 
                                = tc.getThreadInfo(t, false);
                        if (dsThreadInfo != null) {
                            pw.println(dsThreadInfo.reportToString());
                        }                        
                    }
                }
                
                pw.println("monitors:");
                for (MonitorInfo e : info.getLockedMonitors()) {
                    pw.print("  ");
                    pw.println(e.toString());
                }
                
                pw.println("locked:");
                for (LockInfo e : info.getLockedSynchronizers()) {
                    pw.print("  ");
                    pw.println(e.toString());
                }

                pw.println("trace:");
                for (StackTraceElement e : info.getStackTrace()) {
                    pw.print("  ");
                    pw.println(e.toString());
                }
                pw.println();
                pw.println();
            }
            
        } catch(Throwable th) {
            logger.error("DumperWeblet.threadDump()", th);
        } finally {
            // Closing the PrintWriter also closes the FileWriter beneath it; both calls are quiet,
            // so either may be null when creation failed early.
            IOUtils.closeQuietly(pw);
            IOUtils.closeQuietly(fw);            
        }
    }
    
    private void heapDump() {
        
        try {

            // File name is heapdump- followed by the current epoch milliseconds and .hprof.
            File heapDump = new File(FileNames.getDailyLogDir(), 
                    "heapdump-" + System.currentTimeMillis() + ".hprof");
            
            if (hotspotBean == null) {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                hotspotBean = ManagementFactory.newPlatformMXBeanProxy(server,
                        "com.sun.management:type=HotSpotDiagnostic",
                        HotSpotDiagnosticMXBean.class);
            }
            HotSpotDiagnosticMXBean hmx = (HotSpotDiagnosticMXBean) hotspotBean;

            // Passing false dumps all objects, including unreachable ones not yet collected,
            // rather than only live ones.
            hmx.dumpHeap(heapDump.getAbsolutePath(), false);
        } catch (Throwable th) {
            logger.error("DumperWeblet.heapDump()", th);
        }
    } 

    @Override
    public String getDefaultMethodName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
