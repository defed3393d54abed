package de.elvotec.xmaps.db;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinitionImpl;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.TreeMap;

/**
 * The iolet of the export content definitions of a project (alias XEXPCNTDEF): lists the stored
 * {@link ExportContentDefinition}s of a project for the task list (TaskInfo), which offers one
 * project export task per definition.
 */
public class ExportContentDefinitionIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the export content definitions stored in the database of the project that is the
	 *         value of the request, as a map from the definition name to the definition (sorted by
	 *         name); a {@link Message} for an unknown project
	 */
	public IoletResponse doGetExportDefinitions(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getValue();
		// Checked before any transaction is opened, so an unknown project is answered with a
		// message.
		if (!ProjectPropertyUtils.projectExists(project)) {
			return new IoletResponseImpl(new Message("project " + project + " does not exist"));
		}
		// Sorted by definition name. A later definition with the same name replaces an earlier
		// one, and a definition needs a name to be put in the map.
		TreeMap<String, ExportContentDefinition> definitions = new TreeMap<String, ExportContentDefinition>();
		DBIdent dbIdent = DBIdent.getProject(project);
		// Declared outside the try so the finally block can clean it up. It is still null if
		// creating the handler fails.
		TransactionHandler tha = null;
		try {
			tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
			tha.beginIfFirst();
			// The query result is closed before the transaction is cleaned up.
			try (QueryResult<ExportContentDefinition> all = ManagerService.getBaseManager().getAll(dbIdent, tha,
					ExportContentDefinitionImpl.DAO_CLASS_ID, 0)) {
				for (ExportContentDefinition definition : all) {
					definitions.put(definition.getName(), definition);
				}
			}
		} finally {
			TransactionHandlerUtils.cleanup(tha);
		}
		return new IoletResponseImpl(definitions);
	}
}
