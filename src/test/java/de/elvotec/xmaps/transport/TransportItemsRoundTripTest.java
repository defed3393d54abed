package de.elvotec.xmaps.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectWebletHelper;
import de.elvotec.xmaps.searchengine.indexingconnector.GenericItemSelectionData;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.WebletCallData;
import de.elvotec.xmaps.transport.gui.ZipFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each transport item type that keeps its data in the registry of the started program is found
 * through transportitemfactory.properties (TransportItemFactory, ZipArchiveStrategyFactory), its
 * entry is exported into a transport package, removed and imported back from the package through
 * the {@link TransportPackageController}, as the transport package dialogs do.
 */
class TransportItemsRoundTripTest {

	private static RunningProgram program;

	private static RegistryService registry;

	private static WebletSession webletSession;

	private static Session session;

	/** the project of the transported contents, a database of its own */
	private static final String PROJECT = "junittrp" + System.currentTimeMillis();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("transport-items-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "transporttest", true);
		session = webletSession.getIoletSession();
		BAO.User().setLogin(session.getSessionUserData().getUser(), "admin");
		// the project of the contents, known to the server with a database of its own
		RunningProgram.addProject(PROJECT, "transported contents");
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/** the transport dialogs run within a request of the session (whose thread has the session as requestor) */
	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/** where an item type keeps what it transports: put it there, remove it, read it back */
	interface Store {
		void put() throws Exception;

		void remove() throws Exception;

		String read() throws Exception;
	}

	/** type of the item, its dialog data (name, value, ...), the store of what it transports and the value put there */
	static Stream<Arguments> items() {
		return Stream.of(
				Arguments.of("registryentry", new String[] {"path", "reddot.test.transport.entry", "entryExistsBehaviour", "overwrite"},
						registryValue("reddot.test.transport", "entry", "one"), "one"),
				Arguments.of("connector", new String[] {"portletConnector", "junitportlet"},
						registryValue("reddot.idea.portlet.connectors.junitportlet", "url", "http://portlets.invalid"), "http://portlets.invalid"),
				Arguments.of("collaborationsettings", new String[0], registryValue("reddot.sc_medias", "junitmedia", "two"), "two"),
				Arguments.of("file", new String[] {"lblSrcFilename", "WEB-INF/junit/transported.txt",
						"lblFileExistsBehaviour", "optAlwaysOverwriteFile"},
						file("WEB-INF/junit/transported.txt", "file content"), "file content"),
				Arguments.of("content", new String[] {"project", PROJECT, "contentName", "news.xml", "contentGroupImportBehaviour", "createGroupsOnImport",
						"doNotImportIfContentExists", "false"}, content("news.xml", "the news"), "the news"),
				Arguments.of("contentgroup", new String[] {"project", PROJECT, "contentGroupName", "docs", "parentGroupImportBehaviour", "createParentGroups",
						"doNotImportIfContentGroupExists", "false"}, content("docs/guide.xml", "the guide"), "the guide"),
				Arguments.of("filteredcontent", new String[] {"project", PROJECT, "contentFilterName", "filtered.xml", "contentGroupImportBehaviour", "createGroupsOnImport",
						"doNotImportIfContentExists", "false"}, content("filtered.xml", "the filtered one"), "the filtered one"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("items")
	void itemIsExportedAndImportedBack(String type, String[] dialogData, Store store, String value) throws Exception {
		store.put();
		assertEquals(value, store.read());
		String zip = "junit-" + type + ".zip";

		new TransportPackageController().createTransportPackageZip(session, packageWith(type, dialogData), zip, "export-" + type, false, null);
		assertTrue(new File(TransportPackageImExHelper.getExportDir(), zip).isFile());

		store.remove();
		assertNull(store.read());

		TransportPackageController imp = new TransportPackageController();
		imp.prepareZipArchiveImport(session, zip, false, "import-" + type, false, null, null);
		ImportResultImpl result = imp.importTransportItems(session, null, null, null, null);
		imp.finishZipArchiveImport(session);

		assertEquals(1, result.getStatus());
		assertEquals(1, result.getNoOfImportedItems());
		assertEquals(value, store.read());
		store.remove();
	}

	/** under "do not import", an entry that exists is kept; an entry beside it whose name begins alike is still imported */
	@Test
	void registryEntryBesideAKeptOneIsImported() throws Exception {
		Store kept = registryValue("reddot.test.neighbours", "a", "one");
		Store beside = registryValue("reddot.test.neighbours", "ab", "two");
		kept.put();
		beside.put();
		new TransportPackageController().createTransportPackageZip(session, packageWith("registryentry", "path", "reddot.test.neighbours.*",
				"entryExistsBehaviour", "doNotImport"), "junit-neighbours.zip", "export-neighbours", false, null);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.test.neighbours.ab");
			block.commitOnCleanup();
		}
		assertNull(beside.read());

		TransportPackageController imp = new TransportPackageController();
		imp.prepareZipArchiveImport(session, "junit-neighbours.zip", false, "import-neighbours", false, null, null);
		imp.importTransportItems(session, null, null, null, null);
		imp.finishZipArchiveImport(session);

		assertEquals("one", kept.read());
		assertEquals("two", beside.read());
		kept.remove();
	}

	/** a connector item that waits for its dialog is kept with the session (serialized) and still offers the dialog of its type */
	@Test
	void connectorItemKeptWithTheSessionOffersItsDialog() throws Exception {
		TransportItem item = TransportItemFactory.getInstance().getTransportItem("connector");
		Attribute dialogData = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().appendChild(dialogData, BAO.Attribute().newAttribute("databaseConnector", "junitdb"));
		item.fromDialogData(dialogData);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(item);
		}
		TransportItem kept;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			kept = (TransportItem) in.readObject();
		}

		assertEquals(item.getDialogHelper().getClass(), kept.getDialogHelper().getClass());
	}

	/**
	 * A Management Server element (a child of reddot.idea.configuration.cms.elements) is written
	 * with its settings into the package.
	 */
	@Test
	void managementServerElementIsWrittenWithItsSettings() throws Exception {
		Store element = registryValue("reddot.idea.configuration.cms.elements.junitms", "url_smart_edit", "http://cms.invalid/se");
		element.put();
		new TransportPackageController().createTransportPackageZip(session, packageWith("managementserver", "managementServerElementName", "junitms",
				"managementServerElementImportBehavior", "importValue"), "junit-ms.zip", "export-ms", false, null);
		element.remove();

		try (ZipFile zip = new ZipFile(new File(TransportPackageImExHelper.getExportDir(), "junit-ms.zip"))) {
			ZipEntry data = zip.getEntry("managementserver/item-00001/data/managementserver.xml");
			assertNotNull(data);
			Attribute exported = TransportPackageImExHelper.xmlToUserAttribute(new String(zip.getInputStream(data).readAllBytes(), StandardCharsets.UTF_8));
			assertEquals("junitms", exported.getName());
			assertEquals("http://cms.invalid/se", BAO.Attribute().getChildValueNoEx(exported, "url_smart_edit"));
		}
	}

	/** an item whose xml was changed after its export is refused */
	@Test
	void changedItemIsRefused() {
		String xml = TransportPackageImExHelper.userAttributeToXml(BAO.Attribute().newAttribute("junitdigest", "kept"), false);
		assertEquals("kept", TransportPackageImExHelper.xmlToUserAttribute(xml).getValue());
		assertThrows(SecurityException.class, () -> TransportPackageImExHelper.xmlToUserAttribute(xml.replace("kept", "changed")));
	}

	/** a connector is written with its own settings, without the registry above it (other connectors' logins) */
	@Test
	void connectorIsWrittenWithoutTheRegistryAboveIt() throws Exception {
		Store mine = registryValue("reddot.idea.rdb.services.junitdb", "login", "mine");
		Store other = registryValue("reddot.idea.rdb.services.junitother", "login", "someone-else");
		mine.put();
		other.put();
		new TransportPackageController().createTransportPackageZip(session, packageWith("connector", "databaseConnector", "junitdb"),
				"junit-connector.zip", "export-connector", false, null);
		mine.remove();
		other.remove();

		try (ZipFile zip = new ZipFile(new File(TransportPackageImExHelper.getExportDir(), "junit-connector.zip"))) {
			String xml = new String(zip.getInputStream(zip.getEntry("connector/item-00001/data/databaseConnector.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertFalse(xml.contains("someone-else"), xml);
			Attribute exported = TransportPackageImExHelper.xmlToUserAttribute(xml);
			assertEquals("mine", BAO.Attribute().getChildValueNoEx(exported, "login"));
			assertNull(exported.getParent());
		}
	}

	/**
	 * The project dialog imports a package as an external import (ProjectWebletHelper): the content
	 * item that would ask how to treat missing groups creates them instead.
	 */
	@Test
	void projectDialogImportsWithoutAskingTheUser() throws Exception {
		Store guide = content("extern/guide.xml", "imported from outside");
		guide.put();
		new TransportPackageController().createTransportPackageZip(session, packageWith("content", "project", PROJECT, "contentName", "extern/guide.xml",
				"contentGroupImportBehaviour", "interactiveDialog", "doNotImportIfContentExists", "false"), "junit-extern.zip", "export-extern", false, null);
		guide.remove();
		ProjectWebletHelper projects = DSHelperProvider.get(ProjectWebletHelper.class);

		projects.importTransportItems((IoletSession) session, "junit-extern.zip", null, null);

		assertEquals("imported from outside", guide.read());
		assertEquals(1, projects.checkProjectExistence(PROJECT));
		assertEquals(0, projects.checkProjectExistence("nosuchproject"));
		guide.remove();
	}

	/** the "Select" button of a project field opens the list picker (iselect) with the projects of the server */
	@Test
	void selectProjectButtonOffersTheProjects() {
		WebletCallData call = new SelectProjectPrepareAction().execute(webletSession, PROJECT);

		assertEquals("iselect", call.getAlias());
		GenericItemSelectionData offered = webletSession.getIoletSession().getValue("indexingtask.selectable_values");
		assertTrue(Arrays.stream(offered.getSelectableItems(webletSession)).anyMatch(row -> row[0].equals(PROJECT)));
		assertEquals(PROJECT, offered.getSelectedItem());
	}

	/** an import takes the item types in the order of transportitemfactory.properties; an unknown type has no item */
	@Test
	void itemTypesComeInTheirImportOrder() {
		List<String> types = TransportItemFactory.getInstance().getAllTransportItems().stream().map(TransportItem::getTypeName).toList();

		assertEquals("registryentry", types.get(0));
		assertTrue(types.indexOf("usergroup") < types.indexOf("user"), types.toString());
		assertTrue(types.indexOf("contentgroup") < types.indexOf("content"), types.toString());
		assertNull(TransportItemFactory.getInstance().getTransportItem("nosuchtype"));
	}

	/**
	 * The packages in the export folder are listed as the package dialog lists them, through the
	 * filter of the dialog (glob patterns), and deleted; a package that is not there is named back.
	 */
	@Test
	void exportedPackageIsListedByTheFilterAndDeleted() {
		Attribute weekly = packageWith("registryentry", "path", "reddot.test.transport.listed");
		BAO.Attribute().appendChild(weekly, BAO.Attribute().newAttribute("description", "weekly news"));
		TransportPackageController controller = new TransportPackageController();
		controller.createTransportPackageZip(session, weekly, "junit-weekly.zip", "export-weekly", false, null);

		List<TransportPackageController.ZipArchiveNameEntry> listed = controller.getZipExportNames(session, new ZipFilter(null, "weekly*", "adm*", 0, 0), null, null);
		assertEquals(List.of("junit-weekly.zip"), listed.stream().map(TransportPackageController.ZipArchiveNameEntry::getName).toList());
		assertTrue(controller.getZipExportNames(session, new ZipFilter(null, "monthly*", null, 0, 0), null, null).isEmpty());
		// the table of the package dialog: one selectable row with the name of the package
		ListComponentRowData.ListComponentCellData name = ((ListComponentRowData) TransportPackageHelper.getArchiveNamesListModel(webletSession, listed).getRowData().get(0)).getColumnData()[0][0];
		assertEquals("junit-weekly.zip", name.getCellValue());
		assertTrue(name.isSelectable());

		assertEquals(List.of(), controller.deleteZipFiles(session, new String[] {"junit-weekly.zip"}));
		assertFalse(new File(TransportPackageImExHelper.getExportDir(), "junit-weekly.zip").exists());
		assertEquals(List.of("junit-weekly.zip"), controller.deleteZipFiles(session, new String[] {"junit-weekly.zip"}));
	}

	/** a registry entry: the value of name below the parent path */
	static Store registryValue(String parent, String name, String value) {
		return new Store() {
			@Override
			public void put() throws Exception {
				try (RegistryModificationBlock block = registry.beginModification()) {
					block.getParameterHandler(parent).setParameter(name, value);
					block.commitOnCleanup();
				}
			}

			@Override
			public void remove() throws Exception {
				try (RegistryModificationBlock block = registry.beginModification()) {
					block.getParameterHandler().removeAttribute(parent);
					block.commitOnCleanup();
				}
			}

			@Override
			public String read() {
				return RegistryUtils.getValue(parent + "." + name);
			}
		};
	}

	/** a released content of the project (in its group, if the path names one), read as its description */
	static Store content(String path, String description) {
		return new Store() {
			@Override
			public void put() {
				ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
				StandardContent content = contents.createContent(session, path, 1, description);
				content.setFinalStatus(true);
				contents.insertContent(session, content, true, true);
			}

			@Override
			public void remove() {
				ControllerFactory.getContentController(DBIdent.getProject(PROJECT)).deleteContent(session, path);
				if (path.contains("/")) {
					ControllerFactory.getContentGroupController(DBIdent.getProject(PROJECT)).deleteContentGroup(null, session, path.substring(0, path.lastIndexOf('/')));
				}
			}

			@Override
			public String read() {
				StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(PROJECT)).readContent(session, path, ContentStatus.FINALONLY);
				return content == null ? null : content.getDescription();
			}
		};
	}

	/** a file below the web application */
	static Store file(String path, String content) {
		return new Store() {
			@Override
			public void put() throws Exception {
				File file = new File(FileNames.getWebAppBaseDir(), path);
				file.getParentFile().mkdirs();
				Files.writeString(file.toPath(), content);
			}

			@Override
			public void remove() throws Exception {
				Files.deleteIfExists(new File(FileNames.getWebAppBaseDir(), path).toPath());
			}

			@Override
			public String read() throws Exception {
				File file = new File(FileNames.getWebAppBaseDir(), path);
				return file.isFile() ? Files.readString(file.toPath()) : null;
			}
		};
	}

	/** the package definition as the dialog stores it: one item of the type */
	static Attribute packageWith(String type, String... dialogData) {
		Attribute root = BAO.Attribute().newAttribute("pkg");
		Attribute categories = BAO.Attribute().newAttribute("transportItemCategories");
		BAO.Attribute().appendChild(root, categories);
		Attribute typeAttr = BAO.Attribute().newAttribute(type);
		BAO.Attribute().appendChild(categories, typeAttr);
		Attribute item = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().appendChild(typeAttr, item);
		for (int i = 0; i < dialogData.length; i += 2) {
			BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute(dialogData[i], dialogData[i + 1]));
		}
		return root;
	}
}
