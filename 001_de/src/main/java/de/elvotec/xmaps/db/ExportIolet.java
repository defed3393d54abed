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
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.staging.ImexReportImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.ZipOutputHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The iolet of the project export (alias XEXP): exports the contents and project elements of a
 * project through the {@link XmapsExporter}, into a directory or, for a transport package, through
 * the zip output handler in the session. Used by the {@link de.elvotec.xmaps.project.ProjectExportProcess}
 * and the project and project property transport items.
 */
public class ExportIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * The export content definition named by the request value, stored in the database of the
	 * project "txProjectID", as the scheduled project export asks for it to edit (with "txDefMode"
	 * {@link ExportUtils#DEFINITION_MODE_EDIT}).
	 *
	 * @return the definition, or a {@link Message} for an unknown project or definition
	 */
	public IoletResponse doGetExportDefinition(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getValue();
		String project = request.getParameter("txProjectID");
		// The null check comes first, so a missing parameter never reaches projectExists.
		if (project == null || !ProjectPropertyUtils.projectExists(project)) {
			return new IoletResponseImpl(new Message("project " + project + " does not exist"));
		}
		DBIdent dbIdent = DBIdent.getProject(project);
		// Try-with-resources also closes the handler and the query result when a match returns
		// from inside the loop.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			try (QueryResult<ExportContentDefinition> all = ManagerService.getBaseManager().getAll(dbIdent, tha,
					ExportContentDefinitionImpl.DAO_CLASS_ID, 0)) {
				for (ExportContentDefinition definition : all) {
					// The first definition with that name wins. A null request value matches no
					// definition and ends in the message below.
					if (definition.getName() != null && definition.getName().equals(name)) {
						return new IoletResponseImpl(definition);
					}
				}
			}
		}
		return new IoletResponseImpl(new Message("export definition " + name + " of project " + project + " does not exist"));
	}

	/**
	 * Exports the project "project-alias" under the export "name" (the directory is "fixDirName"
	 * or the name with a time suffix, in the directory of the "export_content_definition" if given,
	 * else in the project's export directory). With "isPartOfTransportPackage" the data is written
	 * through the output handler in the session value {@link ExportConstants#SESSION_ZIP_HANDLER}
	 * below "transport_path". The value is the export directory; a failed export is answered with
	 * a {@link Message}.
	 */
	public IoletResponse doDeltaStaging(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getParameter(ExportConstants.VALUE_PROJECT_ALIAS);
		if (project == null || !ProjectPropertyUtils.projectExists(project)) {
			return new IoletResponseImpl(new Message("project " + project + " does not exist"));
		}
		// Optional. Without a definition, the project's export directory is used and no definition
		// is passed to the exporter.
		ExportContentDefinition definition = request.getParameter(ExportConstants.VALUE_EXP_CONT_DEF);
		String name = request.getParameter(ExportConstants.VALUE_NAME);
		if (name == null) {
			name = ExportConstants.DEFAULT_EXPORT_NAME;
		}
		String dirName = request.getParameter(ExportConstants.VALUE_FIX_DIR_NAME);
		if (dirName == null) {
			// The name followed by '_' and the current time in DIR_SUFFIX_FORMAT. A fixed
			// directory name skips the suffix.
			dirName = name + '_' + new SimpleDateFormat(ExportConstants.DIR_SUFFIX_FORMAT).format(new Date());
		}
		// The directory of the definition takes precedence over the project's export directory.
		String baseDir = definition != null && definition.getDirectory() != null ? definition.getDirectory()
				: FileNames.getSystemExportDir(project).getAbsolutePath();
		String exportDir = new File(baseDir, dirName).getAbsolutePath();

		ImexReportImpl report = new ImexReportImpl(session, null, DBIdent.fromAlias(project), true);
		// Only the exact string "true" stops the report from being written to the database.
		report.setFlushToDatabase(!"true".equals(request.getParameter(ExportConstants.VALUE_DO_NOT_FLUSH_REPORT_TO_DATABASE)));
		report.setExportDirectory(exportDir);

		XmapsExporter exporter = new XmapsExporter();
		exporter.setDbAlias(project);
		exporter.setSession(session);
		exporter.setReport(report);
		exporter.setExportCntDef(definition);
		// the exporters write through an output handler: the package's, else a zip of the export directory
		ZipOutputHandler zip = null;
		// Only a Boolean true selects the package path. The string "true" does not.
		if (Boolean.TRUE.equals(request.getParameter("isPartOfTransportPackage"))) {
			// The handler belongs to the session and is not closed here, because zip stays null.
			exporter.setZipOutputHandler(session.getValue(ExportConstants.SESSION_ZIP_HANDLER));
			exporter.setProjectTransportPath(request.getParameter(ExportConstants.VALUE_TRANSPORT_PATH));
		} else {
			// The zip file lies next to the export directory, named after it with ".zip".
			zip = new ZipOutputHandler(new File(exportDir + ".zip"));
			zip.init();
			exporter.setZipOutputHandler(zip);
		}
		contentLogger.debug("project export project={} dir={}", project, exportDir);
		boolean aborted;
		try {
			aborted = exporter.exportMainAndArchive(exportDir);
		} finally {
			// The zip is closed even if the export throws. The report is then left unclosed.
			if (zip != null) {
				zip.close();
			}
		}
		// The report is closed before its errors are counted.
		report.close();
		// An aborted export or any error gives a message, although files may already have been
		// written.
		if (aborted || report.getErrors() > 0) {
			return new IoletResponseImpl(new Message("export of project " + project + " ended with " + report.getErrors() + " errors"));
		}
		return new IoletResponseImpl(exportDir);
	}
}
