package de.elvotec.idea.bb.db.admin;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.db.IdeaExporter;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.staging.ImexReportImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.ZipOutputHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The iolet of the system databases (alias IDATABASES): reads the system export definitions and
 * exports a system database with the {@link SystemExportContext} of the session. Used by the
 * {@link SystemExportProcess} and the task list (TaskInfo).
 */
public class DatabaseAdminIolet extends BaseIolet implements InternalLicensedObject, DatabaseAdminConstants {

	private static final Logger system_imexLogger = LoggerFactory.getLogger(LoggerConstants.SYSTEM_IMEX);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the root attribute of the system export definitions in the registry
	 *         ({@link DatabaseAdminConstants#ROOT_EXPORT}), one child per definition; empty if there
	 *         are none
	 */
	public IoletResponse doGetExportDefinitions(IoletSession session, IoletRequest request) throws Exception {
		RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
		return new IoletResponseImpl(registryService.getAttribute(ROOT_EXPORT));
	}

	/**
	 * Exports the database of the {@link SystemExportContext} in the session value
	 * {@link DatabaseAdminConstants#SESSION_EXPORT_CONTEXT} through the {@link IdeaExporter}, with the
	 * object types the context selects, into the zip file named by the definition name with a time
	 * suffix, in the export directory of the context. The value is the name of the export (the zip
	 * file's name without ".zip"); without context or on a failed export the answer is a {@link Message}.
	 */
	public IoletResponse doExportSystemDatabase(IoletSession session, IoletRequest request) throws Exception {
		SystemExportContext context = (SystemExportContext) session.getAttribute(SESSION_EXPORT_CONTEXT);
		// Without a context nothing is exported, and the caller gets a message rather than an
		// exception.
		if (context == null) {
			return new IoletResponseImpl(new Message("no system export context in the session"));
		}
		String database = context.getDatabase();
		// The two system aliases are matched without regard to case and passed on in upper case;
		// other aliases stay as given.
		if (DBIdent.RDEMASTER.toAlias().equalsIgnoreCase(database) || DBIdent.RDEUSER.toAlias().equalsIgnoreCase(database)) {
			database = database.toUpperCase();
		}
		// The suffix has a resolution of one second, so the name is the definition name plus
		// "_yyyyMMdd_HHmmss". Two exports of one definition in the same second get the same name.
		String name = context.getExportDefinitionName() + '_' + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The directory is not created here. Its path goes to the report and the exporter, and
		// with ".zip" appended it names the zip file.
		File exportDir = new File(context.getExportDir(), name);

		ImexReportImpl report = new ImexReportImpl(session, null, DBIdent.fromAlias(database), true);
		// The report is kept out of the database; only its error count is used afterwards.
		report.setFlushToDatabase(false);
		report.setExportDirectory(exportDir.getAbsolutePath());
		IdeaExporter exporter = new IdeaExporter();
		exporter.setDbAlias(database);
		exporter.setSession(session);
		exporter.setReport(report);
		// the exporter writes through an output handler, into the zip file of the export
		ZipOutputHandler zip = new ZipOutputHandler(new File(exportDir.getAbsolutePath() + ".zip"));
		zip.init();
		exporter.setZipOutputHandler(zip);
		boolean aborted;
		try {
			aborted = exporter.export(exportDir.getAbsolutePath());
		} finally {
			// The zip is closed even when the export throws.
			zip.close();
		}
		// The report is closed only after the zip, and its error count is read after that.
		report.close();
		system_imexLogger.debug("system export database={} dir={} errors={}", database, exportDir, report.getErrors());
		// Either an abort or a single recorded error turns the answer into a message.
		if (aborted || report.getErrors() > 0) {
			return new IoletResponseImpl(new Message("system export of " + database + " ended with " + report.getErrors() + " errors"));
		}
		// On success the answer is the bare name, with no directory and no ".zip".
		return new IoletResponseImpl(name);
	}
}
