/*
 * Calls the repository iolet's do-methods by reflection with a request context, against two
 * connectors written into the registry. The first connector's bridge class comes from a system
 * property; the second names a repository source for which no factory is installed. Each answer is
 * a context whose errors list and highest error the tests read, and RecordingBridge shows which
 * bridge methods were reached. The last test sends its request through the session instead, where
 * the program refuses it. stop removes both connectors and stops the program even if the removal
 * fails.
 */
package de.elvotec.idea.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.SerializableValueContext;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The content repository iolet ICRC, called with the request context the repository and Livelink
 * dynaments build: the connector is looked up in the registry and its bridge is called only when
 * it is licensed; what fails is recorded with the error codes of the repository dynament. Without
 * its licence module the program refuses the iolet.
 */
class RepositoryIoletTest {

	/**
	 * System property that names the bridge class for the first connector. It is JVM-wide, so the
	 * tests that set or clear it clear it again.
	 */
	private static final String BRIDGE_PROPERTY = "reddot.idea.repository.bridge.livelink92.class";

	private static RunningProgram program;

	private static IoletSession session;

	private static RegistryService registry;

	/** A Livelink bridge of the test; it records its calls and is not licensed. */
	public static class RecordingBridge implements IRepositoryBridge {
		/**
		 * A static list shared by all instances; the licence test clears it before its call, so
		 * afterwards it holds only that call's entries.
		 */
		static final List<String> calls = new ArrayList<>();

		/**
		 * Records the name and returns null, so the methods returning Object can return its result
		 * directly.
		 */
		private Object record(String call) {
			calls.add(call);
			return null;
		}

		public List<RepositoryConnectorBean> getConnectorList(Session s, Attribute t, RepositoryRequestContext c) { record("getConnectorList"); return null; }
		public String testConnector(Session s, Attribute t, RepositoryRequestContext c) { record("testConnector"); return null; }
		public Boolean cleanupConnector(Session s, Attribute t, RepositoryRequestContext c) { record("cleanupConnector"); return null; }
		public RepositoryContentItem readItem(Session s, Attribute t, RepositoryRequestContext c) { record("readItem"); return null; }
		public RepositoryContentItem checkoutItem(Session s, Attribute t, RepositoryRequestContext c) { record("checkoutItem"); return null; }
		public Boolean cancelCheckoutItem(Session s, Attribute t, RepositoryRequestContext c) { record("cancelCheckoutItem"); return null; }
		/**
		 * The only recording method that returns a non-null value.
		 */
		public Boolean deleteItem(Session s, Attribute t, RepositoryRequestContext c) { record("deleteItem"); return Boolean.TRUE; }
		public Boolean deleteFolder(Session s, Attribute t, RepositoryRequestContext c) { record("deleteFolder"); return null; }
		public Object createItem(Session s, Attribute t, RepositoryRequestContext c) { return record("createItem"); }
		public Object createFolder(Session s, Attribute t, RepositoryRequestContext c) { return record("createFolder"); }
		public Object updateItem(Session s, Attribute t, RepositoryRequestContext c) { return record("updateItem"); }
		public Object updateFolder(Session s, Attribute t, RepositoryRequestContext c) { return record("updateFolder"); }
		public Object checkinItem(Session s, Attribute t, RepositoryRequestContext c) { return record("checkinItem"); }
		public List<RepositoryContentItem> queryRepository(Session s, Attribute t, RepositoryRequestContext c) { record("queryRepository"); return null; }
		public List<RepositoryContentItem> listItems(Session s, Attribute t, RepositoryRequestContext c) { record("listItems"); return null; }
		public Object listContentClasses(Session s, Attribute t, RepositoryRequestContext c) { return record("listContentClasses"); }
		public Object execCollabAction(Session s, Attribute t, RepositoryRequestContext c) { return record("execCollabAction"); }

