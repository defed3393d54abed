/*
 * Exercises two paths of dynament processing on a started program. A page whose dm:attribute
 * element reads the request parameter "greeting" goes through XmlDynamentProcessor and must come
 * out with the element replaced by the parameter's text. A StandardContent persisted in a
 * partition created for the class gets an import element applied, and its keywords are read back
 * through a locale-policy parameter handler. The program, a weblet session and the partition are
 * static state created in start; stop drops the partition's database before it stops the program.
 */
package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ImportContentException;
import de.elvotec.xmaps.content.ImportDynaMentHelper;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Processes dynaments with the program's own code: a page with an attribute dynament goes through
 * XmlDynamentProcessor with the dynament factory of the started program (MasterServlet.init on
 * MariaDB, as in MasterServletRequestTest), and an import dynament element is applied to a content
 * by ImportDynaMentHelper.processImportDm.
 */
class DynamentProcessingTest {

	private static RunningProgram program;

	private static WebletSession session;

	/**
	 * Alias with a timestamp suffix, so each run writes its content into a partition of its own.
	 */
	private static DBIdent dbIdent;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dynament-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "dynamenttest", true);
		// a partition of its own for the stored content (as in ObjectStoreTest)
		dbIdent = DBIdent.fromAlias("junitdm" + System.currentTimeMillis());
		// The attached database is what the import test reaches through getDatabase to make its
		// content persistent.
		dbIdent.setDatabase(new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource()));
	}

	@AfterAll
	static void stop() {
		DatabaseFactoryUtils.dropDatabase(dbIdent);
		program.stop();
	}

	@Test
	void attributeDynamentOfAPageIsReplacedByTheRequestValue() throws Exception {
		// With tag "notag", the expected output below holds the value as bare text inside p, with
		// no element around it.
		Document page = parse("<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"><p>"
				+ "<dm:attribute mode=\"read\" source=\"request\" attribute=\"greeting\" tag=\"notag\"/></p></page>");
		MapParameterHandler request = new MapParameterHandler();
		// The value dm:attribute reads, since its source is "request" and its attribute
		// "greeting".
		request.setParameter("greeting", "Hello dynament");
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);

		// the context as the program builds it for dynament processing (VignetteSocialMediaUtils)
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session.getIoletSession());
		context.setCurrentProjectId("junit");
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		// A protocol created from null, as the cps test also builds it.
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(),
				new ParameterHandlerContextKeyStack()));
		XmlDynamentProcessor.process(context, page);

		// The dm namespace declaration stays on the page element even though the only dm element
		// is gone.
		assertEquals("<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"><p>Hello dynament</p></page>",
				DOMHelper.toString(page.getDocumentElement()));
	}

	@Test
	void importDynamentSetsKeywordsOfTheContentAndRejectsAnInvalidMode() throws Exception {
		StandardContent content = BAO.StandardContent().newStandardContent((short) 1, "imported.xml", "", "author");
		// The persist runs in its own transaction; beginIfFirst starts it and commitOnCleanup
		// marks it to commit when the handler closes at the end of the try block.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			dbIdent.getDatabase().makePersistent(tha, content, 0);
			tha.commitOnCleanup();
		}
		// Both locales are GERMAN, the locale the keywords are read back with.
		List<Locale> locales = List.of(Locale.GERMAN, Locale.GERMAN);
		// In mode "set" the text "color:red,size:10" is split into name:value pairs, giving color
		// = red and size = 10 on the content.
		ImportDynaMentHelper.processImportDm(session, content, parse("<import><keywords mode=\"set\">"
				+ "color:red,size:10</keywords></import>").getDocumentElement(), locales);

		LocalePolicyContentParameterHandler attributes =
				new LocalePolicyContentParameterHandler(content, LocalePolicy.NONE, Locale.GERMAN, false);
		assertEquals("red", attributes.getParameter("color"));
		assertEquals("10", attributes.getParameter("size"));

		// An unknown mode makes processImportDm throw ImportContentException instead of ignoring
		// the element.
		ImportContentException error = assertThrows(ImportContentException.class,
				() -> ImportDynaMentHelper.processImportDm(session, content, parse("<import><keywords mode=\"bogus\">"
						+ "color:blue</keywords></import>").getDocumentElement(), locales));
		assertTrue(error.getMessage().startsWith("pmtAttrModeInvalid bogus"), error.getMessage());
		// The rejected import left the value of the earlier one in place.
		assertEquals("red", attributes.getParameter("color"));
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace aware so the dm prefix of the page resolves to its namespace URI.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}
}
