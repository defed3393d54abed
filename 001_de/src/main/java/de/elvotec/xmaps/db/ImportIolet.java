package de.elvotec.xmaps.db;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.config.PathPropertyConstants;
import de.elvotec.idea.bb.db.ImexMeta;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.staging.ImexReportImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The iolet of the project import (alias XIMP): imports a project dump written by the
 * {@link ExportIolet} through the {@link XmapsImporter}, and reads and creates the swap paths the
 * dump refers to. Used by the project and project property transport items.
 */
public class ImportIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	/**
	 * Registry key prefix of the swap path entries. Each entry becomes a child named "swappath"
	 * followed by its number.
	 */
	private static final String SWAPPING = PathPropertyConstants.PATH_PROPERTY_DOMAIN + '.' + PathPropertyConstants.SWAPPING;

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Imports the dump of the project "prjid" below "transport_path" of the package "source"; a
	 * zip package is read through the input handler in the session value
	 * {@link ImportConstants#SESSION_ZIP_HANDLER}. Further parameters: "finalOnly", "finalAsDraft",
	 * "swapmapping" (the list of {@link SwapPathMapping}), "projectElementsImportMode" and
	 * "doNotFlushReportToDatabase". The value is the {@link ImexReportImpl report} of the import.
	 */
	public IoletResponse doImportDump(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getParameter(ImportConstants.VALUE_PRJID);
		String source = request.getParameter(ImportConstants.VALUE_SOURCE);
		// Both are required. They are checked before a report is created.
		if (project == null || source == null) {
			return new IoletResponseImpl(new Message("project or source missing"));
		}
		ImexReportImpl report = new ImexReportImpl(session, null, DBIdent.fromAlias(project), true);
		// Uses the same parameter name as the export. Only the exact string "true" stops writing
		// to the database.
		report.setFlushToDatabase(!"true".equals(request.getParameter(ExportConstants.VALUE_DO_NOT_FLUSH_REPORT_TO_DATABASE)));

		XmapsImporter importer = new XmapsImporter();
		importer.setDbAlias(project);
		importer.setSession(session);
		importer.setReport(report);
		importer.setZipInputHandler(session.getValue(ImportConstants.SESSION_ZIP_HANDLER));
		importer.setProjectTransportPath(request.getParameter(ImportConstants.VALUE_TRANSPORT_PATH));
		// Only Boolean values count here. A missing parameter means false.
		importer.setFinalOnly(Boolean.TRUE.equals(request.getParameter(ImportConstants.VALUE_FINALONLY)));
		importer.setImportFinalAsDraft(Boolean.TRUE.equals(request.getParameter(ImportConstants.VALUE_FINAL_AS_DRAFT)));
		List<SwapPathMapping> swapMapping = request.getParameter(ImportConstants.VALUE_SWAP_MAPPING);
		importer.setSwapMapping(swapMapping);
		importer.setProjectElementsImportMode(request.getParameter(ImportConstants.VALUE_PROJECT_ELEMENTS_IMPORT_MODE));
		// If the import throws, the report is not closed.
		importer.reload(new File(source), new ImexMeta());
		report.close();
		// The report is answered even when it holds errors. The caller has to read them.
		return new IoletResponseImpl(report);
	}

	/**
	 * Reads the swap paths of the package "source" (a zip file) at the entry "zip-entryPath" and
	 * maps them to the swap paths of the server, for the project "prjid". The value is the list of
	 * {@link SwapPathMapping} (empty if the package has none).
	 */
	public IoletResponse doGetSwaplist(IoletSession session, IoletRequest request) throws Exception {
		String source = request.getParameter(ImportConstants.VALUE_SOURCE);
		String project = request.getParameter(ImportConstants.VALUE_PRJID);
		String entryPath = request.getParameter(ImportConstants.VALUE_ZIP_ENTRYPATH);
		List<SwapPathMapping> mappings = XmapsImporter.loadSwapMappingFromZIP(session, new File(source), project, entryPath);
		// The response holds a new list copied from the loaded mappings.
		return new IoletResponseImpl(new ArrayList<>(mappings));
	}

	/**
	 * Creates a swap path of the server for each mapping of "swapmapping" (those the user chose to
	 * "create new"), with the source alias and path of the mapping, for the project that is the
	 * value of the request. Each gets the next free swap type.
	 */
	public IoletResponse doCreateNewSwapPathMappings(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getValue();
		List<SwapPathMapping> mappings = request.getParameter(ImportConstants.VALUE_SWAP_MAPPING);
		// A missing or empty list leaves the registry untouched.
		if (mappings == null || mappings.isEmpty()) {
			return new IoletResponseImpl();
		}
		RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
		int lastId = BasicStringTool.toInt(registryService.getParameterHandler(PathPropertyConstants.PATH_DOMAIN).getParameter("swapPathLastId"));
		// Raised to the highest swap type returned for this project. This keeps a new number from
		// reusing one of those types even when the stored counter is behind.
		for (Integer swapType : ProjectPropertyUtils.getSwapPathsAndAlias(project, false).keySet()) {
			lastId = Math.max(lastId, swapType);
		}
		try (RegistryModificationBlock block = registryService.beginModification()) {
			for (SwapPathMapping mapping : mappings) {
				// For example, with lastId 4 and two mappings, this creates swappath5 and
				// swappath6 and stores 6.
				lastId++;
				String child = SWAPPING + ".swappath" + lastId;
				block.getParameterHandler(child).setParameter(PathPropertyConstants.VALUE_SWAPTYPE, Integer.toString(lastId));
				block.getParameterHandler(child).setParameter(PathPropertyConstants.VALUE_ALIAS, mapping.getSourceAlias());
				block.getParameterHandler(child).setParameter(PathPropertyConstants.VALUE_PATH, mapping.getSourcePath());
				// The new swap path is assigned to this project only.
				block.getParameterHandler(child).setParameter(PathPropertyConstants.VALUE_PROJECTS, project);
				logger.debug("swap path created project={} alias={} swapType={}", project, mapping.getSourceAlias(), lastId);
			}
			// The counter is written in the same block as the new paths, so the next call
			// continues after them.
			block.getParameterHandler(PathPropertyConstants.PATH_DOMAIN).setParameter("swapPathLastId", Integer.toString(lastId));
			// Marks the block to commit when it is closed at the end of the try. An exception
			// before this line leaves it unmarked.
			block.commitOnCleanup();
		}
		return new IoletResponseImpl();
	}
}
