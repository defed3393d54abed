package de.elvotec.idea.importcis;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;

/**
 * This factory implements instantiating of ContentImportProcess objects.
 */

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public abstract class ContentImportProcessFactory {

    /**
     * Get an actual process instance. Will map the import method of the task to the implementing class, instantiate and return the instance.
     *
     * @param session     Session this process will run in, may be null
     * @param task        Import task to run; its method selects the implementing class
     * @param processInfo ProcessInfo instance to use for monitoring and control of the new process, may be null
     * @return The actual process instance, <code>null</code> if the import method is unknown
     */
    public static ContentImportProcess getProcessInstance(IoletSession session, ImportTask task, ProcessInfo processInfo) {
        ContentImportProcess process = null;

        // The method string is matched case-sensitively. A null method throws
        // NullPointerException, and an unknown method leaves process null.
        if (task.getMethod().equals("File")) {
            process = new FileImportProcess();
        } else if (task.getMethod().equals("Fix")) {
            process = new FixImportProcess();
        } else if (task.getMethod().equals("Timestamp")) {
            process = new TimestampImportProcess();
        }

        if (process != null) {
            if (processInfo != null) {
                // Links both directions so the process info can reach its owner and the process
                // can report through it.
                process.setProcessInfo(processInfo);
                processInfo.setOwnerProcess(process);
            }
            if (session != null) {
                process.setSession(session);
            }
            // The task is set before init so subclasses can use it during initialisation.
            process.setImportTask(task);
            process.init();
            // Every factory-created process gets priority 1, overriding any value init might set.
            process.setProcessPriority(1);
        }
        return process;
    }

}
