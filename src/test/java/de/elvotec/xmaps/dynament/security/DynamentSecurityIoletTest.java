package de.elvotec.xmaps.dynament.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dynament security iolet XSECURITY as DynamentSecurityHandler sends it: the tree of a project
 * is saved (SaveDynamentSecurityAttribute, parameter txProjectID) in the started program's
 * database and read back (GetDynamentSecurityAttribute).
 */
class DynamentSecurityIoletTest {

	private static RunningProgram program;
	private static final String PROJECT = "junitsecurity";
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dynsecurity-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// the project of the tree, known to the server with a database of its own
		RunningProgram.addProject(PROJECT, "dynament security");
	}

	@AfterAll
	static void stop() throws Exception {
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	private static Attribute get(String prjID) throws Exception {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSECURITY, "GetDynamentSecurityAttribute", prjID);
		return (Attribute) new DynamentSecurityIolet().doGetDynamentSecurityAttribute(session, request).getValue();
	}

	/**
	 * The saved tree is read back, and the saving notification drops the declarations that the
	 * dynaments enforce (DBDataStore) so they are fetched again with the new one.
	 */
	@Test
	void savedTreeIsReadBack() throws Exception {
		DBDataStore store = Startup.getDiscoverSingleton().get(DBDataStore.class);
		assertTrue(store.get(DynamentSecurityStoreEntry.class).get(PROJECT).isEmpty());

		Attribute tree = BAO.Attribute().newAttribute(DynamentSecurityConstants.DYNAMENTS_SECURITY);
		Attribute declaration = BAO.Attribute().newAttribute("junitDecl");
		BAO.Attribute().setAttrValue(declaration, DynamentSecurityConstants.SECURITY_TYPE, "deny");
		BAO.Attribute().setAttrValue(declaration, DynamentSecurityConstants.SECURITY_DESCRIPTION, "no rdb");
		BAO.Attribute().appendChild(tree, declaration);

		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.XSECURITY, "SaveDynamentSecurityAttribute", tree);
		request.setParameter("txProjectID", "junitsecurity");
		Message message = (Message) new DynamentSecurityIolet().doSaveDynamentSecurityAttribute(session, request).getValue();
		assertTrue(message.isSuccess(), message.getText());

		Map<String, DynamentSecurityDeclaration> declarations = DynamentSecurityHandler.getMapDynamentDeclaration(get("junitsecurity"));
		assertEquals(1, declarations.size());
		assertTrue(declarations.containsKey("junitDecl"), declarations.toString());
		Map<String, DynamentSecurityDeclaration> enforced = store.get(DynamentSecurityStoreEntry.class).get(PROJECT);
		for (int wait = 0; wait < 50 && enforced.isEmpty(); wait++) {
			// the notification is delivered by the cluster communication thread
			Thread.sleep(100);
			enforced = store.get(DynamentSecurityStoreEntry.class).get(PROJECT);
		}
		assertTrue(enforced.containsKey("junitDecl"), enforced.toString());
		assertEquals("no rdb", BAO.Attribute().getChildValueNoEx(BAO.Attribute().getChildByNameNoEx(get("junitsecurity"), "junitDecl"), DynamentSecurityConstants.SECURITY_DESCRIPTION));
	}

	/** the handler's save through the program, where the licence refuses the iolet, answers a failed message */
	@Test
	void refusedSaveAnswersAFailedMessage() throws Exception {
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		Attribute tree = BAO.Attribute().newAttribute(DynamentSecurityConstants.DYNAMENTS_SECURITY);
		Message message = DynamentSecurityHandler.saveDynamentSecurityTree(
				pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "dynsecurity", true), tree, PROJECT);
		assertFalse(message.isSuccess());
	}

	@Test
	void projectWithoutTreeGetsAnEmptyOne() throws Exception {
		Attribute empty = get(PROJECT + "none");
		assertEquals(DynamentSecurityConstants.DYNAMENTS_SECURITY, empty.getName());
		assertFalse(BAO.Attribute().getChildIterator(empty).iterator().hasNext());
	}
}
