/*
 * Runs the user attribute iolet on a program started once for the class, with one shared session.
 * Most tests call the iolet's do-methods directly with requests built the way its callers build
 * them, and check the result code and the tree read back. One test instead sends the request
 * through the session, which refuses it, and checks that the caller falls back to an empty tree.
 * Bind names end in System.nanoTime() so runs never collide. The one test that uses a fixed bind
 * name saves the stored tree first and puts it back in a finally block.
 */
package de.elvotec.idea.bb.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user attribute trees of the iolet IUSERATTRDB, called with the requests its callers send
 * (TransportPackageHelper, BeanSerializerService) on the started program's database; through the
 * server broker the iolet is refused without its licence module, and the callers fall back to an
 * empty tree.
 */
class UserAttributeDbIoletTest {
	private static RunningProgram program;
	private static IoletSession session;
	/**
	 * Calling this instance directly skips the session's routing; the refusal test shows that
	 * route throwing for the same request.
	 */
	private static final UserAttributeDbIolet iolet = new UserAttributeDbIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("userattrdb-test");
		// Pool IDEA and user "junit"; every test below shares this session.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	/**
	 * Builds a root with one value at a dotted path. For example, tree("items", "first.state",
	 * "on") gives items, then first, then state = "on"; the replace test relies on "first" being a
	 * child of the root.
	 */
	private static Attribute tree(String name, String path, String value) {
		Attribute root = BAO.Attribute().newAttribute(name);
		BAO.Attribute().setAttrValue(root, path, value);
		return root;
	}

	/** the request of TransportPackageHelper.writeAttributeIntoDb */
	private static Object write(Attribute rootAttr, String bindName, String projectId) throws Exception {
		// The tree is the payload of the request; the bind name and the project go in as
		// parameters.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", rootAttr);
		request.setParameter("userattriolet.bindname", bindName);
		// A null project id writes to the master database, as the controller read on RDEMASTER in
		// the first test shows.
		request.setParameter("txProjectID", projectId);
		// The result is 0 on success, or a controller error code such as
		// ERR_CODE_DATABASE_EXCEPTION.
		return iolet.doWriteUserAttribute(session, request).getValue();
	}

	/** the request of TransportPackageHelper.getAttributeFromDb */
	private static Attribute read(String bindName, String projectId) throws Exception {
		// For a read, the payload is the bind name itself, and the tree comes back as the value.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", bindName);
		request.setParameter("txProjectID", projectId);
		return (Attribute) iolet.doReadUserAttribute(session, request).getValue();
	}

	@Test
	void treeIsWrittenReadAndDeletedUnderItsBindName() throws Exception {
		String bindName = "junit-tree-" + System.nanoTime();
		// 0 means the tree was stored.
		assertEquals(0, write(tree("items", "first.state", "on"), bindName, null));
		assertEquals("on", BAO.Attribute().getAttrValue(read(bindName, null), "first.state"));
		// Reading through the controller on RDEMASTER shows where a null project's tree lands.
		assertEquals("on", BAO.Attribute().getAttrValue(
				UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, bindName), "first.state"));

		// a second write replaces the stored tree
		assertEquals(0, write(tree("items", "second.state", "off"), bindName, null));
		Attribute replaced = read(bindName, null);
		// The old child "first" is gone, so a write replaces the whole tree and does not merge
		// into it.
		assertNull(BAO.Attribute().getAttributeByNameNoEx(replaced, "first"));
		assertEquals("off", BAO.Attribute().getAttrValue(replaced, "second.state"));

		// BeanSerializerService.delete: the bind name only
		IoletRequest delete = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "DeleteAttributeTree", bindName);
		// The first delete answers Integer 0.
		assertEquals(Integer.valueOf(0), iolet.doDeleteAttributeTree(session, delete).getValue());
		// Once the tree is deleted, a read answers null.
		assertNull(read(bindName, null));
		// A second delete of the same, now missing, tree gives the database error code, so
		// deleting an absent tree is not a silent no-op.
		assertEquals(Integer.valueOf(UserAttributeDbController.ERR_CODE_DATABASE_EXCEPTION),
				iolet.doDeleteAttributeTree(session, delete).getValue());
	}

	@Test
	void treeOfAProjectGoesToTheProjectsDatabase() throws Exception {
		String bindName = "junit-project-" + System.nanoTime();
		// there is no project "nosuchproject": its database can't be opened, the master gets nothing
		assertEquals(UserAttributeDbController.ERR_CODE_DATABASE_EXCEPTION,
				write(tree("items", "first.state", "on"), bindName, "nosuchproject"));
		// The failed write leaves nothing under the project, and the next line shows that nothing
		// fell back to the master either.
		assertNull(read(bindName, "nosuchproject"));
		assertNull(read(bindName, null));
	}

	@Test
	void callerThroughTheProgramGetsAnEmptyTreeAsTheLicenceRefusesTheIolet() throws Exception {
		String bindName = "junit-refused-" + System.nanoTime();
		// The tree is stored through the controller, so the refusal below cannot be blamed on
		// missing data.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, bindName, tree("refused", "a", "b")));
		try {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", bindName);
			// The same read, routed through the session, is refused with RemoteExecutionException.
			assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));

			// The helper swallows the refusal and returns an empty tree named by its third
			// argument, without the stored child "a".
			Attribute read = TransportPackageHelper.getAttributeFromDb(session, bindName, "fallback", null);
			assertEquals("fallback", read.getName());
			assertNull(BAO.Attribute().getAttributeByNameNoEx(read, "a"));
		} finally {
			// Removes the tree from the shared master database even when an assertion fails.
			UserAttributeDbController.deleteAttributeTree(DBIdent.RDEMASTER, bindName);
		}
	}

	/** RegisteredJavaMethodsHelper.saveDataToDb and forceMethodNames, as the javamethod transport item uses them */
	@Test
	void registeredMethodsAreReadBackGroupedByClass() throws Exception {
		// This fixed bind name may already hold the program's own data, so the current tree is
		// saved here and restored in the finally block.
		String bindName = "registeredmethod-RDEMASTER";
		Attribute previous = UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER, bindName);
		Attribute methods = BAO.Attribute().newAttribute("registeredmethod");
		// Each child is named after a method and holds its class name as its value; "second" is
		// appended before "first" to show that the result is sorted.
		BAO.Attribute().appendChild(methods, BAO.Attribute().newAttribute("second", "a.Junit"));
		BAO.Attribute().appendChild(methods, BAO.Attribute().newAttribute("first", "a.Junit"));
		BAO.Attribute().appendChild(methods, BAO.Attribute().newAttribute("other", "b.Junit"));
		try {
			assertEquals(0, write(methods, bindName, null));
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", bindName);
			Attribute read = iolet.doReadUserAttribute(session, request).getValue();

			Map<String, SortedSet<String>> byClass = RegisteredJavaMethodsHelper.getInstance().getRegisteredMethods(read);
			// Methods are grouped by class, and their names come out in sorted-set order: first,
			// then second.
			assertEquals(List.of("first", "second"), List.copyOf(byClass.get("a.Junit")));
			assertEquals(List.of("other"), List.copyOf(byClass.get("b.Junit")));
		} finally {
			// If no tree existed before, the test one is deleted; otherwise the saved tree is
			// written back.
			if (previous == null) {
				UserAttributeDbController.deleteAttributeTree(DBIdent.RDEMASTER, bindName);
			} else {
				UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, bindName, previous);
			}
		}
	}
}
