/*
 * Starts the program once with an IDEA weblet session, whose iolet session serves every iolet
 * call, and a uniquely named project that is removed after all tests; before each test the weblet
 * session is made the thread's requestor. Exports give ExportIolet a ZipOutputHandler stored under
 * the session value "xexp_zip_output_handler", and imports give ImportIolet a ZipInputHandler
 * under "ximp_zip_input_handler", so each handler is initialised and stored before the call and
 * the output is closed before the zip is read. The round-trip tests write data, export it, delete
 * or overwrite it, import it back under the same transport path and check the data again. The swap
 * path test changes the registry and restores it in finally.
 */
package de.elvotec.xmaps.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.ZipInputHandler;
import de.elvotec.xmaps.transport.ZipOutputHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The project export and import iolets (XEXP {@link ExportIolet}, XIMP {@link ImportIolet}) called
 * with the requests the project transport items build (ProjectTransportItemZipArchiveStrategy,
 * ProjectTransportItem, ContentTransportPackageImExHelper): a project is exported into a transport
 * package and imported back from it, the swap paths of a package are matched against the server's
 * and missing ones created. Through the program both iolets are refused by the licence check
 * (IoletWebletAliasTest).
 */
class ProjectImportExportIoletsTest {

	private static RunningProgram program;

	private static RegistryService registry;

	private static WebletSession webletSession;

	private static IoletSession session;

	/**
	 * The timestamp makes the project name unique per run, so a project left by an earlier run
	 * does not clash.
	 */
	private static final String PROJECT = "junitximp" + System.currentTimeMillis();

