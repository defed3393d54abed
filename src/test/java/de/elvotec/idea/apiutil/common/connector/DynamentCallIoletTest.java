/*
 * Starts a program, opens an XMAPS weblet session from its pool and calls
 * DynamentCallIolet.doProcessDocument directly. The request is assembled like the one the
 * connector service builds. The helper wraps the content in a DynamentRequestImpl named "call",
 * turns it into a DOM, and attaches processing data whose request parameters hold greeting. The
 * tests read the processed document, the request protocol and the dynament result from the
 * response. They also check that parameter values survive XML serialisation and that the service's
 * execute fails.
 */
package de.elvotec.idea.apiutil.common.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The dynament connector iolet DYNAMENTCALL, called with the request the
 * {@link DynamentConnectorService} builds: the dynaments of the document are processed by the
 * started program's dynament factory; without its licence module the program refuses the iolet.
 */
class DynamentCallIoletTest {

	/**
	 * Namespace declaration placed on each test element so the dm: prefix resolves; the expected
	 * output carries it too.
	 */
	private static final String DM = " xmlns:dm=\"http://www.elvotec.de/rde/ns/dm\"";

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("dynamentcall-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// One session is shared by all tests; its iolet session is what doProcessDocument
		// receives.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "dynamentcall", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** The request of the connector service for the content, with the request parameter greeting. */
	private static IoletRequest processDocument(String content) throws Exception {
		DynamentRequestImpl dynament = new DynamentRequestImpl(session, null, "call");
		dynament.setContent(content);
		// The request is serialised and parsed again, so the document holds exactly what
		// toXmlString wrote.
		Document doc = XmlDocumentStringHandler.createDocument(dynament.toXmlString());
		XmlDynamentHelper.setContenttype(doc, 0);
		MapParameterHandler request = new MapParameterHandler();
		request.setParameter("greeting", "Hello connector");
		// The greeting map ends up in the processing bean as request parameters, which is where
		// the dynament with source "request" in the first test reads it.
		WrappedParameterHandler requestParameters = new WrappedParameterHandler(request);
		IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.DYNAMENTCALL, "ProcessDocument", null);
		IoletUtils.setNodeValue(ioletRequest, doc);
		ioletRequest.setParameter("dynamentprocessingdata",
				new DynamentProcessingBean(requestParameters, new MapParameterHandler(), new ParameterHandlerContextKeyStack()));
		ioletRequest.setParameter("prjid", "junit");
		return ioletRequest;
	}

	@Test
	void dynamentsOfTheDocumentAreProcessedAndTheirProtocolReturned() throws Exception {
		IoletResponse response = new DynamentCallIolet().doProcessDocument(session.getIoletSession(), processDocument(
				"<p" + DM + "><dm:attribute mode=\"read\" source=\"request\" attribute=\"greeting\" tag=\"notag\"/></p>"));

		Document doc = IoletUtils.getNodeValue(response);
		// The read dynament is replaced by the greeting text directly inside p, and p under call
		// is the first child of the root.
		assertEquals("<call><p" + DM + ">Hello connector</p></call>", DOMHelper.toString(doc.getDocumentElement().getFirstChild()));
		DocumentRequestProtocol drp = response.getParameter(DynamentCallConstants.PARAM_DOCUMENT_REQUEST_PROTOCOL);
		// The content holds one dm element, so the protocol counts one dynament.
		assertEquals(1, drp.getDynamentCount());
		assertInstanceOf(DynamentResultImpl.class, response.getParameter(DynamentCallConstants.PARAM_DYNAMENT_RESULT));
		assertNotNull(response.getParameter("rde-rd:dynamentprocessinformations"));
	}

	@Test
	void errorOfAReportingDynamentIsSetOnTheDynamentResult() throws Exception {
		// A user dynament with an unsupported mode and a report-tag is expected to put its error
		// on the dynament result instead of making the iolet throw.
		IoletResponse response = new DynamentCallIolet().doProcessDocument(session.getIoletSession(),
				processDocument("<p" + DM + "><dm:user mode=\"bogus\" report-tag=\"r\"/></p>"));

		DynamentResultImpl result = response.getParameter(DynamentCallConstants.PARAM_DYNAMENT_RESULT);
		assertEquals(-6313, result.getCode());
		assertEquals(-313, result.getGeneralCode());
	}

	@Test
	void parameterValuesKeepQuotesAndAmpersandsInTheRequest() throws Exception {
		DynamentRequestImpl request = new DynamentRequestImpl(session, null, "call");
		// The parse below only returns this exact string if toXmlString escapes both the ampersand
		// and the quotes.
		request.addParameter("title", "Tom & \"Jerry\"");

		Document doc = XmlDocumentStringHandler.createDocument(request.toXmlString());
		assertEquals("Tom & \"Jerry\"", ((Element) doc.getDocumentElement().getFirstChild()).getAttribute("title"));
	}

	@Test
	void theConnectorServiceIsRefusedTheIoletWithoutItsLicenceModule() {
		DynamentRequestImpl request = new DynamentRequestImpl(session);
		DynamentConnectorService service = new DynamentConnectorService(session, new DynamentConnectorData(session, "call"));
		// Unlike the direct iolet calls above, execute takes the service's own route, which the
		// program refuses; the test expects a ConnectorServiceException with this code.
		ConnectorServiceException error = assertThrows(ConnectorServiceException.class, () -> service.execute(request));
		assertEquals(-999, error.getErrorCode());
	}
}
