package de.elvotec.idea.bb.iolet.iolets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.BasicStringTool;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The id sequence iolet IID, called as the CPS dynament (mode id, type sequence) calls it; the
 * licence refusal is checked for every alias by IoletWebletAliasTest.
 */
class IdIoletTest {
	/**
	 * The nanoTime suffix gives each run its own sequence name, so numbers left by an earlier run
	 * cannot meet the asserts of this one, and stop() removes only this run's rows.
	 */
	private static final String NAME = "junit-seq-" + System.nanoTime();

	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("idiolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection();
				PreparedStatement delete = con.prepareStatement("DELETE FROM ds_sequence WHERE name LIKE ?")) {
			// Rows of this sequence end in ":" + NAME, one per project, so the leading wildcard
			// removes the junitproject and the junitother row alike.
			delete.setString(1, "%:" + NAME);
			delete.executeUpdate();
		}
		program.stop();
	}

	/** as XmlCpsDynaMent sends op "next", "get" or "set" of the sequence in the project */
	private static Object call(String op, String project, String value) throws Exception {
		// "next" becomes "NextId", so the lookup below calls doNextId, doGetId or doSetId; the
		// sequence name travels as the request value.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IID, BasicStringTool.capitalize(op) + "Id", NAME);
		request.setParameter("project.name", project);
		request.setParameter("value.value", value);
		Method method = IdIolet.class.getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class);
		// A thrown exception would come out of invoke wrapped in InvocationTargetException; the
		// NumberFormatException test passes because the iolet returns the exception as the value
		// instead.
		return ((IoletResponse) method.invoke(new IdIolet(), session, request)).getValue();
	}

	@Test
	void sequenceOfAProjectCountsOnFromTheNumberSet() throws Exception {
		// An unused sequence reads 0 and get does not advance it; next increments first and
		// answers the new number.
		assertEquals("0", call("get", "junitproject", null).toString());
		assertEquals("1", call("next", "junitproject", null).toString());
		assertEquals("2", call("next", "junitproject", null).toString());
		assertEquals("2", call("get", "junitproject", null).toString());

		// set answers the stored number, and next continues from it: 100, then 101.
		assertEquals("100", call("set", "junitproject", "100").toString());
		assertEquals("101", call("next", "junitproject", null).toString());
		assertEquals("101", call("get", "junitproject", null).toString());

		// the sequence of the same name in another project is its own
		assertEquals("1", call("next", "junitother", null).toString());
	}

	@Test
	void numberThatIsNoNumberIsAnsweredWithTheException() throws Exception {
		// the dynament throws an exception answered as value and reports its error
		assertInstanceOf(NumberFormatException.class, call("set", "junitproject", "ten"));
	}
}
