/*
 * Builds users in memory, each with two attributes, and prints them through an AttributeReporter
 * in CSV and in XML, asserting the exact output. Only profile.color is requested, so profile.size
 * must not appear. Each test calls print once per user and close before it reads the content or
 * the element.
 */
package de.elvotec.idea.bb.attr.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.idea.util.DOMHelper;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Reports user attributes as the user DynaMent's report mode does: one row (CSV) or one item (XML)
 * per user with the login and the requested attribute paths.
 */
class AttributeReporterTest {

	/**
	 * Installs the interceptor service on DAOBase once, before any test creates users through BAO.
	 */
	@BeforeAll
	static void interceptors() {
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
	}

	/**
	 * Gives each user one requested attribute (profile.color) and one unrequested one
	 * (profile.size), so the tests can see the attribute list filter the output.
	 */
	private static User user(String login, String color) {
		User user = BAO.User().newUser(login);
		BAO.User().setAttrValue(user, "profile.color", color);
		BAO.User().setAttrValue(user, "profile.size", "L");
		return user;
	}

	private static AttributeReporter reporter(String resultType) throws Exception {
		// Only the result type varies between tests. The root tag rde-idea:users, the requested
		// path list, the separator ; and the item tag rde-idea:user-item are the values the
		// assertions read back.
		return new AttributeReporter(DOMHelper.newDocument(), AttributeReporter.TYPE_USER, "rde-idea:users", List.of("profile.color"), "", -1,
				resultType, ";", "rde-idea:user-item", null, null, "UTF-8");
	}

	@Test
	void csvHasAHeaderAndOneQuotedRowPerUser() throws Exception {
		AttributeReporter reporter = reporter(ReportPrinter.RESULTTYPE_CSV);
		reporter.print(user("jdoe", "red"));
		reporter.print(user("jsmith", "blue"));
		reporter.close();

		// Line ends are normalised so the expectation holds whatever line separator the printer
		// writes. The header starts with login, and each value is quoted.
		assertEquals("login;profile.color\n\"jdoe\";\"red\"\n\"jsmith\";\"blue\"\n", reporter.getContent().replace("\r\n", "\n"));
	}

	@Test
	void bufferSizeCountsTheRowsPrintedSoFar() throws Exception {
		AttributeReporter reporter = reporter(ReportPrinter.RESULTTYPE_CSV);
		reporter.print(user("jdoe", "red"));
		int size = reporter.getBufferSize();
		reporter.close();

		// The size is taken before close yet equals the length of the whole content, so the test
		// expects close to add nothing after the single row.
		assertEquals(reporter.getContent().length(), size);
	}

	@Test
	void xmlHasOneItemPerUserWithTheAttributeTree() throws Exception {
		AttributeReporter reporter = reporter(ReportPrinter.RESULTTYPE_XML);
		reporter.print(user("jdoe", "red"));
		reporter.close();

		Element root = reporter.toElement();
		assertEquals("rde-idea:users", root.getTagName());
		Element item = (Element) root.getElementsByTagName("rde-idea:user-item").item(0);
		assertEquals("jdoe", item.getAttribute("login"));
		assertEquals("red", item.getElementsByTagName("color").item(0).getTextContent());
		// profile.size was set but not requested, so the item carries no size element.
		assertEquals(0, item.getElementsByTagName("size").getLength());
	}
}
