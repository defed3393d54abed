/*
 * Holds the outcome of a project task: the database it ran on, processed item count, error count,
 * a finished flag and an optional set of result objects. The task updates it through the setters
 * and addResult, and callers then read hasErrors and hasResults.
 */
package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskResult {
    
    private DBIdent             db;
    private int                 processedItems;
    /**
     * Stays null until addResult or setResultSet is called, so getResultSet can return null.
     */
    private Set				 	resultSet;
    private int                 errorCount;
    private boolean             taskFinished;
    
    public ProjectTaskResult(DBIdent db, int processedItems) {
        this.db = db;
        this.processedItems = processedItems;
        
        this.errorCount = 0;
        // A new result starts error-free and unfinished, whatever processed count is passed in.
        this.taskFinished = false;
    }
    
    public boolean hasErrors() {
    	boolean errors = this.errorCount > 0;
        return errors;
    }
    
    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getProcessedItems() {
        return processedItems;
    }

    public void setProcessedItems(int processedItems) {
        this.processedItems = processedItems;
    }

    public DBIdent getDb() {
        return db;
    }

    public void setDb(DBIdent db) {
        this.db = db;
    }
    
    public boolean isTaskFinished() {
        return taskFinished;
    }

    public void setTaskFinished(boolean taskFinished) {
        this.taskFinished = taskFinished;
    }
    
    public void addResult(Object o) {
        // The HashSet is created on the first add; objects that are equal to one already held are
        // kept only once.
        if (this.resultSet == null)
        	this.resultSet = new HashSet();
        this.resultSet.add(o);
    }
    
    public Set getResultSet() {
		return this.resultSet;
	}

	public void setResultSet(Set resultSet) {
		this.resultSet = resultSet;
	}
	
	public boolean hasResults() {
		// False for both a null set and an empty one, e.g. after setResultSet with an empty set.
		return this.resultSet != null && this.resultSet.size() > 0;
	}

	@Override
	public String toString() {
        // Only processedItems and errorCount appear in the text; db, the flag and the results are
        // left out.
        return new ToStringBuilder(this)
            .append("processedItems", this.processedItems)
            .append("errorCount", this.errorCount)
            .toString();
    }
}
