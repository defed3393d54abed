/*
 * Tests the content import iolet against a started program with one project of its own. start
 * stores two import tasks. The first, "files", reads two XML files from a temporary directory
 * under target; it has an active definition with group news and prefix imp- and an inactive one.
 * The second, "missing", points at a subdirectory that does not exist. Each test asks the import
 * task iolet for a stored task, hands it to doImportContent and reads the stored contents back as
 * strings. The tests share the project, the session and the directory's files, and the first test
 * rewrites a.xml.
 */
package de.elvotec.xmaps.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.importcis.FileImportProcess;
import de.elvotec.idea.importcis.ImportTaskIolet;
import de.elvotec.idea.importcis.ImportTaskUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content import of the iolet XIMPCONTENT into a project of the started program, called as the
 * planned import processes (the task as IMPTASK selects it, "checkBasedir", "cps.process.key"), the
 * content dynament (embedded content, "useGroupPathForFullPath" false) and ImportTaskUtils
 * ("CheckImportDirectory") send it; through the program the iolet is refused without its licence
 * module.
 */
class ImportContentIoletTest {

	/**
	 * The millisecond suffix gives each run a project name of its own; stop removes the project
	 * again.
	 */
	private static final String PROJECT = "junitimpcnt" + System.currentTimeMillis();

	private static RunningProgram program;
	private static IoletSession session;
	/**
	 * The basis directory of the "files" task; tests write into it between imports to change what
	 * the next import finds.
	 */
	private static Path directory;

	@BeforeAll
	static void start() throws Exception {
		// The program must run before a session or project can be created from it.
		program = RunningProgram.start("impcnt-test");
		// The one iolet session used for every iolet call and content read in this class.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		DBIdent project = RunningProgram.addProject(PROJECT, "content import project");

		// The directory is resolved against the working directory, so it lies under target of the
		// module that runs the test.
		directory = Files.createTempDirectory(Paths.get("target"), "content-import");
		// a.xml carries text, so later checks on its stored form can test the suffix ">first</a>".
		Files.writeString(directory.resolve("a.xml"), "<a>first</a>");
		Files.writeString(directory.resolve("b.xml"), "<b/>");

		// The File method over an absolute basis directory; with the prefix imp- and group news,
		// a.xml is expected back as news/imp-a.xml.
		ImportTask task = BAO.ImportTask().newImportTask("files");
		BAO.ImportTask().setMethod(task, "File");
		BAO.ImportTask().setBasisDirectory(task, directory.toAbsolutePath().toString());
		BAO.ImportTask().addToDefinitions(task, definition("news", "XML", "news", "imp-"));
		// This definition is switched off, and the first test asserts that nothing appears under
		// its group off.
		ContentImportDefinition inactive = definition("off", "XML", "off", null);
		inactive.setDefinitionActive(false);
		BAO.ImportTask().addToDefinitions(task, inactive);
		// The basis directory is a path inside the temporary directory that is never created, so
		// the import has to answer that it is missing.
		ImportTask missing = BAO.ImportTask().newImportTask("missing");
		BAO.ImportTask().setMethod(missing, "Timestamp");
		BAO.ImportTask().setBasisDirectory(missing, directory.resolve("nosuchdir").toString());
		BAO.ImportTask().addToDefinitions(missing, definition("news", "XML", "missing", null));
		// Both tasks go in through one transaction handler of the project; cleanup sits in finally
		// so it runs even when an insert throws.
		TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(project);
		try {
			tha.beginIfFirst();
			ManagerService.getImportTaskManager().insertImportTask(project, tha, task);
			ManagerService.getImportTaskManager().insertImportTask(project, tha, missing);
			tha.commitOnCleanup();
		} finally {
			TransactionHandlerUtils.cleanup(tha);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// program.stop sits in finally, so the program is stopped even when removing the project
		// throws.
		try {
			RunningProgram.removeProject(PROJECT);
		} finally {
			program.stop();
		}
	}

	/**
	 * Every definition built here has locale de and starts active; with a null prefix the tests
	 * look up the file name unchanged, as in off/a.xml.
	 */
	private static ContentImportDefinition definition(String id, String type, String group, String prefix) {
		ContentImportDefinition definition = BAO.ContentImportDefinition().newContentImportDefinition(id);
		definition.setContentType(type);
		definition.setLocaleString("de");
		definition.setGroupName(group);
		definition.setPrefix(prefix);
		definition.setDefinitionActive(true);
		return definition;
	}

	/** the task as the planned import process gets it (IMPTASK SelectImportTaskById) */
	private static ImportTask task(String taskID) throws Exception {
		// Each call asks the iolet for the stored task again; tests change flags such as
		// setUpdateContent only on the returned object and set them once more after each new call.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskById", taskID);
		request.setParameter("project", PROJECT);
		return (ImportTask) new ImportTaskIolet().doSelectImportTaskById(session, request).getValue();
	}

	/** the request of TimestampImportProcess / FileImportProcess / FixImportProcess */
	private static Object importTask(ImportTask task) throws Exception {
		// The result value is null when the import went through and a Message when it reports or
		// refuses something, as the tests assert.
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "ImportContent", task);
		request.setParameter("checkBasedir", "true");
		request.setParameter("cps.process.key", "junit");
		return new ImportContentIolet().doImportContent(session, request).getValue();
	}

