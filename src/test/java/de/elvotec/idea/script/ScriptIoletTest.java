/*
 * Drives ScriptIolet.doExecutePythonScript directly on a program started once for the class, into
 * which its own project is added, and shapes each request the way the three senders in the class
 * comment do. Parameters prefixed python_ reach the script as variables without the prefix. The
 * script's result variable becomes the response value. In the pre-request case, the passed
 * variables come back as response parameters holding their script values. Every call needs the
 * weblet session set as the thread's requestor, which is set before and cleared after each test.
 */
package de.elvotec.idea.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The script iolet ISCRIPT (ExecutePythonScript) as the script dynament (inline script), the
 * include dynament (pre-request script of a project content) and DocumentRequestContext
 * (python_content) send it, on the started program with a project of its own.
 */
class ScriptIoletTest {

	/**
	 * The name serves three purposes: start adds the project under it, stop removes it, and
	 * requests send it as prjid to say where a named script is looked up.
	 */
	private static final String PROJECT = "junitscript";

	private static RunningProgram program;
	/**
	 * Shared by all tests: beginRequest installs it as requestor, and its iolet session (next
	 * field) is what every request runs under.
	 */
	private static WebletSession webletSession;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("script-test");
		// The pool comes from the discovery singleton of the running program, so this only works
		// after RunningProgram.start above.
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		webletSession = pool.createWebletSession(WebletSessionPoolType.IDEA, null, "scripttest", true);
		session = webletSession.getIoletSession();
		// The project receives the stored pre.py script and is named by prjid in the requests.
		RunningProgram.addProject(PROJECT, "scripts");
	}

	@AfterAll
	static void stop() throws Exception {
		// The project is removed while the program that added it is still running, and only then
		// is the program stopped.
		RunningProgram.removeProject(PROJECT);
		program.stop();
	}

	@BeforeEach
	void beginRequest() {
		// The iolet runs on the test thread, so that thread's info must name a requestor during
		// each call. endRequest resets it to null so the session does not stay attached to the
		// thread after the test.
		ThreadCenter.getThreadInfo().setRequestor(webletSession);
	}

	@AfterEach
	void endRequest() {
		ThreadCenter.getThreadInfo().setRequestor(null);
	}

	/**
	 * Calls the iolet method directly with the class-wide session, without any dispatch by alias.
	 */
	private static IoletResponse execute(IoletRequestImpl request) throws Exception {
		return new ScriptIolet().doExecutePythonScript(session, request);
	}

	@Test
	void inlineScriptAnswersItsResult() throws Exception {
		// as XmlScriptDynaMent: name, prjid, content and the dynament's child elements as python_*
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT, "ExecutePythonScript", null);
		request.setParameter("prjid", PROJECT);
		// The script text travels inline in content, and python_name becomes the variable name, so
		// result is 'Hello ' + 'World'.
		request.setParameter("content", "result = 'Hello ' + name");
		request.setParameter("python_name", "World");
		assertEquals("Hello World", execute(request).getValue());
	}

	@Test
	void preRequestScriptOfAProjectContentChangesTheRequestValues() throws Exception {
		ContentController contents = ControllerFactory.getContentController(DBIdent.getProject(PROJECT));
		// The script is stored as project content and marked final before it is inserted. The
		// request below names it by its third constructor argument instead of sending content
		// inline.
		StandardContent script = contents.createContent(session, "pre.py", 4);
		BAO.StandardContent().add(script, ContentUtilities.buildContentData(
				"url = url + '?lang=de'\nheader['X-Junit'] = method\ncontenttype = 'text/plain'\nresult = 'done'\n", (short) 4, Locale.ENGLISH));
		script.setFinalStatus(true);
		contents.insertContent(session, script, true, true);

		// as XmlIncludeDynaMent sends its pre-request script
		HashMap<String, String> header = new HashMap<>();
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT, "ExecutePythonScript", "pre.py");
		request.setParameter("prjid", PROJECT);
		request.setParameter("info", "yes");
		request.setParameter("python_url", "http://example.invalid/page");
		request.setParameter("python_method", "GET");
		// The same map object is passed as python_header. The script puts X-Junit under the value
		// of method, and the response's header parameter holds that entry.
		request.setParameter("python_header", header);
		request.setParameter("python_contenttype", "text/html");
		IoletResponse response = execute(request);
		assertEquals("done", response.getValue());
		// url gets "?lang=de" appended and contenttype is replaced by "text/plain", while method
		// comes back unchanged as "GET".
		assertEquals("http://example.invalid/page?lang=de", response.getParameter("url"));
		assertEquals("GET", response.getParameter("method"));
		assertEquals("text/plain", response.getParameter("contenttype"));
		assertEquals("GET", ((Map<?, ?>) response.getParameter("header")).get("X-Junit"));
	}

	@Test
	void failingScriptAnswersNullWithTheErrorAndAMissingOneAMessage() throws Exception {
		// as DocumentRequestContext: the data in python_content
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT, "ExecutePythonScript", null);
		// python_content makes content the string "data" inside the script, so calling
		// nosuchmethod on it fails while the script runs.
		request.setParameter("content", "result = content.nosuchmethod()");
		request.setParameter("python_content", "data");
		IoletResponse failed = execute(request);
		// A failing script gives a null value, and its error is a Message in the pythonError
		// parameter whose text names the missing method.
		assertNull(failed.getValue());
		assertTrue(((Message) failed.getParameter("pythonError")).getText().contains("nosuchmethod"));

		IoletRequestImpl missing = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT, "ExecutePythonScript", "nosuchscript.py");
		missing.setParameter("prjid", PROJECT);
		// A script name not found in the project does not throw. Instead, the response value
		// itself is a Message carrying ScriptConstants.ERRORCODE_NOSCRIPT.
		Serializable value = execute(missing).getValue();
		assertEquals(ScriptConstants.ERRORCODE_NOSCRIPT, ((Message) value).getCode());
	}
}