	/**
	 * Registry key under which each swap path is a child with the parameters swapType, alias and
	 * path.
	 */
	private static final String SWAPPING = "reddot.idea.configuration.pathproperty.swapping";

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("ximp-xexp-test");
		// The registry service, used only by the swap path test to add and later remove server
		// swap paths.
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "ximptest", true);
		// Every iolet call runs with this iolet session, while the requestor of the thread is its
		// weblet session.
		session = webletSession.getIoletSession();
		RunningProgram.addProject(PROJECT, "exported project");
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * The project transport item exports the project below its data prefix into the package (the
	 * zip output handler in the session), and imports it back from the package into the project.
	 */
	@Test
	void projectIsExportedIntoAPackageAndImportedBack() throws Exception {
		ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		// The content is marked final before it is inserted, so the reads with FINALONLY below can
		// find it.
		StandardContent news = contents.createContent(session, "news.xml", 1, "the news");
		news.setFinalStatus(true);
		contents.insertContent(session, news, true, true);
		// The same prefix is given as transport_path to both export and import, so the import
		// looks for the entries exactly where the export wrote them.
		String dataPrefix = "project/item-00001/data/" + PROJECT;
		File zip = new File(TransportPackageImExHelper.getExportDir(), "junit-ximp.zip");

		ZipOutputHandler out = new ZipOutputHandler(zip);
		// The handler is initialised before it is stored in the session for the export to use.
		out.init();
		session.putValue("xexp_zip_output_handler", out);
		IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
		export.setParameter("project-alias", PROJECT);
		export.setParameter("export-alias", "tempExportDefAlias");
		export.setParameter("name", "tempExportDefinition");
		// The timestamp keeps the directory name different from any earlier export.
		export.setParameter("fixDirName", "temp_project_export_" + System.currentTimeMillis());
		export.setParameter("doNotFlushReportToDatabase", "true");
		export.setParameter("transport_path", dataPrefix);
		export.setParameter("isPartOfTransportPackage", Boolean.TRUE);
		Object exported = new ExportIolet().doDeltaStaging(session, export).getValue();
		// Closed before any check or read, so the zip is complete when the import opens it.
		out.close();
		// A Message as the value means the export was not done; its text becomes the assertion
		// message.
		assertFalse(exported instanceof Message, String.valueOf(exported));

		// Deleting the content first means only the import can bring it back.
		contents.deleteContent(session, "news.xml");
		assertNull(contents.readContent(session, "news.xml", ContentStatus.FINALONLY));

		ZipInputHandler in = new ZipInputHandler(zip);
		in.init();
		// The import reads the package through this handler, and "source" below names the same
		// handler.
		session.putValue("ximp_zip_input_handler", in);
		IoletRequest dump = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "ImportDump", null);
		dump.setParameter("prjid", PROJECT);
		dump.setParameter("source", in.getName());
		dump.setParameter("transport_path", dataPrefix);
		dump.setParameter("finalOnly", Boolean.FALSE);
		dump.setParameter("finalAsDraft", Boolean.FALSE);
		dump.setParameter("projectSettings", Boolean.TRUE);
		dump.setParameter("noArchive", Boolean.FALSE);
		dump.setParameter("reports", Boolean.FALSE);
		// An empty list of swap path mappings, so no swap path is remapped during this import.
		dump.setParameter("swapmapping", new ArrayList<SwapPathMapping>());
		dump.setParameter("doNotFlushReportToDatabase", "true");
		dump.setParameter("projectElementsImportMode", "appendAndOverWriteItems");
		dump.setParameter("isPartOfTransportPackage", Boolean.TRUE);
		// The import answers an ImexReport, whose error count and report text are checked next.
		ImexReport report = (ImexReport) new ImportIolet().doImportDump(session, dump).getValue();

		assertEquals(0, report.getErrors(), String.valueOf(report.getReport()));
		StandardContent imported = contents.readContent(session, "news.xml", ContentStatus.FINALONLY);
		// A null check, so a missing content fails the assertion with null instead of throwing.
		assertEquals("the news", imported == null ? null : imported.getDescription());
		contents.deleteContent(session, "news.xml");
		zip.delete();
	}

	/**
	 * The project property transport item exports the project's elements (here its event
	 * definitions) with the selected properties into the package and imports them back with its
	 * import mode of project elements.
	 */
	@Test
	void projectElementsAreExportedIntoAPackageAndImportedBack() throws Exception {
		DBIdent db = DBIdent.fromAlias(PROJECT);
		// Name under which the project's event tree is stored in the project database.
		String bindName = EventDeclarationHelper.getDbBindName(PROJECT);
		Attribute events = BAO.Attribute().newAttribute("event");
		BAO.Attribute().appendChild(events, BAO.Attribute().newAttribute("onjunit", "junit event"));
		// The tree holds one event "onjunit" with the value "junit event"; the write must return
		// 0.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(db, bindName, events));
		// A different prefix from the project export, under project_property.
		String dataPrefix = "project_property/item-00001/data/" + PROJECT;
		File zip = new File(TransportPackageImExHelper.getExportDir(), "junit-xprjprop.zip");

		ZipOutputHandler out = new ZipOutputHandler(zip);
		out.init();
		session.putValue("xexp_zip_output_handler", out);
		IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
		export.setParameter("project-alias", PROJECT);
		export.setParameter("export-alias", "tempExportDefAlias");
		export.setParameter("name", "tempExportDefinition");
		export.setParameter("fixDirName", "temp_project_export_" + System.currentTimeMillis());
		export.setParameter("doNotFlushReportToDatabase", "true");
		export.setParameter("transport_path", dataPrefix);
		// An empty attribute tree with the root "projectProperty" is passed as the property
		// selection of this export.
		export.setParameter("project_property_transport", BAO.Attribute().newAttribute("projectProperty"));
		export.setParameter("isPartOfTransportPackage", Boolean.TRUE);
		Object exported = new ExportIolet().doDeltaStaging(session, export).getValue();
		out.close();
		assertFalse(exported instanceof Message, String.valueOf(exported));

		// The stored event tree is overwritten with an empty one, and the next line confirms
		// "onjunit" is gone before the import.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(db, bindName, BAO.Attribute().newAttribute("event")));
		assertNull(BAO.Attribute().getChildByNameNoEx(UserAttributeDbController.readAttributeTree(db, bindName), "onjunit"));

		ZipInputHandler in = new ZipInputHandler(zip);
		in.init();
		session.putValue("ximp_zip_input_handler", in);
		IoletRequest dump = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "ImportDump", null);
		dump.setParameter("prjid", PROJECT);
		dump.setParameter("source", in.getName());
		dump.setParameter("transport_path", dataPrefix);
		dump.setParameter("projectProperty", "true");
		dump.setParameter("projectSettings", Boolean.TRUE);
		dump.setParameter("reports", Boolean.FALSE);
		dump.setParameter("doNotFlushReportToDatabase", "true");
		dump.setParameter("projectElementsImportMode", "appendAndOverWriteItems");
		ImexReport report = (ImexReport) new ImportIolet().doImportDump(session, dump).getValue();

		assertEquals(0, report.getErrors(), String.valueOf(report.getReport()));
		Attribute imported = UserAttributeDbController.readAttributeTree(db, bindName);
		// After the import the event is back with its value.
		assertEquals("junit event", BAO.Attribute().getChildValueNoEx(imported, "onjunit"));
		zip.delete();
	}

	/** the scheduled project export gets its export definition by name (GetExportDefinition, txDefMode 1) */
	@Test
	void exportDefinitionIsReadByName() throws Exception {
		DBIdent db = DBIdent.getProject(PROJECT);
		// A new export definition is given only a name and then persisted in the project database.
		ExportContentDefinition definition = BAO.ExportContentDefinition().newExportContentDefinition();
		BAO.ExportContentDefinition().setDefinitionName(definition, "junitdefinition");
		// beginIfFirst starts the transaction, and commitOnCleanup commits it when the try block
		// closes the handler.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(db)) {
			tha.beginIfFirst();
			ManagerHelper.getDatabase(db, tha).makePersistent(tha, definition, 0);
			tha.commitOnCleanup();
		}
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "GetExportDefinition", "junitdefinition");
		request.setParameter("txProjectID", PROJECT);
		request.setParameter("txDefMode", 1);
		assertEquals("junitdefinition", ((ExportContentDefinition) new ExportIolet().doGetExportDefinition(session, request).getValue()).getName());
		// The same request is sent again with only its value changed to a name no definition has,
		// and is answered with a Message.
		request.setValue("nodefinition");
		assertTrue(new ExportIolet().doGetExportDefinition(session, request).getValue() instanceof Message);
	}

	/** a project export of the scheduled process (no transport package) is written into a zip of its directory */
	@Test
	void projectIsExportedIntoTheZipOfItsDirectory() throws Exception {
		ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		StandardContent content = contents.createContent(session, "scheduled.xml", 1, "the scheduled export");
		content.setFinalStatus(true);
		contents.insertContent(session, content, true, true);
		// No zip handler, transport path or fixed directory name is set here, unlike the package
		// exports above.
		IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
		export.setParameter("project-alias", PROJECT);
		export.setParameter("name", "scheduled");
		export.setParameter("doNotFlushReportToDatabase", "true");
		// The value is a path; the zip checked below is that path with ".zip" appended.
		Object exported = new ExportIolet().doDeltaStaging(session, export).getValue();
		// The content is deleted before the assertion, so a returned Message still leaves no
		// content behind.
		contents.deleteContent(session, "scheduled.xml");
		assertFalse(exported instanceof Message, String.valueOf(exported));
		File zip = new File(exported + ".zip");
		try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip)) {
			// The zip must hold at least one file entry, not only directories.
			assertTrue(file.stream().anyMatch(entry -> !entry.isDirectory()), "entries of " + zip);
		} finally {
			zip.delete();
		}
	}

	/** an unknown project is not exported: the export answers a message */
	@Test
	void unknownProjectIsNotExported() throws Exception {
		IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);
		// A project alias that no project has; the export answers a Message instead of throwing.
		export.setParameter("project-alias", "nosuchproject");
		assertTrue(new ExportIolet().doDeltaStaging(session, export).getValue() instanceof Message);
	}

	/**
	 * The swap paths a package names are matched by alias against those of the server (GetSwaplist);
	 * one the server lacks is created with the package's alias and path under a new swap type
	 * (CreateNewSwapPathMappings), which the content import helper then finds by alias.
	 */
	@Test
	void swapPathsOfAPackageAreMatchedAndMissingOnesCreated() throws Exception {
		File zip = new File(TransportPackageImExHelper.getExportDir(), "junit-swap.zip");
		// Entry of swappath.properties below the package's project data prefix, also passed to
		// GetSwaplist as "zip-entryPath".
		String entry = "project/item-00001/data/" + PROJECT + "/contentgroup/swappath.properties";
		Properties swapPaths = new Properties();
		// Keys have the form id dot alias and values are the package's paths: id 3 is junitimages
		// and id 4 is junitvideos.
		swapPaths.setProperty("3.junitimages", "/remote/images");
		swapPaths.setProperty("4.junitvideos", "/remote/videos");
		ZipOutputHandler out = new ZipOutputHandler(zip);
		out.init();
		out.write(entry, swapPaths);
		out.close();
		// The server gets only junitimages, with swap type 7 and its own local path; junitvideos
		// stays unknown to it.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(SWAPPING + ".junitimages").setParameter("swapType", "7");
			block.getParameterHandler(SWAPPING + ".junitimages").setParameter("alias", "junitimages");
			block.getParameterHandler(SWAPPING + ".junitimages").setParameter("path", "/local/images");
			block.commitOnCleanup();
		}
		try {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "GetSwaplist", null);
			request.setParameter("source", zip.getAbsolutePath());
			request.setParameter("prjid", PROJECT);
			request.setParameter("zip-entryPath", entry);
			// One mapping per swap path named in the package, each matched by alias against the
			// server's swap paths.
			List<SwapPathMapping> mappings = new ImportIolet().doGetSwaplist(session, request).getValue();

			assertEquals(2, mappings.size());
			SwapPathMapping images = mappings.stream().filter(m -> m.getSourceID() == 3).findFirst().orElseThrow();
			// The matched alias takes the server's id 7 and the server's path, not the package's.
			assertEquals(7, images.getDestID());
			assertEquals("/local/images", images.getDestPath());
			SwapPathMapping videos = mappings.stream().filter(m -> m.getSourceID() == 4).findFirst().orElseThrow();
			// An alias the server lacks is answered with destination id -1.
			assertEquals(-1, videos.getDestID());

			IoletRequest create = new IoletRequestImpl(IoletCache.IoletAlias.XIMP, "CreateNewSwapPathMappings", PROJECT);
			// Only the unmatched mapping is passed, inside a mutable list.
			create.setParameter("swapmapping", new ArrayList<>(List.of(videos)));
			new ImportIolet().doCreateNewSwapPathMappings(session, create);

			Map<Integer, String[]> serverPaths = ProjectPropertyUtils.getSwapPathsAndAlias(PROJECT, false);
			// The new swap path is looked up by alias, as its id is not known in advance.
			Integer created = SwapPathHelper.mapAlias2ID(serverPaths).get("junitvideos");
			// The created id must exist and be above 7, the id the server already had.
			assertTrue(created != null && created > 7, String.valueOf(created));
			// Index 1 of the server entry holds the path, which is the package's path for the
			// created swap path.
			assertEquals("/remote/videos", serverPaths.get(created)[1]);
			// the new swap path belongs to the project
			assertEquals(created, SwapPathHelper.mapAlias2ID(ProjectPropertyUtils.getSwapPathsAndAlias(PROJECT, true)).get("junitvideos"));
		} finally {
			// Restores the registry: removes junitimages, every child whose alias is junitvideos,
			// and the swapPathLastId parameter.
			try (RegistryModificationBlock block = registry.beginModification()) {
				block.getParameterHandler().removeAttribute(SWAPPING + ".junitimages");
				// Each child is checked by its alias, since the key of the created child is not
				// known beforehand.
				for (String child : block.getParameterHandler(SWAPPING).getChildren("")) {
					if ("junitvideos".equals(block.getParameterHandler(SWAPPING + "." + child).getParameter("alias"))) {
						block.getParameterHandler().removeAttribute(SWAPPING + "." + child);
					}
				}
				block.getParameterHandler("reddot.idea.configuration").removeParameter("swapPathLastId");
				block.commitOnCleanup();
			}
			zip.delete();
		}
	}
}
