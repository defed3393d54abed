package de.elvotec.idea.bb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each iolet alias and each weblet alias whose class is in the program is found by IoletCache /
 * WebletCache as the program looks it up, and its instance is refused by the licence check (no
 * licence is installed): an iolet request answers the error response of ServerBroker, a weblet
 * request through the master servlet the licence refusal page of the master weblet. Only
 * DEMOSTATISTICS is licence-free (see MasterServletRequestTest). An unknown alias is not found.
 */
class IoletWebletAliasTest {

	/**
	 * The start of the master weblet's licence refusal page, which arrives as a normal body and
	 * not as an HTTP error.
	 */
	private static final String LICENCE_REFUSAL = "<H1>Service currently not available </H1>\nLicense:";

	private static RunningProgram program;

	private static WebletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("alias-test");
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/xdump"),
				"aliastest", true);
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * DEMOSTATISTICS is left out because it is licence-free. Aliases whose class is not on the
	 * class path are skipped, as they cannot be instantiated.
	 */
	static Stream<IoletCache.IoletAlias> ioletsWithClass() {
		return Arrays.stream(IoletCache.IoletAlias.values())
				.filter(alias -> alias != IoletCache.IoletAlias.DEMOSTATISTICS && exists(alias.getClassName()));
	}

	static Stream<WebletCache.WebletAlias> webletsWithClass() {
		return Arrays.stream(WebletCache.WebletAlias.values()).filter(alias -> exists(alias.getClassName()));
	}

	@ParameterizedTest
	@MethodSource("ioletsWithClass")
	void ioletIsFoundAndRefusedByTheLicence(IoletCache.IoletAlias alias) throws Exception {
		assertTrue(IoletCache.existIolet(alias.name()));
		// Instantiated directly, so the licence check is asked apart from the cache.
		BaseIolet iolet = (BaseIolet) Class.forName(alias.getClassName()).getDeclaredConstructor().newInstance();
		assertFalse(LicenseChecker.checkLicense(iolet, false));
		// The alias exists, yet the cache hands out no instance because the licence refuses it.
		assertNull(IoletCache.getIolet(alias));

		Exception error = assertThrows(RemoteExecutionException.class,
				() -> ClientBroker.handleRequest(session, new IoletRequestImpl(alias, "Anything", null)));
		// The broker reports a refused iolet with the same message as an unknown one.
		assertTrue(error.getMessage().contains("iolet " + alias.name() + " not found!"), error.getMessage());
	}

	@ParameterizedTest
	@MethodSource("webletsWithClass")
	void webletIsFoundAndAnswersTheLicenceRefusal(WebletCache.WebletAlias alias) throws Exception {
		// Weblets are looked up by lower-case name. The fixed locale keeps the lower-casing
		// independent of the default locale, as with the Turkish dotless i.
		String name = alias.name().toLowerCase(Locale.ENGLISH);
		assertTrue(WebletCache.existWeblet(name));
		WebletInterface weblet = (WebletInterface) Class.forName(alias.getClassName()).getDeclaredConstructor()
				.newInstance();
		// The second argument is true only for external weblets.
		assertFalse(LicenseChecker.checkLicense(weblet, weblet.getWebletType() == WebletInterface.WebletType.EXTERNAL));
		assertNull(WebletCache.getWeblet(name, true));

		assertTrue(request("/" + name).contains(LICENCE_REFUSAL));
	}

	@Test
	void unknownAliasIsNotFound() throws Exception {
		assertFalse(IoletCache.existIolet("nosuchiolet"));
		assertFalse(WebletCache.existWeblet("nosuchweblet"));
		// the master weblet answers a request without weblet as one that the licence refuses
		assertTrue(request("/nosuchweblet").contains(LICENCE_REFUSAL));
	}

	private static String request(String path) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		program.service(RunningProgram.request(path), RunningProgram.response(body, status));
		// Any sendError fails here, so the refusal must arrive as page content.
		assertEquals(null, status.get("sendError"));
		return body.toString("UTF-8");
	}

	private static boolean exists(String className) {
		try {
			// The class is loaded without being initialised. A LinkageError, as from a missing
			// dependency, counts as not present.
			Class.forName(className, false, IoletWebletAliasTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError ex) {
			return false;
		}
	}
}
