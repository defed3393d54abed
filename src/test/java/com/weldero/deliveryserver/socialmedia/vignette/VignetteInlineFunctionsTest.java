/*
 * Sets the reddot.sc_medias user_domain and user_defaultsite in the registry, creates an XMAPS
 * weblet session for a request to /xdump, and builds one inline function parser over it that both
 * tests share. The signing test splits the returned URL's query into decoded name-value pairs and
 * recomputes the SHA-1 hash itself to compare it with vign-security-hash. Teardown clears the
 * thread's requestor before removing the registry entries, and it stops the program in finally.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.SingletonEnum;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Vignette inline functions of the running program's pages (registered as rdeVignette):
 * vgnSignRequest signs a community server URL for a user with the shared key (nonce, time and the
 * SHA-1 hash of nonce, time and key; domain and site of the registry), vgnGetObjectOid reads the
 * object id of a query, mapDsToVignetteUser keeps an unmapped login.
 */
class VignetteInlineFunctionsTest {

	private static RunningProgram program;

	private static RegistryService registry;

	private static InlineFunctionParser parser;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("vignette-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler("reddot.sc_medias").setParameter("user_domain", "portal");
			block.getParameterHandler("reddot.sc_medias").setParameter("user_defaultsite", "community");
			block.commitOnCleanup();
		}
		// A MasterServlet requestor with no project is set on the thread before
		// createWebletSession is called.
		ThreadCenter.getThreadInfo().setRequestor(new RequestorImpl(null, "MasterServlet", Requestor.RequestorType.XMAPS));
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"), null, true);
		// Afterwards the new session replaces it as the thread's requestor for the parser calls of
		// both tests.
		ThreadCenter.getThreadInfo().setRequestor(session);
		// The parser is static, so both tests evaluate their expressions in this one session.
		parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));
	}

	@AfterAll
	static void stop() throws Exception {
		ThreadCenter.getThreadInfo().setRequestor(null);
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute("reddot.sc_medias.user_domain");
			block.getParameterHandler().removeAttribute("reddot.sc_medias.user_defaultsite");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	@Test
	void signedRequestCarriesTheHashOfNonceTimeAndKey() throws Exception {
		// [##...#] gives a literal text that the function is applied to; here that is the URL with
		// query x=1, with user 'editor' and key 'sharedkey' as arguments.
		String signed = parser.replaceInlineExpression("[##http://localhost/vgn/list?x=1#].vgnSignRequest('editor', 'sharedkey')");

		// The username parameter is appended with "&" after the existing query x=1.
		assertTrue(signed.startsWith("http://localhost/vgn/list?x=1&vign-security-username=editor&"), signed);
		Map<String, String> query = new HashMap<>();
		// The query is split after the first '?' and on '&'; split("=", 2) keeps any '=' inside a
		// value, such as Base64 padding.
		for (String pair : signed.substring(signed.indexOf('?') + 1).split("&")) {
			String[] nameValue = pair.split("=", 2);
			// Values are URL-decoded before use, so any Base64 characters that are percent-encoded
			// in the URL are restored.
			query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		assertEquals("SHA-1", query.get("vign-security-algorithm"));
		assertEquals("portal", query.get("domain"));
		assertEquals("community", query.get("site"));
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		// Hash input order is the decoded nonce bytes, then the timestance text in UTF-8, then the
		// key in UTF-8; another order gives a different digest.
		sha.update(Base64.getDecoder().decode(query.get("vign-security-nonce")));
		sha.update(query.get("vign-security-timestance").getBytes(StandardCharsets.UTF_8));
		sha.update("sharedkey".getBytes(StandardCharsets.UTF_8));
		// The hash parameter is the Base64 text of the SHA-1 digest.
		assertEquals(Base64.getEncoder().encodeToString(sha.digest()), query.get("vign-security-hash"));
	}

	@Test
	void objectIdIsTheParameterNamedByTheAppType() {
		// apptypes=blog names the parameter "blog", whose value oid42 is returned as the object
		// id.
		assertEquals("oid42", parser.replaceInlineExpression("[##apptypes=blog&blog=oid42#].vgnGetObjectOid()"));
		// A login with no mapping comes back unchanged.
		assertEquals("bob", parser.replaceInlineExpression("[##bob#].mapDsToVignetteUser()"));
	}
}
