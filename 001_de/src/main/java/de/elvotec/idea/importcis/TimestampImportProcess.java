/*
 * Runs one content import for a task with method "Timestamp" by sending an ImportContent request
 * to the XIMPCONTENT iolet with the base-directory check flag and the process info key. run()
 * registers the current thread with ThreadCenter as a SCHEDULABLE entry point for the duration of
 * the import. runMe() leaves registration to the caller and only sets the iolet session as
 * requestor on the thread's info.
 */
package de.elvotec.idea.importcis;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;

/**
 * Runs the content import for import tasks with method "Timestamp".
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class TimestampImportProcess extends ContentImportProcess {

    @Override
    public void init() {
    }

    /**
     * Main method.
     */
    public void run() {
        runMe(true);
    }

    public void runMe() {
        runMe(false);
    }

    /**
     * Main method.
     */
    public void runMe(boolean mustRegisterThread) {

        // init thread; set session to retrieve current value via ThreadCenter
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, this.getIoletSession());
        } else {
            ThreadCenter.getInstance();
            ThreadCenter.getThreadInfo().setRequestor(this.getIoletSession());
        }

        try {
            runPreConditions();
            try {
                IoletSession session = this.getSession();
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "ImportContent", getImportTask());
                request.setParameter("checkBasedir", "true");
                request.setParameter("cps.process.key", this.getProcessInfoKey());
                session.executeIoletRequest(request);
            } catch (Exception e) {
                // A failed request is only printed to the console error stream, and
                // runPostConditions still runs.
                e.printStackTrace(Console.err);
            }
            runPostConditions();
        } finally {
            // Only a thread registered here is unregistered, so a thread the caller registered
            // keeps its entry.
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

}
