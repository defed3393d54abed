/*
 * Stores and finds content import tasks; each lookup loads every stored task and filters them in
 * memory by task id.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.importcis.ImportTask;

/**
 * Stores the content import tasks, found by task id or guid.
 */
public class ImportTaskManager extends PamObjectManager<ImportTask> {

	public ImportTaskManager() {
		super(ImportTask.class);
	}

	/**
	 * Returns the first match in the order the database lists tasks; a null id matches nothing and
	 * gives null.
	 */
	public ImportTask selectImportTaskByID(DBIdent dbIdent, TransactionHandler tha, final String taskID) {
		return selectFirst(dbIdent, tha, new ManagerHelper.Condition<ImportTask>() {
			public boolean matches(ImportTask task) {
				return taskID != null && taskID.equals(task.getTaskID());
			}
		});
	}

	/**
	 * Inserting and updating both go through store, which persists the task in its own transaction
	 * or the caller's and returns the result of makePersistent.
	 */
	public ImportTask insertImportTask(DBIdent dbIdent, TransactionHandler tha, ImportTask task) {
		return store(dbIdent, tha, task);
	}

	public ImportTask updateImportTask(DBIdent dbIdent, TransactionHandler tha, ImportTask task) {
		return store(dbIdent, tha, task);
	}

	/**
	 * @param filter null for all tasks, else a task id the tasks must have
	 */
	public QueryResult<ImportTask> getImportTaskIterator(DBIdent dbIdent, TransactionHandler tha, final String filter) {
		// A null filter returns all tasks; otherwise the matching tasks are collected into a list
		// and wrapped in a result labelled with the filter.
		if (filter == null) {
			return iterator(dbIdent, tha);
		}
		return new de.elvotec.dbaccess.helper.query.QueryResultImpl<ImportTask>(select(dbIdent, tha, new ManagerHelper.Condition<ImportTask>() {
			public boolean matches(ImportTask task) {
				return filter.equals(task.getTaskID());
			}
		}), "import tasks " + filter);
	}
}