	private static String text(String fullPath, ContentStatus status) {
		// German matches the locale de that every definition of start is given.
		return text(fullPath, status, Locale.GERMAN);
	}

	private static String text(String fullPath, ContentStatus status, Locale locale) {
		// Yields null when no content exists under the path in that status, and also when the
		// content has no data for the locale.
		StandardContent content = ControllerFactory.getContentController(DBIdent.getProject(PROJECT)).readContent(session, fullPath, status);
		ContentData data = content == null ? null : BAO.StandardContent().get(content, locale);
		// The data is turned into a string according to the content's type.
		return data == null ? null : ContentUtilities.getContentDataAsString(data, content.getType());
	}

	@Test
	void filesOfTheBasisDirectoryAreImportedByTheActiveDefinitions() throws Exception {
		// Importing a fresh task returns null, and both files of the directory become contents of
		// the active definition.
		ImportTask task = task("files");
		assertNull(importTask(task));
		assertTrue(text("news/imp-a.xml", ContentStatus.DRAFTONLY).endsWith(">first</a>"));
		assertTrue(text("news/imp-b.xml", ContentStatus.DRAFTONLY).startsWith("<b "));
		assertNull(text("off/a.xml", ContentStatus.DRAFTPRIORITY));
		ContentImportDefinition news = task.definitionsGet(0);
		// The success report lists the full paths in the order a then b.
		assertEquals(List.of("news/imp-a.xml", "news/imp-b.xml"), BAO.ContentImportDefinition().getSuccessReport(news));

		// a second import neither replaces the contents nor goes unreported, unless the definition updates
		Files.writeString(directory.resolve("a.xml"), "<a>second</a>");
		ImportTask again = task("files");
		Message message = assertInstanceOf(Message.class, importTask(again));
		assertTrue(message.getText().contains("news/imp-a.xml"), message.getText());
		assertTrue(text("news/imp-a.xml", ContentStatus.DRAFTONLY).endsWith(">first</a>"));

		// With setUpdateContent on the first definition, the same file replaces the stored data,
		// now ending with second.
		ImportTask update = task("files");
		update.definitionsGet(0).setUpdateContent(true);
		assertNull(importTask(update));
		assertTrue(text("news/imp-a.xml", ContentStatus.DRAFTONLY).endsWith(">second</a>"));

		// an update replaces the data of the definition's locale only: the content keeps its other data
		Files.writeString(directory.resolve("a.xml"), "<a>english</a>");
		// also where the store writes the content's data set before the content (ids of the first and
		// the last bucket of its object map): the set that the update fills is written all the same
		StandardContent ordered = ControllerFactory.getContentController(DBIdent.getProject(PROJECT)).createContent(session, "news/imp-o.xml", 0);
		BAO.StandardContent().add(ordered, ContentUtilities.buildContentData("<o>german</o>", (short) 0, Locale.GERMAN));
		BAO.StandardContent().setAttributeValue(ordered, "color", null, "red");
		((DAOBase) ordered).setDaoOid(0x7FFE8001L);
		((DAOBase) ordered.getLocvalues()).setDaoOid(0x7FFF7FFFL);
		ControllerFactory.getContentController(DBIdent.getProject(PROJECT)).insertContent(session, ordered, true, true);
		// o.xml exists only for this import and is deleted after it, so later imports of the
		// "files" task still see just a.xml and b.xml.
		Files.writeString(directory.resolve("o.xml"), "<o>english</o>");
		ImportTask english = task("files");
		english.definitionsGet(0).setUpdateContent(true);
		// The locale en makes the update fill the English data set of each matching content.
		english.definitionsGet(0).setLocaleString("en");
		assertNull(importTask(english));
		Files.delete(directory.resolve("o.xml"));
		// Each content now holds English and German data side by side, and the attribute color
		// still reads red.
		assertTrue(text("news/imp-a.xml", ContentStatus.DRAFTONLY, Locale.ENGLISH).endsWith(">english</a>"));
		assertTrue(text("news/imp-a.xml", ContentStatus.DRAFTONLY).endsWith(">second</a>"));
		assertTrue(text("news/imp-o.xml", ContentStatus.DRAFTONLY, Locale.ENGLISH).endsWith(">english</o>"));
		assertTrue(text("news/imp-o.xml", ContentStatus.DRAFTONLY).endsWith(">german</o>"));
		assertEquals("red", BAO.StandardContent().getAttributeValue(ControllerFactory.getContentController(DBIdent.getProject(PROJECT))
				.readContent(session, "news/imp-o.xml", ContentStatus.DRAFTONLY), "color", null, null));
	}

