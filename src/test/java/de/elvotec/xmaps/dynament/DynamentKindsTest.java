/*
 * Processes small pages, each holding one or more dynaments, through XmlDynamentProcessor in a
 * started program that has no project. process parses the page, builds a fresh request and
 * processing context, and keeps them in fields so that each test can read the result parameter,
 * the report element or the document request protocol afterwards. The field declaration lets a
 * test hand a security declaration to the next processed page; it is reset in a finally block. The
 * parameterized test checks, for each kind, the result code and report of the first check that
 * fails. The other tests check output built as XSL, attribute contexts, inline functions and the
 * collected dependencies.
 */
package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.security.DynamentSecurityDeclaration;
import de.elvotec.xmaps.dynament.security.DynamentSecurityHandler;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Processes a page holding one dynament of each kind through XmlDynamentProcessor with the dynament
 * factory of the started program. Each dynament writes its result code into the request parameter
 * rde-rd:dynament-result and its error details into the report tag; the started program has no
 * project, no licence and no connectors, so most kinds answer with the check they make first.
 */
class DynamentKindsTest {

	/**
	 * The page root declares only the dm and xsl prefixes; other namespaces must be declared on
	 * the dynament itself.
	 */
	private static final String PAGE = "<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";

	private static RunningProgram program;

	/**
	 * One weblet session created without a user and shared by every test; its iolet session goes
	 * into each context.
	 */
	private static WebletSession session;

	/** The request parameters of the last processed page. */
	private MapParameterHandler request;

	/** The dynament security declaration of the next processed page, or null. */
	private DynamentSecurityDeclaration declaration;