		/**
		 * Always returns false; the licence test expects this to be the only call recorded.
		 */
		public boolean checkLicense() {
			calls.add("checkLicense");
			return false;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("repositoryiolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Each connector needs only one parameter to exist in the registry; junitext names a
			// source for which no factory is installed.
			block.getParameterHandler("reddot.idea.repository.junitlivelink").setParameter("login", "reader");
			block.getParameterHandler("reddot.idea.repository.junitext").setParameter("gen_quelle", "NOSUCHREPOSITORY");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.idea.repository.junitlivelink");
			block.getParameterHandler().removeAttribute("reddot.idea.repository.junitext");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/** the request of the repository dynament for the connector and mode */
	private static IoletRequest request(String method, String connector, String mode) {
		// The context carries the connector name, mode, project and content id 4711; the mode
		// changes with the action, such as "delete" for DeleteOrCancelCheckoutItem.
		SerializableValueContext context = new SerializableValueContext();
		context.putValue("connectorname", connector);
		context.putValue("mode", mode);
		context.putValue("project", "junit");
		context.putValue("content_id", "4711");
		return new IoletRequestImpl(IoletCache.IoletAlias.ICRC, method, context);
	}

	/** calls the iolet's method "do" + method as the server broker does */
	private static SerializableValueContext call(IoletRequest request) throws Exception {
		// getMethod finds only public do-methods whose parameters are exactly (IoletSession,
		// IoletRequest); an exception from the iolet arrives wrapped in InvocationTargetException.
		Method method = RepositoryIolet.class.getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class);
		return ((IoletResponse) method.invoke(new RepositoryIolet(), session, request)).getValue();
	}

	private static RepositoryRequestContext.ErrorMessage onlyError(SerializableValueContext answer) {
		// Asserts that exactly one error was recorded, so the returned highesterror is that error.
		assertEquals(1, ((List<?>) answer.getValue("errors")).size());
		return (RepositoryRequestContext.ErrorMessage) answer.getValue("highesterror");
	}

	@Test
	void unknownConnectorIsAnsweredWithTheConnectorNotFoundError() throws Exception {
		SerializableValueContext answer = call(request("QueryRepository", "nosuchconnector", "query"));
		RepositoryRequestContext.ErrorMessage error = onlyError(answer);
		assertEquals(-27511, error.getErrorCode());
		// The error names the action it came from and the connector that was asked for.
		assertEquals("QueryRepository", error.getActionName());
		assertTrue(error.getMsg().contains("nosuchconnector"), error.getMsg());
		// No display items are set when the connector is not found.
		assertNull(answer.getValue("displayitems"));
	}

	@Test
	void connectorWhoseBridgeIsMissingIsAnsweredWithTheBridgeNotFoundError() throws Exception {
		// Livelink connector, no bridge class configured
		System.clearProperty(BRIDGE_PROPERTY);
		assertEquals(-27510, onlyError(call(request("CheckoutOrReadItem", "junitlivelink", "read"))).getErrorCode());

		// extension point connector whose factory is not installed
		RepositoryRequestContext.ErrorMessage error = onlyError(call(request("ListContentClasses", "junitext", "list-classes")));
		assertEquals(-27510, error.getErrorCode());
		// The message names the source for which no factory exists.
		assertTrue(error.getMsg().contains("NOSUCHREPOSITORY"), error.getMsg());
	}

	@Test
	void bridgeThatIsNotLicensedIsNotCalled() throws Exception {
		// The bridge is given by class name, so the iolet must be able to create it, which the
		// public static nested class allows.
		System.setProperty(BRIDGE_PROPERTY, RecordingBridge.class.getName());
		RecordingBridge.calls.clear();
		try {
			SerializableValueContext answer = call(request("DeleteOrCancelCheckoutItem", "junitlivelink", "delete"));
			assertEquals(-27516, onlyError(answer).getErrorCode());
			// No result is set, and the only recorded call is checkLicense, so no repository
			// method of the bridge ran.
			assertNull(answer.getValue("result"));
			assertEquals(List.of("checkLicense"), RecordingBridge.calls);
		} finally {
			// Cleared in finally, so later tests see no configured bridge even if an assertion
			// failed.
			System.clearProperty(BRIDGE_PROPERTY);
		}
	}

	@Test
	void theProgramRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = request("QueryRepository", "junitlivelink", "query");
		// Through the session the request reaches the program, which throws
		// RemoteExecutionException instead of answering with an error context.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}
}
