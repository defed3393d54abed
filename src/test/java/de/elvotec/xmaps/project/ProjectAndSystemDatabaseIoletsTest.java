/*
 * Starts one program for the whole class, registers a project in it, and calls the do-methods of
 * ProjectIolet, DatabaseAdminIolet and ExportContentDefinitionIolet directly, all with one iolet
 * session taken from a single weblet session. Before each test the weblet session becomes the
 * thread's requestor, and after each test it is cleared. Backups and exports are written into a
 * temporary directory, and their zip entries are read back as UTF-8 text and searched. The
 * registry entries that tests write are removed in one modification block at the end. Only after
 * that are the project and the program taken down.
 */
package de.elvotec.xmaps.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.db.admin.DatabaseAdminIolet;
import de.elvotec.idea.bb.db.admin.SystemExportContext;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.db.ExportContentDefinitionIolet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The iolets of the project backup and import (XPROJECT {@link ProjectIolet}), of the system
 * export (IDATABASES {@link DatabaseAdminIolet}) and of the export content definitions of a project
 * (XEXPCNTDEF {@link ExportContentDefinitionIolet}), called with the requests their callers build
 * (ProjectBackupProcess, SystemBackupProcess, ProjectTransportItem, SystemExportProcess, TaskInfo).
 * Through the program all three are refused by the licence check (IoletWebletAliasTest).
 */
class ProjectAndSystemDatabaseIoletsTest {

	private static RunningProgram program;

	private static RegistryService registry;

	private static WebletSession webletSession;

	private static IoletSession session;

	/**
	 * The millisecond suffix gives each run a new project name, and IMPORTED is built from it.
	 */
	private static final String PROJECT = "junitxprj" + System.currentTimeMillis();

	/**
	 * This project is created only by the import test and never by addProject, so stop removes it
	 * through its registry entry under PROJECTS.
	 */
	private static final String IMPORTED = PROJECT + "imp";

	private static final String PROJECTS = "reddot.xmaps.projects";

