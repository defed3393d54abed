package de.elvotec.xmaps.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The transport items whose data are user attribute trees (registered Java methods, event
 * definitions, web component definitions) read their tree through the iolet IUSERATTRDB, which the
 * licence refuses without a key: the export of the started program writes the item's metadata into
 * the package, but no data, though the tree is in the database, and reports the item as failed.
 */
class UserAttributeTreeTransportItemsTest {

	private static RunningProgram program;

	private static WebletSession webletSession;

	private static Session session;

	/**
	 * The program and the weblet session are started once and shared by every item of the
	 * parameterized test.
	 */
	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("userattr-transport-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "userattrtransport", true);
		// The transport controller and the error count both use this iolet session, so both see
		// the same process keys.
		session = webletSession.getIoletSession();
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** the transport dialogs run within a request of the session */
	@BeforeEach
	void beginRequest() {
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		// Clears the requestor so that later code on this thread does not run within this
		// session's request.
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/** type, bind name of the tree in the master database, the stored tree and the item's dialog data */
	static Stream<Arguments> items() {
		return Stream.of(
				Arguments.of("javamethod", "registeredmethod-RDEMASTER", tree("registeredmethod", "run", "a.Junit"),
						new String[] {"className", "a.Junit", "methodName", ""}),
				Arguments.of("eventdefinition", EventDeclarationHelper.getDbBindName(null), tree("event", "junitevent", "declared"),
						new String[] {"project", "", "eventdefinitiondialog", "junitevent"}),
				Arguments.of("webcomponentdef", "webcomponentsdef", tree("webcomponentsdef", "junitcomponent", "defined"),
						new String[] {"project", "", "webComponentName", "junitcomponent"}));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("items")
	void exportWritesNoDataAsTheLicenceRefusesTheIolet(String type, String bindName, Attribute stored, String[] dialogData) throws Exception {
		// The tree that was there before is kept so that the finally block can restore the master
		// database. Null means there was no tree, and the written one is then deleted.
		Attribute previous = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, bindName);
		// The write has to report 0 before the export is checked. Otherwise a missing data entry
		// could come from a failed write instead of from the licence.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, bindName, stored));
		String zip = "junit-userattr-" + type + ".zip";
		try {
			new TransportPackageController().createTransportPackageZip(session,
					TransportItemsRoundTripTest.packageWith(type, dialogData), zip, "export-" + type, false, null);

			try (ZipFile archive = new ZipFile(new File(TransportPackageImExHelper.getExportDir(), zip))) {
				// The item's folder is item-00001 because the package holds this one item only.
				assertNotNull(archive.getEntry(type + "/item-00001/item-metadata.xml"));
				assertNull(archive.getEntry(type + "/item-00001/data/" + type + ".xml"));
			}
			// Exactly one error is counted under the process key named for the export: the refused
			// item.
			assertEquals(1, session.forceProcessKey("export-" + type).getErrors());
		} finally {
			// Runs even when an assertion fails, so neither the zip nor the test tree is left
			// behind for the next item.
			new File(TransportPackageImExHelper.getExportDir(), zip).delete();
			if (previous == null) {
				UserAttributeDbController.deleteAttributeTree(DBIdent.RDEMASTER, bindName);
			} else {
				UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, bindName, previous);
			}
		}
	}

	private static Attribute tree(String root, String child, String value) {
		Attribute result = BAO.Attribute().newAttribute(root);
		BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(child, value));
		return result;
	}
}