	/** The processing context of the last processed page. */
	private XmlDynaMentProcessingContext context;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dynament-kinds");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "dynamentkinds", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Each row holds the kind, the dynament, the expected result code and text the report must
	 * contain. The quote character is a double quote so the single-quoted XML attributes pass
	 * through unchanged. Some kinds have two rows for two different checks. The result code can
	 * differ from the code named in the report: include gives -7320 while its report names code
	 * -320.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
			include      | <dm:include content='nosuch.xml' project='nosuchproject' report-tag='r'/> | -7320 | code -320: Project not found:nosuchproject
			target       | <dm:target mode='bogus' report-tag='r'/>                          | -4313  | code -313: Unknown mode 'bogus'.
			portal       | <dm:portal name='noapp' report-tag='r'/>                          | -23321 | code -23321
			message      | <dm:message name='nosuch' report-tag='r'/>                        | -19301 | code -301: Attribute 'mode' missing.
			query        | <dm:query project='nosuchproject' report-tag='r'/>                | -5320  | code -320
			iolet        | <dm:iolet name='NOSUCH' report-tag='r'/>                          | -10002 | code -2: can not load/access iolet with alias 'NOSUCH'
			cps          | <dm:cps op='bogus' report-tag='r'/>                               | -24314 | code -24314
			metadata     | <dm:metadata project='nosuchproject' report-tag='r'/>             | -8320  | code -8320
			reference    | <dm:reference project='nosuchproject' report-tag='r'/>            | -14320 | code -320: Project not found:nosuchproject
			reference    | <dm:reference mode='read-multipart' op='bogus' report-tag='r'/>   | -14503 | unknown op for mode read-multipart
			rdb          | <dm:rdb mode='select' report-tag='r'/>                            | -9302  | code -302
			script       | <dm:script project='nosuchproject' report-tag='r'/>               | -11320 | code -320: Project not found:nosuchproject
			user         | <dm:user mode='bogus' report-tag='r'/>                            | -6313  | code -313: Unknown mode 'bogus'.
			webservice   | <dm:webservice operation='op' report-tag='r'/>                    | -25302 | code -302
			content      | <dm:content mode='bogus' project='nosuchproject' report-tag='r'/> | -26320 | code -320: Project not found:nosuchproject
			repository   | <dm:repository mode='bogus' name='n' report-tag='r'/>             | -27313 | code -313: Unknown mode 'bogus'.
			process      | <dm:process mode='bogus' report-tag='r'/>                         | -29313 | code -313: Unknown mode 'bogus'.
			process      | <dm:process mode='continue' report-tag='r'/>                      | -29502 | code -29502
			reporting    | <dm:reporting connector='c' report-tag='r'/>                      | -28311 | code -311: Unknown reporting connector or acknowledge is disabled 'c'.
			webcomponent | <dm:webcomponent mode='show' report-tag='r'/>                     | -30313 | code -313: Unknown mode 'UNSPEZIFIED'
			webcomponent | <dm:webcomponent component='EventCalendar' report-tag='r'/>        | -30580 | code -30580: web component 'EventCalendar': invalid license
			livelink     | <dm:livelink mode='bogus' connector='c' report-tag='r'/>          | -31313 | code -313: Unknown mode 'bogus'.
			cache        | <dm:cache mode='set-scope' report-tag='r'/>                       | -32314 | code -314: cache='' (only allowed for object)
			tagging      | <dm:tagging mode='assignTags' report-tag='r'/>                    | -35336 | code -35336: Licence not accepted.
			xsl-include  | <xsl:include href='x.xsl' report-tag='r'/>                        | -34320 | code -34320
			context      | <dm:context report-tag='r'/>                                      | -36302 | code -302: parameter 'context' is missing!
			reddot       | <dm:reddot method='bogus' report-tag='r'/>                        | -17312 | code -17312
			""")
	void eachKindAnswersWithItsOwnCheck(String kind, String dynament, int code, String message) throws Exception {
		Document page = process(dynament);
		// The kind is the assertion message, so a failing row names its dynament.
		assertEquals(Integer.toString(code), request.getParameter("rde-rd:dynament-result"), kind);
		// report-tag='r' makes the dynament write an element named r, carrying the code as an
		// attribute and the details as text.
		Element report = (Element) page.getElementsByTagName("r").item(0);
		assertEquals(Integer.toString(code), report.getAttribute("code"), kind);
		assertTrue(report.getTextContent().contains(message), report.getTextContent());
	}

	/** in mode report a datasource child stands in for the connector, so no unknown connector is reported */
	@Test
	void reportModeWithADatasourceNeedsNoConnector() throws Exception {
		// The rd namespace is declared on the datasource child because the page root does not
		// declare it.
		Document page = process("<dm:reporting mode='report' report-tag='r'><rd:datasource xmlns:rd='http://www.elvotec.de/2000/rde/rd'/></dm:reporting>");
		String report = page.getElementsByTagName("r").item(0).getTextContent();
		assertFalse(report.contains("Unknown reporting connector"), report);
	}

	@Test
	void userDynamentListsTheAnonymousUserOfTheSession() throws Exception {
		// tag='notag' is what these tests use for inline output; the session's user is expected as
		// anonymous with locale en.
		String text = DOMHelper.toString(process("<dm:user tag='notag'/>").getDocumentElement());
		assertEquals("0", request.getParameter("rde-rd:dynament-result"));
		assertTrue(text.contains("<rde-idea:login xmlns:rde-idea=\"http://www.elvotec.de/rde/ns/idea\">anonymous</rde-idea:login>"), text);
		assertTrue(text.contains("<rde-idea:locale xmlns:rde-idea=\"http://www.elvotec.de/rde/ns/idea\">en</rde-idea:locale>"), text);
	}

	@Test
	void imageDynamentBuildsTheImageStylesheetOfItsTag() throws Exception {
		// The image dynament is replaced by a stylesheet fragment inside the p element, and
		// border='2' becomes a literal attribute.
		Document page = process("<dm:image tag='pic' border='2'/>");
		// The xsl namespace declaration is stripped from the serialised p so the comparison does
		// not depend on where the serialiser places it.
		assertEquals("<p><xsl:if test=\"pic\"><xsl:element name=\"img\"><xsl:attribute name=\"src\">"
				+ "<xsl:value-of select=\"$rdeAbsolutePrefix\"/>/xbcr/<xsl:value-of select=\"$rdeSessionID\"/>/"
				+ "<xsl:value-of select=\"pic/@rde-rd:project\"/>/<xsl:value-of select=\"pic/@rde-rd:content\"/></xsl:attribute>"
				+ "<xsl:attribute name=\"alt\"><xsl:value-of select=\"pic\"/></xsl:attribute>"
				+ "<xsl:attribute name=\"border\">2</xsl:attribute></xsl:element></xsl:if></p>",
				DOMHelper.toString((Element) page.getDocumentElement().getFirstChild()).replace(" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"", ""));
	}

	@Test
	void imageDynamentTakesTheTextAfterAlignAndTheChildAfterIt() throws Exception {
		Document page = process("<dm:image tag='pic'><align>left</align>text<width>10</width></dm:image>");
		String text = DOMHelper.toString((Element) page.getDocumentElement().getFirstChild());
		// Per the test's name, the text after the align child and the width child after it appear
		// in source order, each child as its own xsl:attribute.
		assertTrue(text.contains("<xsl:attribute name=\"align\">left</xsl:attribute>text<xsl:attribute name=\"width\">10</xsl:attribute>"), text);
	}

	@Test
	void linkDynamentBuildsAnAnchorToTheWebletOfTheSession() throws Exception {
		// A link dynament with no attributes still succeeds with result 0 and builds an href from
		// the prefix, weblet and session id variables.
		String text = DOMHelper.toString(process("<dm:link/>").getDocumentElement());
		assertEquals("0", request.getParameter("rde-rd:dynament-result"));
		assertTrue(text.contains("<xsl:element name=\"a\"><xsl:attribute name=\"href\"><xsl:value-of select=\"$rdeAbsolutePrefix\"/>/"
				+ "<xsl:value-of select=\"$rdeWeblet\"/>/<xsl:value-of select=\"$rdeSessionID\"/>/"), text);
	}

	@Test
	void attributeWrittenInAContextStaysInTheContext() throws Exception {
		// The write and the first read run inside context c1; the read after the context sits in
		// brackets, so the expected text "inner[]" shows it finds nothing.
		Document page = process("<dm:context context='c1'>"
				+ "<dm:attribute mode='write' source='request' attribute='x' value='inner'/>"
				+ "<dm:attribute mode='read' source='request' attribute='x' tag='notag'/></dm:context>"
				+ "[<dm:attribute mode='read' source='request' attribute='x' tag='notag'/>]");
		assertEquals("inner[]", page.getDocumentElement().getTextContent());
		assertEquals("0", request.getParameter("rde-rd:dynament-result"));
	}

	@Test
	void documentRequestProtocolOfThePageCollectsWhatItsDynamentsDependOn() throws Exception {
		// The three dynaments are a session write, a tagging dynament with a bogus mode that
		// fails, and a request read.
		process("<dm:attribute mode='write' source='session' attribute='color' value='red'/><dm:tagging mode='bogus'/>"
				+ "<dm:attribute mode='read' source='request' attribute='greeting' tag='notag'/>");
		// each dynament works on a protocol of its own, merged into the one of the page afterwards
		DocumentRequestProtocol drp = context.getDocumentRequestProtocol();
		// All three dynaments are counted; the minimum leasing time is 0, and the comment is the
		// tagging dynament's.
		assertEquals(3, drp.getDynamentCount());
		assertEquals(0L, drp.getMinLeasingtime());
		assertEquals("Tagging-DynaMent: time=0", drp.getComment());
		List<String> dependencies = new ArrayList<>();
		// Every dependency is cast to one of two types; any other type would throw
		// ClassCastException here.
		for (LinkedEntryList.LinkedEntry<AttributeDependency> entry : drp.getAttributeDependencies()) {
			AttributeDependency dependency = entry.getEntry();
			NameBean name = dependency instanceof WriteAttributeDependency ? ((WriteAttributeDependency) dependency).getNameBean()
					: ((UserAttributeCondition) dependency).getNameBean();
			dependencies.add(dependency.getDependencyType() + " " + name);
		}
		// the result code is noted each time it changes (0, -35313, 0); the read becomes a condition
		assertEquals(List.of("WRITE session:color", "WRITE request:rde-rd:dynament-result", "WRITE request:rde-rd:dynament-result",
				"UAC request:greeting", "WRITE request:rde-rd:dynament-result"), dependencies);
	}

	@Test
	void securityDeclarationStopsTheExcludedDynamentOnly() throws Exception {
		// the attribute tree as the security editor stores it for a project
		Attribute tree = BAO.Attribute().newAttribute("dynament_security");
		// The rule nosessionuser excludes rde-dm:user with empty roles where the parameter mode
		// matches the pattern session.
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_type").setValue("1");
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_excludings.item1.dynament").setValue("rde-dm:user");
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_excludings.item1.roles").setValue("");
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_excludings.item1.security_parameter.p1.dyn_parameter").setValue("mode");
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_excludings.item1.security_parameter.p1.pattern").setValue("session");
		BAO.Attribute().forceAttributePath(tree, "nosessionuser.security_excludings.item1.security_parameter.p1.relation_type").setValue("0");
		// The declaration is taken by rule name from the map and left in the field, where the next
		// process call picks it up.
		declaration = DynamentSecurityHandler.getMapDynamentDeclaration(tree).get("nosessionuser");
		try {
			// Both user dynaments are written as rde-dm:user, the name the rule lists, rather than
			// with the page's dm prefix; only the first has mode='session'.
			Document page = process("<rde-dm:user xmlns:rde-dm='http://www.elvotec.de/rde/ns/dm' mode='session' tag='notag' report-tag='r'/>"
					+ "<rde-dm:user xmlns:rde-dm='http://www.elvotec.de/rde/ns/dm' tag='notag'/>");
			// The stopped dynament leaves an rde-rd:detail with code 6020 that names the rule at
			// its end.
			Element detail = (Element) page.getElementsByTagName("rde-rd:detail").item(0);
			assertEquals("6020", detail.getAttribute("code"));
			assertTrue(detail.getTextContent().endsWith("dynament security rule:nosessionuser"), detail.getTextContent());
			// the rule compares the mode written in the element, so the user dynament without it runs
			assertEquals(1, page.getElementsByTagNameNS("http://www.elvotec.de/rde/ns/idea", "login").getLength());
		} finally {
			// Resetting in finally keeps the declaration away from pages processed by other tests,
			// even when an assertion fails.
			declaration = null;
		}
	}

	@Test
	void inlineFunctionsOfDynamentAttributesReadTheRequestOfThePage() throws Exception {
		// The write stores the upper-cased request greeting. The last read names its attribute by
		// an inline function that lists request:nosuch before greeting; the test expects the
		// greeting's value back.
		Document page = process("<dm:attribute mode='write' source='session' attribute='shout' value='[#request:greeting#].toUpperCase()'/>"
				+ "<dm:attribute mode='read' source='session' attribute='shout' tag='notag'/>|"
				+ "<dm:attribute mode='read' source='request' attribute='[#request:nosuch#greeting#]' tag='notag'/>", "Hello dynament");
		assertEquals("HELLO DYNAMENT|Hello dynament", page.getDocumentElement().getTextContent());
		// the value read by the inline function is a condition of the page
		UserAttributeCondition first = (UserAttributeCondition) context.getDocumentRequestProtocol().getAttributeDependencies().get(0).getEntry();
		assertEquals("request:greeting", first.getNameBean().toString());
	}

	/** Processes the dynament in a page as the program does (context as in DynamentProcessingTest). */
	private Document process(String dynament) throws Exception {
		// Pages without a greeting get a request with no parameters.
		return process(dynament, null);
	}

	/** Processes the dynament in a page whose request has the parameter greeting (if not null). */
	private Document process(String dynament, String greeting) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that the dm, xsl and rde prefixes of the dynaments
		// resolve.
		factory.setNamespaceAware(true);
		// The dynament is wrapped in a p under the page root, so it sits in the root's first
		// child, which the image tests serialise.
		Document page = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
				(PAGE + "<p>" + dynament + "</p></page>").getBytes(StandardCharsets.UTF_8)));
		// A new request on each call; the field keeps it for reading rde-rd:dynament-result after
		// processing.
		request = new MapParameterHandler();
		if (greeting != null) {
			request.setParameter("greeting", greeting);
		}
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);
		// The field is copied into a local so the anonymous context captures the declaration in
		// force at this call.
		DynamentSecurityDeclaration selected = declaration;
		// Only getDynamentSecurityDeclaration is overridden.
		context = new XmlDynaMentProcessingContext() {
			private static final long serialVersionUID = 1L;

			// the declaration the session selected (read by the program from the project's data store)
			@Override
			public DynamentSecurityDeclaration getDynamentSecurityDeclaration() {
				return selected;
			}
		};
		// The iolet session is stored under the key session, and the project id is set to junit, a
		// name the program does not hold.
		context.putValue("session", session.getIoletSession());
		context.setCurrentProjectId("junit");
		// The request is registered under REQUEST_BEAN, so source='request' dynaments read and
		// write it.
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		// Each page gets a fresh document request protocol, so the dependency tests see only that
		// page's dynaments.
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(),
				new ParameterHandlerContextKeyStack()));
		// Processing changes the parsed document in place, and that same document is returned.
		XmlDynamentProcessor.process(context, page);
		return page;
	}
}