	/**
	 * JUnit gives each test a new, empty directory here, and unknownDatabaseIsNotBackedUp relies
	 * on that when it counts the files.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("xproject-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// The iolet session of this weblet session is shared by every test, and the weblet session
		// itself is set as requestor in beginRequest.
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "xprojecttest", true);
		session = webletSession.getIoletSession();
		RunningProgram.addProject(PROJECT, "backed up project");
	}

	@AfterAll
	static void stop() throws Exception {
		// One block removes every registry entry any test may write, whichever tests actually ran,
		// and commits the removals when the try closes it.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(PROJECTS + "." + IMPORTED);
			block.getParameterHandler().removeAttribute("reddot.idea.system-exports.junitdef");
			block.getParameterHandler().removeAttribute("reddot.idea.system-exports.junitelements");
			block.getParameterHandler().removeAttribute("reddot.idea.configuration.cms.elements.junitms");
			block.getParameterHandler().removeAttribute("reddot.idea.operations.junitop");
			block.commitOnCleanup();
		}
		// The project is removed while the program still runs, and the program is stopped last.
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@BeforeEach
	void beginRequest() {
		// The iolets run on the test thread with this weblet session as requestor, and endRequest
		// resets it to null so it does not outlive the test.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * Mode "online" and status "timestamp" are fixed, and the timestamp shows in the file name,
	 * which the first test checks. Lock and archive are passed as the strings "true" or "false".
	 */
	private static IoletRequest backupRequest(String name, String backupDir, String lock, String archive) {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XPROJECT, "BackupProject", null);
		request.setParameter("name", name);
		request.setParameter("txBackupMode", "online");
		request.setParameter("txProjectBackupDir", backupDir);
		request.setParameter("txProjectBackupStatus", "timestamp");
		request.setParameter("txLockProject", lock);
		request.setParameter("txProjectBackupArchive", archive);
		return request;
	}

	/** @return whether an entry of the zip file below the prefix holds the text */
	private static boolean containsEntryWith(File zip, String prefix, String text) throws Exception {
		// The zip is closed by the try. An empty prefix matches every entry, and an empty text
		// matches any entry read, so the call with prefix "server_elements" and text "" is true
		// exactly when some entry starts with that prefix.
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(file.entries())) {
				if (entry.getName().startsWith(prefix)
						&& new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** ProjectBackupProcess: the project's contents are written into a timestamped directory */
	@Test
	void projectIsBackedUpIntoATimestampedDirectory() throws Exception {
		// A final content with a known text is stored so that the backup zip has something to
		// search for, and the finally block deletes it again from the shared project.
		ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		StandardContent news = contents.createContent(session, "backup.xml", 1, "the backed up news");
		news.setFinalStatus(true);
		contents.insertContent(session, news, true, true);
		try {
			// The value is either the path of the zip file as a String or a Message when the
			// backup fails.
			Object value = new ProjectIolet().doBackupProject(session, backupRequest(PROJECT, dir.getAbsolutePath(), "true", "true")).getValue();

			assertFalse(value instanceof Message, String.valueOf(value));
			File backup = new File((String) value);
			assertEquals(dir.getAbsoluteFile(), backup.getParentFile());
			// The name is PROJECT, then "_", eight digits, "_", six digits and ".zip", with the
			// timestamp split into two digit groups.
			assertTrue(backup.getName().matches(PROJECT + "_\\d{8}_\\d{6}\\.zip"), backup.getName());
			assertTrue(containsEntryWith(backup, "", "the backed up news"));
		} finally {
			contents.deleteContent(session, "backup.xml");
		}
	}

	/** SystemBackupProcess names the system database in lower case: its configuration is backed up */
	@Test
	void systemDatabaseIsBackedUp() throws Exception {
		// The operation junitop gives the system backup a known class name to search for, and
		// exportWith later overwrites the same entry.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.idea.operations.junitop").setParameter("class", "junit.BackupOperation");
			block.commitOnCleanup();
		}
		// Here lock and archive are both "false", the opposite of the project backup.
		Object value = new ProjectIolet().doBackupProject(session, backupRequest("rdemaster", dir.getAbsolutePath(), "false", "false")).getValue();

		assertFalse(value instanceof Message, String.valueOf(value));
		assertTrue(new File((String) value).getName().startsWith("rdemaster_"));
		assertTrue(containsEntryWith(new File((String) value), "", "junit.BackupOperation"));
	}

	/** a database that is neither a project nor a system database is not backed up */
	@Test
	void unknownDatabaseIsNotBackedUp() throws Exception {
		Object value = new ProjectIolet().doBackupProject(session, backupRequest("nosuchproject", dir.getAbsolutePath(), "true", "true")).getValue();
		assertTrue(value instanceof Message);
		// The directory was empty before the call, so zero files means the failed backup left
		// nothing behind.
		assertEquals(0, dir.list().length);
	}

	/**
	 * ProjectTransportItem: the project of the package is created with the package's repository
	 * settings; a second import into it with other unique names answers the warning WARNING_unique.
	 */
	@Test
	void importProjectIsCreatedAndDifferentUniqueNamesWarned() throws Exception {
		// The request value is the name of the new project, and the parameters are the repository
		// settings it is created with.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XPROJECT, "CreateImportProject", IMPORTED);
		request.setParameter("cps.process.key", "junitprocess");
		request.setParameter("lsdbinstance", "junitinstance");
		request.setParameter("lsarchiveactive", Boolean.FALSE);
		request.setParameter("unique_names", "false");
		// A null value means the project was created without a warning.
		assertNull(new ProjectIolet().doCreateImportProject(session, request).getValue());

		Project created = ProjectPropertyUtils.getProject(IMPORTED);
		assertNotNull(created);
		assertEquals("junitinstance", created.getParameterHandler().getParameter("lsdbinstance"));
		// lsarchiveactive was passed as a Boolean but is read back as the string "false".
		assertEquals("false", created.getParameterHandler().getParameter("lsarchiveactive"));

		// The same request is sent again with only unique_names changed, now that the project
		// exists.
		request.setParameter("unique_names", "true");
		Object warning = new ProjectIolet().doCreateImportProject(session, request).getValue();
		// The code is compared only if the value is a Message, otherwise the value itself, so a
		// wrong value shows up in the failure text.
		assertEquals("WARNING_unique", warning instanceof Message ? ((Message) warning).getCode() : warning);
	}

	/**
	 * SystemExportProcess with a named definition: the definitions come from the registry, the
	 * context configured from one exports only the object types it selects.
	 */
	@Test
	void systemDatabaseIsExportedWithTheSelectedDefinition() throws Exception {
		// This definition selects the pipe operations and leaves out the server elements.
		File exported = exportWith("junitdef", "true", "false");

		assertTrue(containsEntryWith(exported, "pipe-operations", "junit.ExportOperation"));
		// With an empty text this asserts that no entry at all starts with "server_elements".
		assertFalse(containsEntryWith(exported, "server_elements", ""));
	}

	/** the server elements are exported without the registry above them (e.g. the pipe operations) */
	@Test
	void serverElementsAreExportedWithoutTheRegistryAboveThem() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.idea.configuration.cms.elements.junitms").setParameter("url_smart_edit", "http://cms.invalid/se");
			block.commitOnCleanup();
		}
		// The reverse choice: the server elements without the pipe operations.
		File exported = exportWith("junitelements", "false", "true");

		assertTrue(containsEntryWith(exported, "server_elements/elements.xml", "http://cms.invalid/se"));
		// The operation class written by exportWith must not show up below server_elements, even
		// though it is in the registry.
		assertFalse(containsEntryWith(exported, "server_elements", "junit.ExportOperation"));
	}

	/** @return the zip file of the system export with the definition (of the pipe operation junitop and the server elements, as chosen) */
	private File exportWith(String name, String pipeOperations, String serverElements) throws Exception {
		// Every call writes its definition under the system-exports key of its name and sets
		// junitop's class to junit.ExportOperation, so both export tests can search for that text.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.idea.system-exports." + name).setParameter("description", "junit export");
			block.getParameterHandler("reddot.idea.system-exports." + name).setParameter("PipeOperations", pipeOperations);
			block.getParameterHandler("reddot.idea.system-exports." + name).setParameter("ServerElements", serverElements);
			block.getParameterHandler("reddot.idea.operations.junitop").setParameter("class", "junit.ExportOperation");
			block.commitOnCleanup();
		}
		IoletRequest definitions = new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "GetExportDefinitions", null);
		// The definitions are read back through the iolet rather than the registry, and the one
		// just written is picked by its name.
		Attribute root = new DatabaseAdminIolet().doGetExportDefinitions(session, definitions).getValue();
		Attribute definition = BAO.Attribute().getAttributeByNameNoEx(root, name);
		assertNotNull(definition);

		// setAllowAll(false) comes after configure, so the context holds false whatever configure
		// set.
		SystemExportContext context = new SystemExportContext();
		context.setExportDir(dir.getAbsolutePath());
		context.setDatabase("rdemaster");
		context.configure(definition);
		context.setAllowAll(false);
		// The iolet finds its context under this session attribute, and the finally block removes
		// it so that systemExportNeedsAContext sees none.
		session.setAttribute("idatabases.export.context", context);
		try {
			IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "ExportSystemDatabase", null);
			Object exported = new DatabaseAdminIolet().doExportSystemDatabase(session, export).getValue();

			// The value is the base name of the export, starting with the definition name and "_",
			// and the zip file is that name plus ".zip" in the directory.
			assertTrue(exported instanceof String && ((String) exported).startsWith(name + "_"), String.valueOf(exported));
			return new File(dir, exported + ".zip");
		} finally {
			session.removeAttribute("idatabases.export.context");
		}
	}

	/** without an export context in the session nothing is exported */
	@Test
	void systemExportNeedsAContext() throws Exception {
		IoletRequest export = new IoletRequestImpl(IoletCache.IoletAlias.IDATABASES, "ExportSystemDatabase", null);
		assertTrue(new DatabaseAdminIolet().doExportSystemDatabase(session, export).getValue() instanceof Message);
	}

	/** TaskInfo: the export content definitions of a project by name */
	@Test
	void exportContentDefinitionsOfAProjectAreListedByName() throws Exception {
		// A definition with mode 1 is made persistent in the project's own database, inside a
		// transaction begun only if none is open.
		ExportContentDefinition stored = BAO.ExportContentDefinition().newExportContentDefinition();
		BAO.ExportContentDefinition().setDefinitionName(stored, "junitexport");
		BAO.ExportContentDefinition().setDefinitionMode(stored, 1);
		DBIdent db = DBIdent.getProject(PROJECT);
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(db)) {
			tha.beginIfFirst();
			ManagerService.getBaseManager().makePersistent(db, tha, stored, 0);
			tha.commitOnCleanup();
		}
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXPCNTDEF, "GetExportDefinitions", PROJECT);
		Map<String, ExportContentDefinition> definitions = new ExportContentDefinitionIolet().doGetExportDefinitions(session, request).getValue();

		// The project is new to this run, so the stored definition is its only one.
		assertEquals(1, definitions.size());
		assertEquals("junitexport", definitions.get("junitexport").getName());
		// A project name that is not known gives a Message instead of a map.
		IoletRequest unknown = new IoletRequestImpl(IoletCache.IoletAlias.XEXPCNTDEF, "GetExportDefinitions", "nosuchproject");
		assertTrue(new ExportContentDefinitionIolet().doGetExportDefinitions(session, unknown).getValue() instanceof Message);
	}
}
