/*
 * Starts the program once and builds one CoaSession from an IDEA weblet session, which all tests
 * share. One test checks that translateMessage maps iolet message codes to fixed connector error
 * codes. A second checks that a request type with an extra high flag still keeps its statement
 * parameters. A third wraps the session in a proxy whose iolet call always fails, to count the
 * statements each execute sends.
 */
package de.elvotec.idea.apiutil.common.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.RdbResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The message codes that the iolet IRDB answers (RdbIolet) are turned by the RDB connector
 * service into connector error codes; unknown codes keep -999.
 */
class RdbConnectorServiceTest {

	private static RunningProgram program;
	private static CoaSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("rdbconnector-test");
		// The pool is cast to its implementation class to reach createWebletSession.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = EventDeclarationHelper.createCoaSessionFromSession(
				pool.createWebletSession(WebletSessionPoolType.IDEA, null, "rdbconnectortest", true).getIoletSession());
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Each call builds a fresh attribute named junitrdb that carries only a MariaDB JDBC driver
	 * setting.
	 */
	private static RdbConnectorService service() {
		Attribute attr = BAO.Attribute().newAttribute("junitrdb");
		BAO.Attribute().setAttrValue(attr, "driver", "org.mariadb.jdbc.Driver");
		return new RdbConnectorService(session, RdbConnectorData.newInstance(null, null, attr, false));
	}

	@Test
	void messageCodesOfTheIoletBecomeConnectorErrors() {
		RdbConnectorService service = service();
		// Pairs each iolet code with its expected connector error code: RDB0001W gives -3002,
		// RDB0002E gives -3004, RDB0004E gives -3006 and RDB0005E gives -3003.
		RdbResult unknown = service.translateMessage(new Message(2, 0, "RDB0001W", "unknown connector"));
		assertEquals(-3002, unknown.getFirstError().getErrorCode());
		assertEquals(-3004, service.translateMessage(new Message(2, 0, "RDB0002E", "")).getFirstError().getErrorCode());
		assertEquals(-3006, service.translateMessage(new Message(2, 0, "RDB0004E", "")).getFirstError().getErrorCode());
		assertEquals(-3003, service.translateMessage(new Message(2, 0, "RDB0005E", "")).getFirstError().getErrorCode());
		// An empty code matches none of the codes above, so it falls to the default of -999.
		assertEquals(-999, service.translateMessage(new Message(2, 0, "", "")).getFirstError().getErrorCode());
	}

	/** a prepared statement type with a flag above the low five bits takes its parameters */
	@Test
	void preparedRequestWithAFlagTakesItsParameters() {
		RdbRequestImpl request = new RdbRequestImpl(session);
		// 3 | 32 is 35. Its low five bits (35 & 31) still read 3, so the request must be handled
		// as type 3.
		request.setRequestType(3 | 32);
		request.setSqlStatements("select name from t where id = ?");
		request.addParameterString("42");
		// Attaches the parameter collected so far, "42", to the statement set just before.
		request.addStatementWithParams();

		assertEquals(1, request.getSqlStatementsList().get(0).getStatementParams().size());
	}

	/** a call that fails leaves the statements as they were, so executing again sends each once */
	@Test
	void executingAgainAfterAFailedCallSendsTheStatementOnce() {
		// Holds one entry per call: the size of the statements list that call sent.
		List<Integer> sent = new ArrayList<>();
		// The proxy forwards every method except executeIoletRequest to the real session by
		// reflection.
		CoaSession failing = (CoaSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CoaSession.class }, (proxy, method, args) -> {
					if (!method.getName().equals("executeIoletRequest")) {
						return method.invoke(session, args);
					}
					// Records the size of the statements list, then fails the call as if no
					// connection existed.
					sent.add(((List<?>) ((IoletRequest) args[0]).getParameter("statements")).size());
					throw new IllegalStateException("no connection");
				});
		RdbConnectorService service = new RdbConnectorService(failing,
				RdbConnectorData.newInstance(null, null, BAO.Attribute().newAttribute("junitrdb"), false));
		// A type-1 request with a single statement is executed twice through the failing service.
		RdbRequestImpl request = new RdbRequestImpl(session);
		request.setRequestType(1);
		request.setSqlStatements("update t set n = n + 1");

		assertThrows(ConnectorServiceException.class, () -> service.execute(request));
		assertThrows(ConnectorServiceException.class, () -> service.execute(request));
		// [1, 1] shows the second call sent the one statement again. Had the failed call left its
		// statement behind, the record would read [1, 2].
		assertEquals(List.of(1, 1), sent);
	}
}
