/*
 * Base for project tasks that run as callables on a worker thread against one project database.
 * call registers the worker thread with ThreadCenter, hands the database to the subclass's
 * execute, and unregisters in a finally block. Subclasses write progress lines and read the stop
 * flag through the session's ProcessInfo, which processInfoKey selects.
 */
package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;

@RevisionInfo(
	revision="$Revision: 1.7 $", 
	name="$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractProjectTask implements ProjectTask {
	private static final Logger log = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);

	private IoletSession session;
	/**
	 * The key selects one ProcessInfo, which holds both the report lines and the stop flag.
	 */
	private String processInfoKey;
	
	private DBIdent db;
	private Map parameters;
	private String messagePrefix;
	
	public AbstractProjectTask(IoletSession session, String processInfoKey, DBIdent db, Map parameters) {
		this.session = session;
		this.processInfoKey = processInfoKey;

		this.db = db;
		this.parameters = parameters;
		
		// The constructor dereferences db, so db must be non-null; project id p1 gives the prefix
		// "Project task [p1] ".
		this.messagePrefix = "Project task [" + db.getProjectId() + "] ";
	}
	
	public Object call() throws Exception {
		ProjectTaskResult result = null;
		
		// being called from callable, this is a new thread, register in ThreadCenter and unregister afterwards
		ThreadCenter threadCenter = ThreadCenter.getInstance();
		// The returned flag decides whether the finally block unregisters, so a thread this call
		// did not register stays registered.
		boolean doUnregisterThread = threadCenter.forceRegisterThread(ThreadInfo.EntryPoint.CALLABLE,	session);
		
		try {
			if (log.isDebugEnabled()) {
				log.debug(messagePrefix + " started.");
			}
			
			// Any exception from execute propagates to the caller after the thread is
			// unregistered, and a null result is returned unchanged.
			result = execute(db);
			
			if (log.isDebugEnabled()) {
				log.debug(messagePrefix + " finished.");
			}
		} finally {
			if (doUnregisterThread) {
				threadCenter.unregisterThread();
			}
		}
		
		return result;
	}
	
	/**
	 * @return Returns the session.
	 */
	public IoletSession getSession() {
		return session;
	}

	/**
	 * @return Returns the db.
	 */
	public DBIdent getDb() {
		return db;
	}

	/**
	 * @return Returns the parameters.
	 */
	public Map getParameters() {
		return parameters;
	}
	
	/**
	 * @return Returns the messagePrefix.
	 */
	public String getMessagePrefix() {
		return messagePrefix;
	}
	
	protected void updateProcessInfo(String message) {
    	ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
    	// Because the prefix already ends in a space, a message "done" for project p1 is stored as
    	// "Project task [p1] : done".
    	processInfo.addToReport(messagePrefix + ": " + message);
    }
	
	/**
	 * Subclasses can poll this during execute to end early once a stop is requested.
	 */
	protected boolean isStopped() {
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		return processInfo.getShallStop(); 
	}
}
