package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;

/**
 * A project task that can be performed by a thread executor.
 * 
 */
@RevisionInfo(
	revision="$Revision: 1.3 $", 
	name="$Name: 11.0.0.329_201201102318 $")
public interface ProjectTask extends Callable {
	
	/**
	 * A task result with at least this many processed items and not marked finished is taken as a
	 * partial batch, and the executor resubmits a fresh task for the same database.
	 */
	public final static int MAX_RESULTS = 100;
    
	/**
	 * Getter for task identifier.
	 * @return
	 */
	public String getId();
	
	/**
	 * Executes this task on a single project database.
	 * @param db
	 * @return
	 */
	public ProjectTaskResult execute(DBIdent db);
	
}
