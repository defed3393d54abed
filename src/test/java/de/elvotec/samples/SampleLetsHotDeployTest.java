/*
 * Writes a hot deployment point into the registry that maps aliases to the sample weblet and iolet
 * classes, deploys it through the XLetFactory, and checks that each alias is found but refused for
 * lack of a licence. start calls deploy only after the point has been committed, passing the
 * point's last segment as the name. stop removes the registry entry, purges the deployment and
 * stops the program. The pairs in WEBLETS and IOLETS feed both the registry entries and the tests.
 */
package de.elvotec.samples;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.idea.bb.client.ClientBroker;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The sample weblets and iolets have no alias of their own: a hot deployment point of the registry
 * (reddot.idea.hotdeploy.&lt;point&gt;.WebletMap / IoletMap) names them. Once the point is deployed
 * WebletCache and IoletCache find the aliases; as customer classes they need the OAPI licence, so
 * without a licence the weblet request answers the licence refusal and the iolet the error
 * response of ServerBroker.
 */
class SampleLetsHotDeployTest {

	/**
	 * Its last segment, samplestest, is the name passed to deploy and purgeDeploymentPoint.
	 */
	private static final String POINT = "reddot.idea.hotdeploy.samplestest";

	/**
	 * Pairs of alias and class name. The index of a pair gives its entry name, so these become e0
	 * to e3 under WebletMap.
	 */
	private static final String[][] WEBLETS = {{"helloworld", HelloWorldWeblet.class.getName()},
			{"democall", DemoCallWeblet.class.getName()}, {"demomediator", DemoMediatorWeblet.class.getName()},
			{"demowebletrequest", DemoWebletRequest.class.getName()}};

	/**
	 * Written the same way under IoletMap as e0 and e1; the iolet test loops over these pairs.
	 */
	private static final String[][] IOLETS = {{"demodynament", DemoIoletDynament.class.getName()},
			{"ioletreq", DemoIoletRequest_IoletSide.class.getName()}};

	private static RunningProgram program;

	private static RegistryService registry;

	private static XLetFactory xletFactory;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("samples-hotdeploy-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler point = block.getParameterHandler(POINT);
			point.setParameter("Active", "true");
			map(point, "WebletMap", WEBLETS);
			map(point, "IoletMap", IOLETS);
			block.commitOnCleanup();
		}
		// deploy runs after the commit, so the point's entries are already in the registry when it
		// is called.
		xletFactory = (XLetFactory) Startup.getDiscoverSingleton().get(SingletonEnum.XLETFACTORY);
		xletFactory.deploy("samplestest");
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(POINT);
			block.commitOnCleanup();
		} finally {
			// The deployment is purged in the finally block, so it is removed even if the registry
			// change fails.
			xletFactory.purgeDeploymentPoint("samplestest");
			program.stop();
		}
	}

	/**
	 * Writes three parameters per entry. For the first weblet these are
	 * WebletMap.e0.DeploymentAlias=helloworld, WebletMap.e0.DeploymentClassName with its class
	 * name, and WebletMap.e0.Active=true.
	 */
	private static void map(ParameterHandler point, String map, String[][] entries) {
		for (int i = 0; i < entries.length; i++) {
			point.setParameter(map + ".e" + i + ".DeploymentAlias", entries[i][0]);
			point.setParameter(map + ".e" + i + ".DeploymentClassName", entries[i][1]);
			point.setParameter(map + ".e" + i + ".Active", "true");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = {"helloworld", "democall", "demomediator", "demowebletrequest"})
	void sampleWebletIsFoundAndAnswersTheLicenceRefusal(String alias) throws Exception {
		assertTrue(WebletCache.existWeblet(alias));
		// the point creates the weblet, the licence check refuses it
		assertNotNull(xletFactory.getInstance(alias, HotDeployConstants.ObjectType.WEBLET));
		// The factory builds an instance, yet getWeblet gives null, which the test reads as the
		// licence refusing it.
		assertNull(WebletCache.getWeblet(alias, true));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Map<String, Object> status = new HashMap<>();
		// The whole request goes through the program's service, and only the answer body is
		// checked.
		program.service(RunningProgram.request("/" + alias), RunningProgram.response(body, status));
		String answer = body.toString("UTF-8");
		// The answer is passed as the failure message, so a mismatch shows the full body.
		assertTrue(answer.contains("<H1>Service currently not available </H1>\nLicense:"), answer);
	}

	@Test
	@SuppressWarnings("deprecation") // an iolet is named without alias only by the string constructor
	void sampleIoletIsFoundAndRefusedByTheLicence() throws Exception {
		WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton()
				.get(SingletonEnum.WEBLETSESSIONPOOL);
		// The iolet requests need a session; this one is made with a request and the point's name.
		WebletSession session = pool.createWebletSession(WebletSessionPoolType.XMAPS, RunningProgram.request("/x"),
				"samplestest", true);
		for (String[] iolet : IOLETS) {
			assertTrue(IoletCache.existIolet(iolet[0]), iolet[0]);
			assertNotNull(xletFactory.getInstance(iolet[0], HotDeployConstants.ObjectType.IOLET));
			// Each alias exists and can be instantiated, yet the client call is expected to fail
			// with a message saying the iolet was not found.
			Exception error = assertThrows(RemoteExecutionException.class, () -> ClientBroker.handleRequest(session,
					new IoletRequestImpl(iolet[0], "PrintSessionAttributes", null)));
			assertTrue(error.getMessage().contains("iolet " + iolet[0] + " not found!"), error.getMessage());
		}
		// An alias that no point maps stays unknown.
		assertFalse(IoletCache.existIolet("nosuchsample"));
	}
}
