package de.elvotec.idea.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The reporting connectors stored in the started program's database as the reporting connector
 * transport item reads them through the iolet IREP (ReadConnectorDataFromDB).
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
		assertEquals(0, UserAttributeDbController.writeAttributeTree(DBIdent.RDEMASTER, ReportConnectorConstants.CONNECTOR_DB_BIND_NAME, root));

		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IREP, "ReadConnectorDataFromDB", null);
		Attribute read = (Attribute) new ReportingIolet().doReadConnectorDataFromDB(session, request).getValue();

		assertEquals("junit tracking", BAO.Attribute().getAttrValue(read, "junitreport.description"));
	}
}
