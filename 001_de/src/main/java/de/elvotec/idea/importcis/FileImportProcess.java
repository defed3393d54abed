/*
 * Runs one content import for a task by sending an ImportContent request for it to the XIMPCONTENT
 * iolet through the process's session. run() is the scheduled entry point: it registers the
 * current thread with ThreadCenter for the import and unregisters it afterwards. runMe() reuses
 * the calling thread and only sets its requestor. The request carries the task, a base-directory
 * check flag and the process info key.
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
 * Runs the content import for import tasks with method "File".
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class FileImportProcess extends ContentImportProcess {

    @Override
    public void init() {
        //nothing to do
    }

    /**
     * Main method.
     */
    public void run() {
        // As the thread entry point, this registers and later unregisters the thread itself.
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
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.THREAD, getSession());
        } else {
            ThreadCenter.getInstance();
            // This path relies on the calling thread already having thread info, and only replaces
            // its requestor with this session.
            ThreadCenter.getThreadInfo().setRequestor(getSession());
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
                // Import failures are only printed, and runPostConditions still runs afterwards.
                e.printStackTrace(Console.err);
            }
            runPostConditions();
        } finally {
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }
}
