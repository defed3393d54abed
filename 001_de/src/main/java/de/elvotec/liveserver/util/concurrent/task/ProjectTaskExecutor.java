package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DBIdentURN;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import edu.emory.mathcs.backport.java.util.concurrent.CompletionService;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorCompletionService;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The ProjectTaskExecutor provides a framework to execute a {@link ProjectTask}
 * on every project database in an installation. Within an installation
 * there can be multiple projects having as many databases.
 * 
 *        
 */
@RevisionInfo(
    revision="$Revision: 1.10 $", 
    name="$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskExecutor {
		
	/**
	 * Lock and executor maps are static, so within one JVM they are shared by all instances keyed
	 * by the same lock token.
	 */
	private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
	
	/**
	 * Identifies running processes in this JVM session. An entry is removed when
	 * a process has completed.
	 */
	private static Map<String, URN> locks = Collections.synchronizedMap(new HashMap<String, URN>());

    /**
     * Identifies executor for every process identified by lock.
     */
    private static Map<String, ExecutorService> executors = Collections.synchronizedMap(new HashMap<String, ExecutorService>());
		
	private IoletSession session;
	private String processInfoKey;
	
	/**
	 * Identifier of the {@link ProjectTask} to execute.
	 */
	private String taskId;
	
	/**
	 * User defined parameter object passed to every task.
	 */
	private Map taskParameter;
	/**
	 * An estimate of the number of items to be processed.
	 */
	private int estimatedCount;
	private CompletionService completionService;
    private String lock;
    
	/**
	 * Service to acquire and release locks on process level.
	 */
	private final LockService lockService;

	
	public ProjectTaskExecutor(IoletSession session, String processInfoKey) {
		this.session = session;
        
		/*
		 * The processInfoKey is used to obtain the process infos to be 
		 * updated. The same process info is typically used to determine whether 
		 * a process is stopped by the user.
		 */
		this.processInfoKey = processInfoKey;
		this.lockService = (LockService) Startup.getDiscoverSingleton().get(SingletonEnum.LOCKSERVICE);		
	}
	
	/**	
	 * @param lock the lock token to ensure only one process is running
	 * @param taskId
	 * @param taskParameter
	 */
	public void init(String lock, String taskId, Map taskParameter) {
        this.lock = lock;
		this.taskId = taskId;
		this.taskParameter = taskParameter;
        // -1 marks the estimate as unknown; the progress text is the same either way.
        this.estimatedCount = -1;
	}
    
    /**
     * 
     * @param lock the lock token to ensure only one process is running
     * @param taskId
     * @param taskParameter
     * @param estimatedCount an estimated number of items to be processed
     */
    public void init(String lock, String taskId, Map taskParameter, int estimatedCount) {
        init(lock, taskId, taskParameter);
        this.estimatedCount = estimatedCount;
    }

	/**
	 * Processes a {@link ProjectTask} on every project database.
	 * 
	 * @return a ProjectTaskExecutorResult
	 */
	public ProjectTaskExecutorResult executeProcess() {
		ProjectTaskExecutorResult globalResult = new ProjectTaskExecutorResult();		
        ProjectTask tasks[] = null;

        try {
            // The write lock is taken on the master database before any task is created; when it
            // is refused, the result reports an already running process and nothing is started.
            startProcess();
        } catch (LockNotGrantedException e) {
            return updateGlobalResult(globalResult, ProjectTaskExecutorResult.STATUS_PROCESS_ALREADY_RUNNING,
                    "Failed to start CipherManager process. A process is already running. Reason: " + e.getMessage(), e);    
        }

        try {
            try {
                tasks = getProjectTasks(getProjectDatabases());
            } catch (IllegalArgumentException e) {
                // Releases the lock and executor before returning, because the outer finally block
                // is not reached from this early return.
                cancelProcess();
                return updateGlobalResult(globalResult, -1, 
                        "Failed to initialise process tasks. Reason: " + e.getMessage(), e);
            }            
            updateProcessInfo("Successfully created " + tasks.length + " tasks.", true);

            // The pool gets one thread per database task, so all initial tasks can run at once; an
            // executor already registered for this lock is reused with its old size.
            ExecutorService executor = createOrGetExecutor(tasks.length);
            completionService = new ExecutorCompletionService(executor);            
                
            int submittedTasks = 0;
            for (int i = 0; i < tasks.length; i++) {
                if (tasks[i] != null) {
                    completionService.submit(tasks[i]);
                    submittedTasks++;
                }
            }
            // Reports the array length, which counts null entries that were skipped and not
            // submitted.
            updateProcessInfo("Successfully submitted " + tasks.length + " tasks.", true);

			int i = 0;
	        // n grows with each resubmission, so the loop waits until every submitted or
	        // resubmitted task has produced a result.
	        int n = submittedTasks;
	        
	        try {	        
	            // wait for completion of all tasks, resubmitting unfinished ones
	            for (; i < n; i++) {
	                Future future = completionService.take();
	                ProjectTaskResult result = (ProjectTaskResult) future.get();
	                processTaskResult(globalResult, result);                          
	                
	                if (!isStoppedByUser() && result != null && !result.isTaskFinished() && result.getProcessedItems() >= ProjectTask.MAX_RESULTS) {
	                    try {
	                        ProjectTask task = ProjectTaskFactory.createProjectTask(session, processInfoKey, 
	                                result.getDb(), taskId, taskParameter);
	                        updateProcessInfo("Resubmitting task for project " + result.getDb().getProjectId());
	                        completionService.submit(task);
	                        
	                        n++; // increase number of to be processed tasks
	                    } catch (Exception e) {
	                        logger.warn("Failed to initialise process tasks.", e);
	                        updateGlobalResult(globalResult, -1, "Failed to initialise process tasks. Reason: " + e.getMessage(), e);                        
	                    }                                                
	                }
	            }
	        } catch (InterruptedException e) {
	            // Restores the interrupt flag and stops waiting; tasks still running are left to
	            // the executor shutdown in cancelProcess.
	            Thread.currentThread().interrupt();
	        } catch (ExecutionException e) {
	            Throwable cause = e.getCause();
	            // The first failing task ends the wait loop, so results of the tasks still running
	            // are not collected.
	            updateGlobalResult(globalResult, -1, "Error during execution of task. Reason: " + cause.getMessage(), cause);
	        }	        

			if (isStoppedByUser()) {
				globalResult.setStatus((short) -1);
			}
			
			// Success is set only when no step marked an error or another status and the error
			// count is zero.
			if (globalResult.getStatus() == ProjectTaskExecutorResult.STATUS_UNKNOWN &&
					globalResult.getErrors() == 0) {
				globalResult.setStatus((short) 1);
			}
			
		} finally {
		    cancelProcess();
        }
		return globalResult;
	}
    
    /**
     * @param globalResult 
     * @param result
     */
    public void processTaskResult(ProjectTaskExecutorResult globalResult, ProjectTaskResult result) {
        if (result == null) {
            // A null task result counts as a failure for the whole process.
            globalResult.setStatus((short) -1);
        } else {
            int processedItems = globalResult.getProcessedItems() + result.getProcessedItems();
            globalResult.setProcessedItems(processedItems);

            int errors = globalResult.getErrors() + result.getErrorCount();
            globalResult.setErrors(errors);
            // Errors are added up over all tasks, so a single error anywhere leaves the overall
            // status at error.
            if (errors > 0) {
                globalResult.setStatus((short) -1);
            }
            
            if (result.hasResults()) {
                globalResult.addResults(result.getResultSet());
            }                            
            
            String project = result.getDb().getProjectId();
            String message = new StringBuilder("Processing task result [")
                .append(project).append("] ")           
                .append(" errors (").append(result.getErrorCount()).append("/").append(globalResult.getErrors()).append(")")
                .append(" items (").append(result.getProcessedItems()).append("/").append(globalResult.getProcessedItems()).append(")")
                .toString();

            updateProcessInfo(message, globalResult.getProcessedItems(), globalResult.getErrors());
            if (logger.isDebugEnabled()) {
                logger.debug(message);
            }
        }
    }
	
	/**
	 * Determines whether a process is running for the given lock.
	 * @param session
	 * @param lock
	 * @return true if a process is currently running, otherwise false
	 */
	public static boolean isProcessRunning(IoletSession session, String lock) {
		boolean running = false;
						
		URN urn = locks.get(lock);
		running = urn != null;
		
		return running;
	}
	
	/**
	 * @return
	 * @throws LockNotGrantedException
	 */
	protected DBIdentURN startProcess() throws LockNotGrantedException {
		// acquire lock and mark job as running
		DBIdentURN dBIdentURN = new DBIdentURN(DBIdent.RDEMASTER);
		lockService.lock(dBIdentURN, LockType.WRITE);

		if (logger.isDebugEnabled()) {
			logger.debug("Successfully obtained lock " + dBIdentURN);
		}
		
		// Registered under the lock token passed to init, which cancelProcess and isProcessRunning
		// use for their lookup.
		locks.put(lock, dBIdentURN);
		
		return dBIdentURN;
	}

	/**
	 * Cancel this process and releases a lock if a process was previously running.
	 * Shuts down the executor service and removes all assigned resources.
	 */
	protected void cancelProcess() {
        completionService = null;
        
	    ExecutorService executor = executors.get(lock);
        if (executor != null) {
            executor.shutdown();
            executors.remove(lock);
            executor = null;
        }

        URN urn = locks.get(lock);
		if (urn != null) {
			lockService.unlock(urn);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Successfully cancelded task and released lock " + lock);
			}
			
			locks.remove(lock);
			
			// Fields are reset only when a lock entry was found; without one, the executor is
			// still shut down and the fields keep their values.
			lock = null;
			taskId = null;
			taskParameter = null;
            estimatedCount = -1;
		}		
	}
	
	protected void updateProcessInfo(String message) {
		updateProcessInfo(message, false);	
	}
	
	protected void updateProcessInfo(String message, boolean debug) {
		if (debug) {
			if (logger.isDebugEnabled()) {
				logger.debug(message);				
			}
		}
		
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		processInfo.addToReport(message);	
	}
	
    protected void updateProcessInfo(String message, int items, int errors) {
        ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        
        session.getResourceBundle();
        if (estimatedCount > 0) {
            processInfo.setProgressDetail("Processed items " + items + ".\n Errors " + errors);
        } else {
        	processInfo.setProgressDetail("Processed items " + items + ".\n Errors " + errors);
        }
        processInfo.addToReport(message);   
    }
	
	private ProjectTaskExecutorResult updateGlobalResult(ProjectTaskExecutorResult globalResult, int status, String message, Throwable t) {
		if (logger.isWarnEnabled()) {
			logger.warn(message, t);			
		}
		
		// Always sets the error status; the status argument is not used, so the already running
		// case relies on the message to tell it apart.
		globalResult.setStatus((short) -1); // @todo update status messages
		globalResult.setMessage(message);
            
		updateProcessInfo(message);
		return globalResult;
	}
	
	protected boolean isStoppedByUser() {
		ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		return processInfo.getShallStop(); 
	}
	
	private Set getProjectDatabases() {
		// RDEMASTER and RDEUSER are always included, plus one database per project; the set drops
		// duplicates so each database gets a single task.
		Set<String> projectNames = ProjectPropertyUtils.getProjectNames();
		Set<DBIdent> projectDatabases = new HashSet<DBIdent>();
		
		// add common databases
		projectDatabases.add(DBIdent.RDEMASTER);
		projectDatabases.add(DBIdent.RDEUSER);

		for (Iterator i = projectNames.iterator(); i.hasNext();) {
			String projectName = (String) i.next();
			DBIdent projectDb = DBIdent.getProject(projectName);
			projectDatabases.add(projectDb);

		}
		return projectDatabases;
	}
	
	private ProjectTask[] getProjectTasks(Set projectDatabases) {
		ProjectTask[] tasks = new ProjectTask[projectDatabases.size()];
		int index = 0;
		for (Iterator i = projectDatabases.iterator(); i.hasNext();) {
			DBIdent db = (DBIdent) i.next();
            ProjectTask task = ProjectTaskFactory.createProjectTask(session, processInfoKey, db, taskId, taskParameter);
			tasks[index] = task;
			index++;
		}
		return tasks;
	}
    
    private ExecutorService createOrGetExecutor(int threadPoolSize) {
        ExecutorService executor = executors.get(lock);
        if (executor == null) {
            // A fixed pool of size 0 is rejected by Executors with IllegalArgumentException; the
            // database set always holds at least two entries, so the size stays above zero here.
            executor = Executors.newFixedThreadPool(threadPoolSize);
            executors.put(lock, executor);}
        return executor;
    }
}
