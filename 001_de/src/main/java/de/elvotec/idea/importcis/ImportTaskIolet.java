package de.elvotec.idea.importcis;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The iolet of the content import tasks (alias IMPTASK), stored in the database of their project
 * (parameter "project"): selects one task by its id for the planned content import processes and
 * the content dynament, and the tasks of a project for the planned task list. An unknown project
 * or task is answered with null.
 */
public class ImportTaskIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the import task with the id of the request value; with the parameter
	 *         "contentdef_name" it holds only the content import definition of that id
	 */
	public IoletResponse doSelectImportTaskById(IoletSession session, IoletRequest request) throws Exception {
		String taskID = request.getValue();
		String project = request.getParameter("project");
		String definitionID = request.getParameter("contentdef_name");
		// A null task id or an unknown project gives an empty response without opening a
		// transaction.
		if (taskID == null || !isProject(project)) {
			return new IoletResponseImpl();
		}
		DBIdent dbIdent = DBIdent.getProject(project);
		ImportTask task;
		// This stays null if creating the handler throws; the cleanup in the finally block is
		// still reached.
		TransactionHandler tha = null;
		try {
			tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
			tha.beginIfFirst();
			task = ManagerService.getImportTaskManager().selectImportTaskByID(dbIdent, tha, taskID);
		} finally {
			TransactionHandlerUtils.cleanup(tha);
		}
		// The definitions are narrowed on the loaded task after its transaction is cleaned up.
		if (task != null && definitionID != null) {
			ContentImportDefinition definition = null;
			Iterator<ContentImportDefinition> iter = BAO.ImportTask().definitionsIterator(task);
			// The loop stops at the first match, so with duplicate ids the first definition wins.
			while (definition == null && iter.hasNext()) {
				ContentImportDefinition next = iter.next();
				if (definitionID.equals(next.getDefinitionID())) {
					definition = next;
				}
			}
			// After this the task keeps at most the matching definition; with no match it keeps
			// none.
			BAO.ImportTask().clear(task);
			if (definition != null) {
				BAO.ImportTask().addToDefinitions(task, definition);
			}
		}
		return new IoletResponseImpl(task);
	}

	/**
	 * @return the list of the import tasks of the project, all of them or (request value) those
	 *         with the given task id
	 */
	public IoletResponse doSelectImportTaskByMisc(IoletSession session, IoletRequest request) throws Exception {
		String filter = request.getValue();
		String project = request.getParameter("project");
		if (!isProject(project)) {
			return new IoletResponseImpl();
		}
		DBIdent dbIdent = DBIdent.getProject(project);
		ArrayList<ImportTask> result = new ArrayList<ImportTask>();
		TransactionHandler tha = null;
		QueryResult<ImportTask> tasks = null;
		try {
			tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
			tha.beginIfFirst();
			tasks = ManagerService.getImportTaskManager().getImportTaskIterator(dbIdent, tha, filter);
			// The rows are copied here because the query result is closed in the finally block
			// below.
			Iterator<ImportTask> iter = tasks.getIterator();
			while (iter.hasNext()) {
				result.add(iter.next());
			}
		} finally {
			// The query result is closed before its transaction handler is cleaned up.
			if (tasks != null) {
				tasks.close();
			}
			TransactionHandlerUtils.cleanup(tha);
		}
		return new IoletResponseImpl(result);
	}

	/**
	 * A project counts only if its id is non-empty and ProjectPropertyUtils knows it; any other id
	 * is logged at debug level.
	 */
	private static boolean isProject(String project) {
		if (project == null || project.length() == 0 || ProjectPropertyUtils.getProject(project) == null) {
			logLogger.debug("ImportTaskIolet: unknown project={}", project);
			return false;
		}
		return true;
	}
}