	/** the planned File import process sends its request through the program, where the licence refuses the iolet */
	@Test
	void importProcessImportsNothingAsTheLicenceRefusesTheIolet() throws Exception {
		ImportTask task = task("files");
		// The group refused keeps this test's contents apart from those under news.
		task.definitionsGet(0).setGroupName("refused");
		FileImportProcess process = new FileImportProcess();
		process.setImportTask(task);
		process.setSession(session);
		// run sends the request through the program, and afterwards no content exists under
		// refused.
		process.run();
		assertNull(text("refused/imp-a.xml", ContentStatus.DRAFTPRIORITY));
		// the same task imports through the iolet itself
		assertNull(importTask(task));
		assertTrue(text("refused/imp-b.xml", ContentStatus.DRAFTONLY).startsWith("<b "));
	}

	@Test
	void missingBasisDirectoryIsAnsweredWithAMessage() throws Exception {
		// The missing basis directory is answered with a Message, and no content is created under
		// missing.
		assertInstanceOf(Message.class, importTask(task("missing")));
		assertNull(text("missing/a.xml", ContentStatus.DRAFTPRIORITY));
	}

	/** the request of XmlContentDynaMent (mode import, embedded content, release="release") */
	@Test
	void embeddedContentOfTheDynamentIsReleasedUnderItsFullPath() throws Exception {
		// This task is never stored, so its project comes from setDbIdent rather than from the
		// task iolet.
		ImportTask task = BAO.ImportTask().newImportTask("dynament");
		task.setDbIdent(DBIdent.getProject(PROJECT));
		BAO.ImportTask().setMethod(task, "Http");
		// The group ignored is not used for the path, because useGroupPathForFullPath is false and
		// the content name pages/hello.html is taken as the full path.
		ContentImportDefinition definition = definition("page", "html", "ignored", null);
		BAO.ContentImportDefinition().setContentDynamentFlag(definition, true);
		BAO.ContentImportDefinition().setContentName(definition, "pages/hello.html");
		BAO.ContentImportDefinition().setEmbeddeContent(definition, "<p>hello</p>");
		// With status release the content is stored final, which is why it is read back with
		// FINALONLY.
		BAO.ContentImportDefinition().setContentStatus(definition, "release");
		BAO.ImportTask().addToDefinitions(task, definition);
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "ImportContent", task);
		request.setParameter("useGroupPathForFullPath", "false");

		assertFalse(IoletUtils.isMessage(new ImportContentIolet().doImportContent(session, request)));
		// The stored text equals the embedded string exactly.
		assertEquals("<p>hello</p>", text("pages/hello.html", ContentStatus.FINALONLY));
	}

	@Test
	void importDirectoryIsCheckedAndTheUtilityIsRefusedByTheLicence() throws Exception {
		ImportContentIolet iolet = new ImportContentIolet();
		// Only an existing directory is OK; the missing path fails, and so does a path to the file
		// b.xml.
		IoletRequestImpl existing = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "CheckImportDirectory", directory.toString());
		assertTrue(IoletUtils.isOK(iolet.doCheckImportDirectory(session, existing)));
		IoletRequestImpl missing = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "CheckImportDirectory", directory.resolve("nosuchdir").toString());
		assertFalse(IoletUtils.isOK(iolet.doCheckImportDirectory(session, missing)));
		IoletRequestImpl file = new IoletRequestImpl(IoletCache.IoletAlias.XIMPCONTENT, "CheckImportDirectory", directory.resolve("b.xml").toString());
		assertFalse(IoletUtils.isOK(iolet.doCheckImportDirectory(session, file)));

		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// ImportTaskUtils checks through a new XMAPS weblet session and returns false even for the
		// existing directory.
		assertFalse(ImportTaskUtils.checkBasisDirectory(pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "impcnt", true), directory.toString()));
	}
}
