package de.elvotec.liveserver.util.concurrent.task;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Result bean for a {@link ProjectTaskExecutor}.
 * 
 * 
 */
@RevisionInfo(
	revision="$Revision: 1.4 $", 
	name="$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskExecutorResult implements Serializable {

	private static final long serialVersionUID = 1L;
    
	public static final short STATUS_UNKNOWN = 0;
	public static final short STATUS_SUCCESS = 1;
	/**
	 * Status codes: 0 unknown until decided, 1 success, -1 error, 2 when another process already
	 * holds the lock.
	 */
	public static final short STATUS_ERROR = -1;
    public static final short STATUS_PROCESS_ALREADY_RUNNING = 2;
	
	private short status;
	private int processedItems;
	private int errors;	
	private String message;
    private Set resultSet;    

	public ProjectTaskExecutorResult() {
		status = STATUS_UNKNOWN;
		errors = 0;
		processedItems = 0;
	}
	
	public ProjectTaskExecutorResult(short status, int errors, int processedItems) {
		this.status = status;
		this.errors = errors;
		this.processedItems = processedItems;
	}
	
	/**
	 * @return Returns the status.
	 */
	public short getStatus() {
		return status;
	}
	
	/**
	 * @param status The status to set.
	 */
	public void setStatus(short status) {
		this.status = status;
	}
	
	/**
	 * @return Returns the errors.
	 */
	public int getErrors() {
		return errors;
	}
	
	/**
	 * @param errors The errors to set.
	 */
	public void setErrors(int errors) {
		this.errors = errors;
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return Returns the processedItems.
	 */
	public int getProcessedItems() {
		return processedItems;
	}

	/**
	 * @param processedItems The processedItems to set.
	 */
	public void setProcessedItems(int processedItems) {
		this.processedItems = processedItems;
	}
	
	public void addResults(Set results) {
		// The set is created on first use, so getResultSet returns null until results have been
		// added; hasResults treats null and empty alike.
		if (this.resultSet == null) {
			this.resultSet = new HashSet();
		}
		
		this.resultSet.addAll(results);
	}
	
	public Set getResultSet() {
		return this.resultSet;
	}
	
	public boolean hasResults() {
		return this.resultSet != null && this.resultSet.size() > 0;
	}
}
