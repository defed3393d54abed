package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.bb.db.BaseExporter;
import de.elvotec.idea.bb.db.IdeaExporter;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.message.MessageConstants;
import de.elvotec.idea.staging.ImexReportImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.db.ExportConstants;
import de.elvotec.xmaps.db.XmapsExporter;
import de.elvotec.xmaps.transport.ZipOutputHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The iolet of the projects (alias XPROJECT): backs up a project or a system database into a
 * backup directory ({@link ProjectBackupProcess}, SystemBackupProcess) and creates the project a
 * transport package imports into (project and project property transport items).
 */
public class ProjectIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger project_managementLogger = LoggerFactory.getLogger(LoggerConstants.PROJECT_MANAGEMENT);

	/** the registry root of the projects */
	private static final String PROJECTS = "reddot.xmaps.projects";

	/** the parameters of the project that CreateImportProject takes over from the request */
	private static final String[] IMPORT_PROJECT_PARAMETERS = { "lsrepository", "lsrepository_type", "lsdbinstance",
			"lsarchiveactive", "lsarchiverepository", "lsarchiverepository_type", "lsdbarchiveinstance", "unique_names" };

	@Override
	public String[] getRequiredLicenseModules() {
		// The iolet requires the license module RPAS.
		return new String[] { "RPAS" };
	}

	/**
	 * Backs up the project or system database "name" into the directory "txProjectBackupDir": a
	 * project through the {@link XmapsExporter} (with its archive if "txProjectBackupArchive" is
	 * positive), RDEMASTER and RDEUSER through the {@link IdeaExporter}. With the
	 * "txProjectBackupStatus" "timestamp" the backup goes into a directory of the name with a time
	 * suffix, else of the name; the exporters write it as the zip file of that name. The value is
	 * the path of the zip file; an unknown database or a failed backup is answered with a
	 * {@link Message}.
	 */
	public IoletResponse doBackupProject(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getParameter("name");
		String backupDir = request.getParameter("txProjectBackupDir");
		String status = request.getParameter("txProjectBackupStatus");
		boolean archive = BasicStringTool.isPositive((String) request.getParameter("txProjectBackupArchive"));
		// Both values are needed to build the backup path, so neither may be missing.
		if (name == null || backupDir == null) {
			return new IoletResponseImpl(new Message("database or backup directory missing"));
		}
		String database = name;
		// The system aliases are matched case-insensitively, and their name is uppercased for
		// DBIdent.fromAlias. Project names are kept as given.
		boolean system = DBIdent.RDEMASTER.toAlias().equalsIgnoreCase(name) || DBIdent.RDEUSER.toAlias().equalsIgnoreCase(name);
		if (system) {
			database = name.toUpperCase();
		} else if (!ProjectPropertyUtils.projectExists(name)) {
			return new IoletResponseImpl(new Message("project " + name + " does not exist"));
		}
		// Any status but "timestamp", null included, uses the plain name, so a repeated backup
		// writes to the same path.
		String dirName = "timestamp".equals(status)
				? name + '_' + new SimpleDateFormat(ExportConstants.DIR_SUFFIX_FORMAT).format(new Date()) : name;
		// For example, backupDir "/b" and name "demo" give "/b/demo" and the zip file
		// "/b/demo.zip".
		String dir = new File(backupDir, dirName).getAbsolutePath();

		ImexReportImpl report = new ImexReportImpl(session, null, DBIdent.fromAlias(database), true);
		// The report is kept out of the database; only its error count is used below.
		report.setFlushToDatabase(false);
		report.setExportDirectory(dir);
		// the exporters write through an output handler, into the zip file of the backup
		ZipOutputHandler zip = new ZipOutputHandler(new File(dir + ".zip"));
		// The zip must be initialised before an exporter writes into it.
		zip.init();
		boolean aborted;
		try {
			if (system) {
				BaseExporter exporter = new IdeaExporter();
				exporter.setDbAlias(database);
				exporter.setSession(session);
				exporter.setReport(report);
				exporter.setZipOutputHandler(zip);
				aborted = exporter.export(dir);
			} else {
				XmapsExporter exporter = new XmapsExporter();
				exporter.setDbAlias(database);
				exporter.setSession(session);
				exporter.setReport(report);
				exporter.setZipOutputHandler(zip);
				// Without archive, a definition with mode 1, status 0 and archive export off is
				// handed to the exporter. With archive, none is set.
				if (!archive) {
					ExportContentDefinition definition = BAO.ExportContentDefinition().newExportContentDefinition();
					BAO.ExportContentDefinition().setDefinitionName(definition, name);
					BAO.ExportContentDefinition().setDefinitionMode(definition, 1);
					BAO.ExportContentDefinition().setStatus(definition, 0);
					BAO.ExportContentDefinition().setExportArchive(definition, false);
					exporter.setExportCntDef(definition);
				}
				aborted = exporter.exportMainAndArchive(dir);
			}
		} finally {
			// The zip is closed even when an export throws; the report is then left unclosed.
			zip.close();
		}
		report.close();
		project_managementLogger.debug("backup database={} dir={} errors={}", database, dir, report.getErrors());
		// An aborted export or any error gives a message, even though a zip file may already
		// exist.
		if (aborted || report.getErrors() > 0) {
			return new IoletResponseImpl(new Message("backup of " + name + " ended with " + report.getErrors() + " errors"));
		}
		return new IoletResponseImpl(dir + ".zip");
	}

	/**
	 * Creates the project that is the value of the request, for the import of a transport package,
	 * with the repository settings of the request ("lsrepository", "lsdbinstance", "lsarchiveactive",
	 * "unique_names", ...). A project that exists already is kept as it is; if its unique names
	 * setting differs from "unique_names" the answer is the message WARNING_unique (the import goes
	 * on). The answer is empty on success and a {@link Message} if the project can't be created.
	 */
	public IoletResponse doCreateImportProject(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getValue();
		if (BasicStringTool.isEmptyString(project)) {
			return new IoletResponseImpl(new Message("no project given"));
		}
		// Without "unique_names", an existing project is accepted without comparison.
		Object uniqueNames = request.getParameter("unique_names");
		if (ProjectPropertyUtils.projectExists(project)) {
			Project existing = ProjectPropertyUtils.getProject(project);
			String current = existing.getParameterHandler().getParameter("unique_names");
			// The settings are compared as isPositive booleans, not as strings.
			if (uniqueNames != null && BasicStringTool.isPositive(current) != BasicStringTool.isPositive(uniqueNames.toString())) {
				// The warning has type OK and low severity, so the caller can go on with the
				// import.
				return new IoletResponseImpl(new Message(MessageConstants.TYPE_OK, MessageConstants.SVRTY_LOW, "WARNING_unique",
						"Project '" + project + "' exists with unique_names=" + current + ", the package has unique_names=" + uniqueNames));
			}
			return new IoletResponseImpl();
		}
		Attribute projectAttr = ProjectPropertyUtils.createProjectAttribute(project);
		// Only parameters present in the request are written: an existing child is overwritten, a
		// missing one is appended.
		for (String parameter : IMPORT_PROJECT_PARAMETERS) {
			Object value = request.getParameter(parameter);
			if (value != null) {
				Attribute child = BAO.Attribute().getChildByNameNoEx(projectAttr, parameter);
				if (child == null) {
					BAO.Attribute().appendChild(projectAttr, BAO.Attribute().newAttribute(parameter, value.toString()));
				} else {
					child.setValue(value.toString());
				}
			}
		}
		RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
		try (RegistryModificationBlock block = registryService.beginModification()) {
			block.setAttribute(PROJECTS, projectAttr);
			// Commit happens when the block closes; an exception before this line closes the block
			// without the commit mark.
			block.commitOnCleanup();
		}
		project_managementLogger.debug("import project created project={}", project);
		// the registry's change notification, which renews the projects of the data store, comes asynchronously
		Startup.getDiscoverSingleton().get(DBDataStore.class).clear(Projects.class);
		// The check runs after the clear, so it reads the renewed projects and not the stale store
		// entry.
		if (!ProjectPropertyUtils.projectExists(project)) {
			return new IoletResponseImpl(new Message("Project '" + project + "' could not be created"));
		}
		return new IoletResponseImpl();
	}
}
