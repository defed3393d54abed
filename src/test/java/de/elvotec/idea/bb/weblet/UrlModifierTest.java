/*
 * Stores one rewrite rule in the registry, makes the URL modifier reload its rules, and checks a
 * direct modify call as well as requests through the running program. The rule's expression
 * /rde/old/(\w+)\.html captures the page name. Its pattern builds an absolute URL from the
 * request's scheme, server and port plus the captured group. stop removes the rules key and stops
 * the program afterwards, even when the removal fails.
 */
package de.elvotec.idea.bb.weblet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The URL modifier of the started program (SingletonEnum.URLMODIFIER): the rules of the registry
 * key reddot.idea.configuration.request.request-controller-entry, loaded again on the cluster
 * notification "request-controller-entry", rewrite a request URI that matches a rule's regular
 * expression by the rule's inline expression (groups as context values); the weblet requests of the
 * master servlet are redirected to it.
 */
class UrlModifierTest {

	/**
	 * Each rule is a child key below this one; the test stores its rule as RULES + ".old".
	 */
	private static final String RULES = "reddot.idea.configuration.request.request-controller-entry";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("url-modifier-test");
		// Looked up once after start, because both the test and stop change the registry through
		// it.
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(RULES);
			block.commitOnCleanup();
		} finally {
			// In the finally block, so the program stops even if removing the rules throws.
			program.stop();
		}
	}

	@Test
	void matchingRuleRewritesTheUri() throws Exception {
		UrlModifier modifier = (UrlModifier) Startup.getDiscoverSingleton().get(SingletonEnum.URLMODIFIER);
		try (RegistryModificationBlock block = registry.beginModification()) {
			// For a URI ending in /rde/old/page.html the expression matches and group 1 is "page";
			// a URI ending in /other/page.html does not match.
			block.getParameterHandler(RULES + ".old").setParameter("request-controller-reqgex", "/rde/old/(\\w+)\\.html");
			block.getParameterHandler(RULES + ".old").setParameter("request-controller-pattern",
					"[#request:scheme#]://[#request:server#]:[#request:serverport#]/rde/new/[#context:1#]");
			block.commitOnCleanup();
		}
		ActionNotification reload = ClusterCommunicationUtils.createActionNotification();
		reload.add(new StringAction("request-controller-entry"));
		// The stored rule applies only after this reload; handleNotification is called directly
		// with the action the cluster sends, so the test does not wait for cluster delivery.
		modifier.handleNotification(reload);

		assertEquals("http://localhost:8080/rde/new/page", modifier.modify(request("/old/page.html")));
		// modify answers null when no rule's expression matches.
		assertNull(modifier.modify(request("/other/page.html")));

		// a weblet request through the master servlet: redirected by the rule, else handed on to its weblet
		Map<String, Object> status = new HashMap<>();
		// The test response records the redirect target under "sendRedirect" in the status map.
		program.service(RunningProgram.request("/old/page.html"), RunningProgram.response(new ByteArrayOutputStream(), status));
		assertEquals("http://localhost:8080/rde/new/page", status.get("sendRedirect"));
		// Cleared so the next request's check cannot see the redirect of this one.
		status.clear();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		program.service(RunningProgram.request("/xdump"), RunningProgram.response(body, status));
		assertNull(status.get("sendRedirect"));
		// /xdump matches no rule, so no redirect is recorded and the weblet writes its own body,
		// which contains "License:".
		assertTrue(body.toString("UTF-8").contains("License:"));
	}

	private static DSWebletRequest request(String path) {
		return WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), RunningProgram.request(path));
	}
}
