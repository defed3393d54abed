/*
 * Runs one content import for a task with method "Fix" by sending an ImportContent request to the
 * XIMPCONTENT iolet through the process session, with an extra flag that asks for import task
 * events to be fired. run() registers the thread with ThreadCenter as a SCHEDULABLE entry point
 * and unregisters it in the finally block. runMe() instead sets the iolet session as requestor on
 * the thread's existing info.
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
 * Runs the content import for import tasks with method "Fix", firing import task events.
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class FixImportProcess extends ContentImportProcess {

    @Override
    public void init() {
        //nothing to do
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
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }

        try {
            runPreConditions();
            try {
                IoletSession session = this.getSession();
                IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "ImportContent", getImportTask());
                request.setParameter("checkBasedir", "true");
                // Only this import method sets the event flag; the File and Timestamp processes
                // send the same request without it.
                request.setParameter("de.elvotec.idea.bb.event.fireImportTaskEvents", "true");
                request.setParameter("cps.process.key", this.getProcessInfoKey());
                session.executeIoletRequest(request);
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so the post-conditions still run and the
                // process ends normally.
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
