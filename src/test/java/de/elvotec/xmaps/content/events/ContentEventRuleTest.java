/*
 * Starts the program once for both tests. Each test builds a rule from an attribute tree whose
 * values are set at dotted paths, then asks the rule to check contents made by the content helper
 * below. Every content carries a single status attribute, written for the German locale through
 * the content parameter handler factory, and every check uses that same locale. The second test
 * also runs the answered action with a dummy request and reads the file it writes in a temporary
 * directory.
 */
package de.elvotec.xmaps.content.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A content event rule as its attribute tree defines it: the name, group and attribute conditions
 * are ANDed, and the rule's one external processing action is answered only for a content that
 * meets them (content attributes read through the started program's content parameter handlers);
 * the external processing action hands the content to the external system's directory.
 */
class ContentEventRuleTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("content-event-rule-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void actionIsAnsweredForAContentMeetingNameAndAttributeConditions() {
		// The name of the tree's root becomes part of the rule's id.
		Attribute tree = BAO.Attribute().newAttribute("toTranslation");
		BAO.Attribute().forceAttributePath(tree, "active").setValue("yes");
		BAO.Attribute().forceAttributePath(tree, "namefilter.c1.contentname").setValue("news");
		BAO.Attribute().forceAttributePath(tree, "attrfilter.a1.attrname").setValue("status");
		BAO.Attribute().forceAttributePath(tree, "attrfilter.a1.operator").setValue("eq");
		BAO.Attribute().forceAttributePath(tree, "attrfilter.a1.value").setValue("ready");
		// The second argument is a prefix: the full id "junit-toTranslation" joins it to the root
		// name with a hyphen.
		ContentEventRule rule = new ContentEventRule(tree, "junit");
		assertTrue(rule.isActive());
		assertEquals("junit-toTranslation", rule.getId(true));

		// Meets both conditions: its name passes the filter value "news" and its status attribute
		// equals "ready".
		StandardContent news = content("news-today.xml", "ready");
		ContentAction action = rule.check(news, Locale.GERMAN);
		// The short id of the answered action, without the rule's prefix.
		assertEquals("0", action.getId(false));
		// The name passes but the status "draft" fails the eq condition, so no action: the
		// conditions are combined with AND.
		assertNull(rule.check(content("news-draft.xml", "draft"), Locale.GERMAN));
		// The status passes but the name does not, so again no action.
		assertNull(rule.check(content("sports.xml", "ready"), Locale.GERMAN));

		// The rule reads the tree after construction: changing "active" to "no" later turns the
		// rule inactive without building it again.
		BAO.Attribute().forceAttributePath(tree, "active").setValue("no");
		assertFalse(rule.isActive());
	}

	@Test
	void externalProcessingWritesTheContentForTheExternalSystemAndKeepsItWithoutAConnector() throws Exception {
		// A new directory below target, relative to the working directory, so the written file can
		// be found by its name.
		Path directory = Files.createTempDirectory(Paths.get("target"), "external-processing");
		Attribute tree = BAO.Attribute().newAttribute("toExternal");
		// Path, prefix and extension together give the directory and the name of the file the
		// action writes.
		BAO.Attribute().forceAttributePath(tree, "filename-path").setValue(directory.toString());
		BAO.Attribute().forceAttributePath(tree, "filename-prefix").setValue("ext");
		BAO.Attribute().forceAttributePath(tree, "filename-extension").setValue("txt");
		// without conditions the rule's action applies to every content
		ContentAction action = new ContentEventRule(tree, "junit").check(content("page.xml", "ready"), Locale.GERMAN);

		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// An XMAPS session with no request, used only to build the dummy request the action runs
		// with.
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "externalprocessing", true);
		DSWebletRequest request = WebletRequestUtils.buildDummyRequest(session, ThreadId.DUMMY, new MapParameterHandler(), "junit");
		// The action returns the content text it was given unchanged, while also writing it to the
		// directory.
		assertEquals("<page/>", action.execute(session, request, null, "<page/>", "news/page.xml"));

		// Expected file name: prefix "ext", the action's id with the rule prefix, the fixed middle
		// part shown here, the content name and the ".txt" extension, joined as in this literal.
		Path uploaded = directory.resolve("ext_" + action.getId(true) + "_g0c00001_page.xml.txt");
		assertEquals("<page/>", Files.readString(uploaded));
	}

	/**
	 * Creates a content with the given name and stores its status for the German locale, the
	 * locale every check in these tests uses.
	 */
	private static StandardContent content(String name, String status) {
		StandardContent content = BAO.StandardContent().newStandardContent((short) 1, name, "", "author");
		DSHelperProvider.get(ContentParameterHandlerFactory.class).newInstance(content, Locale.GERMAN, false)
				.setParameter("status", new String[] {status});
		return content;
	}
}
