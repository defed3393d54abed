/*
 * Starts the program, creates an IDEA weblet session and a project, then calls
 * WSImportContentIolet.doImportcontent directly with the parameters the SOAP binding sets. The
 * session is the thread's requestor only for the duration of each call. The test imports the same
 * page twice without overwriting. The first answer carries value 0 and a definition whose success
 * report names the stored path. The second carries the refusal message as its value, and that
 * message is the definition's only error report.
 */
package de.elvotec.webservice.contentimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The iolet of the SOAP ContentImport service as ContentImportSoapBindingImpl calls it for
 * singleContentImportR2: the import is answered with its ContentImportDefinition, whose success
 * and error reports the binding sends as the reply's report.
 */
class WSImportContentIoletTest {

	private static final String PROJECT = "junitwsimport";

	private static RunningProgram program;
	private static WebletSession webletSession;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("wsimport-test");
		// Cast to the implementation to reach createWebletSession.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "wsimporttest", true);
		RunningProgram.addProject(PROJECT, "ws import");
	}

	@AfterAll
	static void stop() throws Exception {
		// The project is removed while the program is still running, before it stops.
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	/** the request as the binding builds it */
	private static IoletResponse importContent(boolean overwrite) throws Exception {
		IoletRequestImpl call = new IoletRequestImpl(IoletCache.IoletAlias.WS_IMPORTCONTENT, "importcontent", null);
		call.setParameter("name", "page.xml");
		// The content is passed as UTF-8 bytes, not as a string.
		call.setParameter("content", "<page/>".getBytes(StandardCharsets.UTF_8));
		call.setParameter("project", PROJECT);
		call.setParameter("type", "xml");
		call.setParameter("language", "en");
		call.setParameter("group", "news");
		call.setParameter("flag_archive_prev_version", Boolean.TRUE);
		call.setParameter("flag_create_log", Boolean.TRUE);
		// The only parameter the tests vary; false makes a second import of the same name a
		// refusal.
		call.setParameter("flag_overwrite_content", Boolean.valueOf(overwrite));
		call.setParameter("flag_overwrite_group_assignment", Boolean.TRUE);
		call.setParameter("prepareSearchText", Integer.valueOf(1));
		call.setParameter("contextTags", "title");
		call.setParameter("previewType", Integer.valueOf(0));
		// Cleared in finally so that the thread does not keep the session as requestor after a
		// failing import.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
		try {
			return new WSImportContentIolet().doImportcontent(webletSession.getIoletSession(), call);
		} finally {
			ThreadCenter.getThreadInfo().setRequestor(null);
		}
	}

	@Test
	void importIsAnsweredWithItsDefinitionAndReport() throws Exception {
		IoletResponse imported = importContent(false);
		assertEquals(Integer.valueOf(0), imported.getValue());
		ContentImportDefinition definition = (ContentImportDefinition) imported.getParameter("ContentImportDefinition");
		// The success report joins group and name: "news" and "page.xml" give "news/page.xml".
		assertEquals(List.of("news/page.xml"), BAO.ContentImportDefinition().getSuccessReport(definition));
		// Context tags, the search-text mode 1 and the group assignment flag are carried from the
		// request into the definition.
		assertEquals("title", definition.getContextTags());
		assertEquals(1, definition.getPrepareSearchTextMode());
		assertTrue(definition.getAssignGroup());

		// the stored content is not overwritten: the refusal is the definition's error report
		IoletResponse refused = importContent(false);
		definition = (ContentImportDefinition) refused.getParameter("ContentImportDefinition");
		// On refusal the response value is the message string, and it equals the whole error
		// report.
		assertEquals(List.of((String) refused.getValue()), BAO.ContentImportDefinition().getErrorReport(definition));
		assertTrue(BAO.ContentImportDefinition().getSuccessReport(definition).isEmpty());
	}
}
