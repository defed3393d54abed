/*
 * Starts a program, writes a portal application's settings to the registry, and runs the
 * application's filters and request checker on fixed pages. The application junitpapp is set up
 * once, with standard path replacing set to true and app-proxy-filter-showsid set to false, and
 * its registry key is removed after all tests. Each test builds a PortalApplicationInstance and a
 * StandardRequestChecker the same way before filtering or checking. The last test covers reading a
 * cookie's expires attribute.
 */
package de.elvotec.portal.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletRequestContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.RdeURL;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.portal.app.PortalApplicationInstance;
import de.elvotec.portal.app.StandardRequestChecker;
import de.elvotec.util.discovery.SingletonEnum;

import java.time.Instant;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The link rewriting of a portal application's page (PortalApplicationFilter, the filter of the
 * filter type app-proxy-filtertype-cisjava) with the standard path handling of the application's
 * registry entry reddot.portal.applications.&lt;name&gt;, on the started program.
 */
class PortalApplicationFilterTest {

	/**
	 * The registry key of the application that init finds under the name junitpapp.
	 */
	private static final String APPLICATION = "reddot.portal.applications.junitpapp";

	private static RunningProgram program;
	private static RegistryService registry;
	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("portal-filter-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		// One XMAPS session serves the filter tests.
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "portaltest", true);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler(APPLICATION).setParameter("app-proxy-filter-standardpath-replace", "true");
			block.getParameterHandler(APPLICATION).setParameter("app-proxy-filter-showsid", "false");
			// Both settings are made in one modification block, which try-with-resources closes
			// after commitOnCleanup.
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Removing the key takes out every setting of the application, rules included.
			block.getParameterHandler().removeAttribute(APPLICATION);
			block.commitOnCleanup();
		} finally {
			// The program stops even if the registry removal fails.
			program.stop();
		}
	}

	@Test
	void standardPathHandlingRewritesLinksAndDataToPortalUrls() throws Exception {
		PortalApplicationInstance application = new PortalApplicationInstance();
		application.init("junitpapp", session, "http://localhost:8080");
		StandardRequestChecker checker = new StandardRequestChecker();
		// The checker is bound to the application before the filter uses it.
		checker.init(application, null, session, null);
		// The page lies in /dir/ of the application server. The root-relative /x.html is joined to
		// the server alone and keeps its query, while pic.gif is joined to the server and /dir/.
		// Both then follow the prefix /rde/papp/junitpapp/, and the img element comes back written
		// as an empty element.
		String page = new PortalApplicationFilter().filterResponseString(new RdeURL("http://app.example:8081/dir/page.html"), session,
				new WebletRequestContext(), application,
				"<html><body><a href=\"/x.html?a=1\">x</a><img src=\"pic.gif\"><a href=\"mailto:a@b\">m</a><a href=\"mailto:a@b?subject=x\">n</a></body></html>", "text/html", checker);
		// links and data below the portal application's prefix with the application's server (and
		// the page's path for a relative one); a mailto link stays, with its query
		assertEquals("<html><body><a href=\"/rde/papp/junitpapp/http://app.example:8081/x.html?a=1\">x</a>"
				+ "<img src=\"/rde/papp/junitpapp/http://app.example:8081/dir/pic.gif\"/><a href=\"mailto:a@b\">m</a><a href=\"mailto:a@b?subject=x\">n</a></body></html>", page);
	}

	@Test
	void contentAfterANestedElementBelongsToTheEnclosingElement() throws Exception {
		PortalApplicationInstance application = new PortalApplicationInstance();
		application.init("junitpapp", session, "http://localhost:8080");
		StandardRequestChecker checker = new StandardRequestChecker();
		checker.init(application, null, session, null);
		// A filter that replaces each element's content with its tag name, a colon and the
		// content.
		BasicFilter filter = new BasicFilter() {
			@Override
			public String handleElementContent(String tag, TagHandler.Attributes attrs, String value) {
				return tag + ":" + value;
			}
		};
		// The text x inside b becomes b:x. The comment c follows the closed b, so it is reported
		// with div as its tag.
		assertEquals("<div><b>b:x</b><!--div:c--></div>", filter.filterResponseString(new RdeURL("http://app.example:8081/page.html"), session,
				new WebletRequestContext(), application, "<div><b>x</b><!--c--></div>", "text/html", checker));
	}

	@Test
	void contentRuleOfACheckerWithoutResponseLeavesTheContentToTheCaller() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// A content rule of type cis-dyndialogue, with a sub-rule back that matches on expired
			// and whose action is ignore.
			block.getParameterHandler(APPLICATION).setParameter("app-proxy-rules-type-content", "cis-dyndialogue");
			block.getParameterHandler(APPLICATION).setParameter("app-proxy-rules-type-content.back.app-proxy-filter-attr-match", "expired");
			block.getParameterHandler(APPLICATION).setParameter("app-proxy-rules-type-content.back.app-proxy-rules-action", "app-proxy-rules-action-ignore");
			block.commitOnCleanup();
		}
		try {
			WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
			// A session of its own, created after the rule is in the registry.
			WebletSession own = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "portaltest", true);
			PortalApplicationInstance application = new PortalApplicationInstance();
			application.init("junitpapp", own, "http://localhost:8080");
			StandardRequestChecker checker = new StandardRequestChecker();
			checker.init(application, null, own, null);
			// A page containing expired makes testContent return false.
			assertFalse(checker.testContent("<html><body>session expired</body></html>"));
		} finally {
			try (RegistryModificationBlock block = registry.beginModification()) {
				// Only the content rule is removed, in finally, so the other tests still see the
				// application's path settings.
				block.getParameterHandler().removeAttribute(APPLICATION + ".app-proxy-rules-type-content");
				block.commitOnCleanup();
			}
		}
	}

	@Test
	void cookieExpiringInTheSpaceSeparatedDateFormKeepsThatDate() {
		PortalApplicationCookie cookie = new PortalApplicationCookie("id", "1", null);
		// The expires value has a day name, then day, month and year separated by spaces, and a
		// time in GMT.
		cookie.setAttribute("expires", "Sun, 06 Nov 2044 08:49:37 GMT");
		// The last valid time is that instant in epoch milliseconds.
		assertEquals(Instant.parse("2044-11-06T08:49:37Z").toEpochMilli(), cookie.getLastValidTime());
	}
}
