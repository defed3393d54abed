/*
 * Tests the reporting iolet and its helpers against the started program. One program and iolet
 * session serve all tests, and at the end an empty connector root is written back to the master
 * database before the program stops. One test writes a connector tree and reads it through
 * doReadConnectorDataFromDB. Another builds ConnectorData from a lone attribute. A third sends
 * aggregation and deletion triggers to a local HttpServer that records each query string as a map.
 * The last sizes a ReportingRequestActionWorker from a configured thread count and sends to a
 * socket that never answers.
 */
package de.elvotec.idea.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;
import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reporting connectors stored in the started program's database as the reporting connector
 * transport item reads them through the iolet IREP (ReadConnectorDataFromDB); the aggregation and
 * deletion of tracking data that the planned report data tasks trigger at a tracking recorder (here
 * a local HTTP server).
 */
class ReportingIoletTest {

	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("reporting-iolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() {
		try {
			// Overwriting with an empty root removes the junitreport connector that
			// storedConnectorsAreRead wrote.
			UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, ReportConnectorConstants.CONNECTOR_DB_BIND_NAME,
					BAO.Attribute().newAttribute(ReportConnectorConstants.ROOT_ATTR_NAME));
		} finally {
			program.stop();
		}
	}

	@Test
	void storedConnectorsAreRead() throws Exception {
		Attribute root = BAO.Attribute().newAttribute(ReportConnectorConstants.ROOT_ATTR_NAME);
		Attribute connector = BAO.Attribute().newAttribute("junitreport");
		BAO.Attribute().setAttrValue(connector, "description", "junit tracking");
		BAO.Attribute().appendChild(root, connector);
		// The write returns 0 here for the stored tree.
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, ReportConnectorConstants.CONNECTOR_DB_BIND_NAME, root));

		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "ReadConnectorDataFromDB", null);
		Attribute read = (Attribute) new ReportingIolet().doReadConnectorDataFromDB(session, request).getValue();

		// The dotted path reads the description child of the connector named junitreport.
		assertEquals("junit tracking", BAO.Attribute().getAttrValue(read, "junitreport.description"));
	}

	@Test
	void activeConnectorWithoutBrowserDataIsRead() {
		Attribute connector = BAO.Attribute().newAttribute("junitnobrowser");
		BAO.Attribute().setAttrValue(connector, "active", "true");
		ConnectorData data = new ConnectorData(connector);
		assertEquals("junitnobrowser", data.getName());
		// Only active is set, so with no browser data attribute the flag is false.
		assertFalse(data.isBrowserDataEnabled());
	}

	/** a request of the time range as the planned report data tasks make it */
	private static IoletRequestImpl trigger(String method, String url) {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, method, url);
		// The month is sent as Calendar's zero-based field, so MARCH arrives as start_month 2 in
		// the map checked at 775, and the end one day later gives end_day 2.
		ReportConnectorHelper.getInstance().putStartAndEndDateIntoIoletRequest(new GregorianCalendar(2026, Calendar.MARCH, 1, 6, 0),
				new GregorianCalendar(2026, Calendar.MARCH, 2, 6, 0), request);
		return request;
	}

	@Test
	void aggregationAndDeletionAreTriggeredAtTheTrackingRecorder() throws Exception {
		List<Map<String, String>> received = new ArrayList<>();
		// A one-element array lets the handler lambda see a status changed later in the test.
		int[] status = { 200 };
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/consolidation", exchange -> {
			// The raw query is split on & and each pair on its first =; values stay undecoded, and
			// Collectors.toMap throws on a repeated key.
			received.add(Arrays.stream(exchange.getRequestURI().getRawQuery().split("&")).map(p -> p.split("=", 2))
					.collect(Collectors.toMap(p -> p[0], p -> p[1])));
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		recorder.start();
		String url = "http://127.0.0.1:" + recorder.getAddress().getPort() + "/consolidation";
		try {
			IoletRequestImpl aggregation = trigger("TriggerSimpleAggregation", url);
			aggregation.setParameter("deletion", "true");
			// The deletion parameter travels along in the query, as the map at 775 shows.
			assertEquals(Integer.valueOf(2), new ReportingIolet().doTriggerSimpleAggregation(session, aggregation).getValue());
			// another answer of the recorder
			status[0] = 500;
			assertEquals(Integer.valueOf(4), new ReportingIolet().doTriggerSimpleDeletion(session, trigger("TriggerSimpleDeletion", url)).getValue());
		} finally {
			recorder.stop(0);
		}
		assertEquals(Map.of("rdeAction", "4", "deletion", "true", "start_year", "2026", "start_month", "2", "start_day", "1",
				"start_hour", "6", "end_year", "2026", "end_month", "2", "end_day", "2", "end_hour", "6"), received.get(0));
		// The second request, the deletion, carries rdeAction 8 and the same time range.
		assertEquals("8", received.get(1).get("rdeAction"));
		assertEquals("2", received.get(1).get("end_day"));
		// the recorder does not answer
		assertEquals(Integer.valueOf(3), new ReportingIolet().doTriggerSimpleDeletion(session, trigger("TriggerSimpleDeletion", url)).getValue());
	}

	@Test
	void theConfiguredThreadCountSizesTheSendingPool() throws Exception {
		ReportingRequestActionWorker worker = new ReportingRequestActionWorker();
		// The configuration answers 20 for the thread count and the given default for every other
		// key.
		worker.config(new ServiceConfigContext(null, new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return key.equals("reporting.senddata.maxthreadcount") ? "20" : defaultValue;
			}
		}, "MASTERSERVLET", null));
		// a tracking recorder that takes the requests but does not answer yet
		try (ServerSocket recorder = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + recorder.getLocalPort() + "/";
			// 20 threads and 20 waiting batches
			for (int i = 0; i < 40; i++) {
				worker.add(new ReportingRequestAction(url, null, 1, "content", "page" + i));
				worker.process(new WorkerProcessContext());
			}
			assertEquals(0, worker.getRejectedThreadCount());
		} finally {
			// The worker is stopped in finally, before the socket is closed by the try.
			worker.stop();
		}
	}
}
