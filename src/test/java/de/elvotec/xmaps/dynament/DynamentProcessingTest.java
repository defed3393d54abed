package de.elvotec.xmaps.dynament;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.idea.bb.client.MasterServlet;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.timing.ResponseTimer;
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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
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

	private static final MasterServlet servlet = new MasterServlet();

	private static WebletSession session;

	private static DBIdent dbIdent;

	@BeforeAll
	static void start() throws Exception {
		Path webapp = Files.createTempDirectory(Paths.get("target"), "dynament-test").toAbsolutePath();
		Path conf = Paths.get("src", "main", "webapp", "WEB-INF", "conf");
		try (Stream<Path> files = Files.walk(conf)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = webapp.resolve("WEB-INF").resolve("conf").resolve(conf.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		ServletContext context = proxy(ServletContext.class, Map.of("getRealPath", webapp + File.separator,
				"getContextPath", "", "getServletContextName", "Delivery Server"), (name, args) -> {
					Path file = "getResourceAsStream".equals(name) ? webapp.resolve(((String) args[0]).substring(1)) : null;
					return file != null && Files.isRegularFile(file) ? open(file) : null;
				});
		servlet.init(proxy(ServletConfig.class, Map.of("getServletContext", context, "getServletName", "MasterServlet"),
				null));
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "dynamenttest", true);
		// a partition of its own for the stored content (as in ObjectStoreTest)
		dbIdent = DBIdent.fromAlias("junitdm" + System.currentTimeMillis());
		dbIdent.setDatabase(new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource()));
	}

	@AfterAll
	static void stop() {
		DatabaseFactoryUtils.dropDatabase(dbIdent);
		servlet.destroy();
		ResponseTimer.resetAll();
	}

	@Test
	void attributeDynamentOfAPageIsReplacedByTheRequestValue() throws Exception {
		Document page = parse("<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"><p>"
				+ "<dm:attribute mode=\"read\" source=\"request\" attribute=\"greeting\" tag=\"notag\"/></p></page>");
		MapParameterHandler request = new MapParameterHandler();
		request.setParameter("greeting", "Hello dynament");
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);

		// the context as the program builds it for dynament processing (VignetteSocialMediaUtils)
		XmlDynaMentProcessingContext context = new XmlDynaMentProcessingContext();
		context.putValue("session", session.getIoletSession());
		context.setCurrentProjectId("junit");
		context.getParameterHandlerList().set(requestParameters, NameBean.REQUEST_BEAN);
		context.setDocumentRequestProtocol(DocumentRequestProtocolFactory.newInstance(null));
		context.setData(new DynamentProcessingBean(requestParameters, new MapParameterHandler(),
				new ParameterHandlerContextKeyStack()));
		XmlDynamentProcessor.process(context, page);

		assertEquals("<page xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"><p>Hello dynament</p></page>",
				DOMHelper.toString(page.getDocumentElement()));
	}

	@Test
	void importDynamentSetsKeywordsOfTheContentAndRejectsAnInvalidMode() throws Exception {
		StandardContent content = BAO.StandardContent().newStandardContent((short) 1, "imported.xml", "", "author");
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			dbIdent.getDatabase().makePersistent(tha, content, 0);
			tha.commitOnCleanup();
		}
		List<Locale> locales = List.of(Locale.GERMAN, Locale.GERMAN);
		ImportDynaMentHelper.processImportDm(session, content, parse("<import><keywords mode=\"set\">"
				+ "color:red,size:10</keywords></import>").getDocumentElement(), locales);

		LocalePolicyContentParameterHandler attributes =
				new LocalePolicyContentParameterHandler(content, LocalePolicy.NONE, Locale.GERMAN, false);
		assertEquals("red", attributes.getParameter("color"));
		assertEquals("10", attributes.getParameter("size"));

		ImportContentException error = assertThrows(ImportContentException.class,
				() -> ImportDynaMentHelper.processImportDm(session, content, parse("<import><keywords mode=\"bogus\">"
						+ "color:blue</keywords></import>").getDocumentElement(), locales));
		assertTrue(error.getMessage().startsWith("pmtAttrModeInvalid bogus"), error.getMessage());
		assertEquals("red", attributes.getParameter("color"));
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** Answers from the map by method name, else from the fallback, else a default of the return type. */
	private static <T> T proxy(Class<T> type, Map<String, Object> values, Call fallback) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			String name = method.getName();
			if (values.containsKey(name)) {
				return values.get(name);
			}
			Object result = fallback == null ? null : fallback.call(name, args);
			Class<?> returnType = method.getReturnType();
			if (result != null || !returnType.isPrimitive()) {
				return result;
			}
			return returnType == boolean.class ? (Object) false : returnType == int.class ? (Object) 0 : null;
		}));
	}

	private interface Call {
		Object call(String name, Object[] args) throws Exception;
	}

	private static InputStream open(Path file) throws IOException {
		return Files.newInputStream(file);
	}
}
