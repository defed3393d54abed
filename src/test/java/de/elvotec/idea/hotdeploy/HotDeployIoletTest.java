/*
 * Starts the program, writes two hot deployment points into its registry and calls the handlers of
 * HotDeployIolet directly with requests built for the iolet alias IHOTD. POINT is active, deploys
 * from a new empty folder under target, and maps the iolet alias junithotiolet to junit.HotIolet;
 * CHILD uses the same folder and names POINT as its parent. The helper call picks the handler by
 * method name and, for any other name, sends a HotDeploy request that names POINT as the
 * deployment point. The tests read configs and point attributes back and ask the XLetFactory which
 * points are registered; stop removes both entries and purges POINT before stopping the program.
 */
package de.elvotec.idea.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hot deployment points of the started program's registry as the iolet list, the hot deploy
 * select dialog and the hot deploy transport item read and deploy them through the iolet IHOTD.
 */
class HotDeployIoletTest {

	/**
	 * Entry name below HotDeployConstants.ROOT; the same name is used to deploy, purge and check
	 * registration.
	 */
	private static final String POINT = "junithotdeployiolet";

	/**
	 * Second entry, linked to POINT through its parent parameter.
	 */
	private static final String CHILD = "junithotdeployioletchild";

	/**
	 * Shared by all tests: program, services and session are set once in start.
	 */
	private static RunningProgram program;
	private static RegistryService registry;
	private static XLetFactory xletFactory;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("hotdeployiolet-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		xletFactory = (XLetFactory) Startup.getDiscoverSingleton().get(SingletonEnum.XLETFACTORY);
		// IDEA session passed to every handler call.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// A new folder under target, given as a file URI; both entries deploy from it.
		String classes = Files.createTempDirectory(Paths.get("target"), "hotdeployiolet").toUri().toString();
		// commitOnCleanup is the last call in the block, so an exception while setting parameters
		// skips it before the block closes.
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler point = block.getParameterHandler(HotDeployConstants.ROOT + '.' + POINT);
			point.setParameter("Active", "true");
			point.setParameter("DeploymentPoint", classes);
			point.setParameter("IoletMap.i1.Active", "true");
			point.setParameter("IoletMap.i1.DeploymentAlias", "junithotiolet");
			point.setParameter("IoletMap.i1.DeploymentClassName", "junit.HotIolet");
			ParameterHandler child = block.getParameterHandler(HotDeployConstants.ROOT + '.' + CHILD);
			child.setParameter("Active", "true");
			child.setParameter("DeploymentPoint", classes);
			// The parent link puts CHILD below POINT, the relation
			// pointBelowStaysDeployedWhenItsParentIsDeployedAgain relies on.
			child.setParameter("parent", POINT);
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		// The finally part purges and stops the program even if removing the registry entries
		// fails.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(HotDeployConstants.ROOT + '.' + POINT);
			block.getParameterHandler().removeAttribute(HotDeployConstants.ROOT + '.' + CHILD);
			block.commitOnCleanup();
		} finally {
			// Only POINT is purged here; CHILD is not named.
			xletFactory.purgeDeploymentPoint(POINT);
			program.stop();
		}
	}

	/**
	 * The switch routes by method name: call("GetHotDeploymentPointAttributes", POINT) reaches
	 * doGetHotDeploymentPointAttributes with POINT as the value, while call("HotDeploy", null)
	 * falls to the default branch.
	 */
	private static Object call(String method, java.io.Serializable value) throws Exception {
		IoletRequestImpl request = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, method, value);
		HotDeployIolet iolet = new HotDeployIolet();
		switch (method) {
			case "GetHotDeploymentConfigs":
				return iolet.doGetHotDeploymentConfigs(session, request).getValue();
			case "GetHotDeploymentPointAttributes":
				return iolet.doGetHotDeploymentPointAttributes(session, request).getValue();
			default:
				// For HotDeploy the point is named by this parameter, whatever the value is: an
				// Attribute in importedPointIsDeployed, null in
				// pointBelowStaysDeployedWhenItsParentIsDeployedAgain.
				request.setParameter("reddot.hotdeploy.deploymentpoint", POINT);
				return iolet.doHotDeploy(session, request).getValue();
		}
	}

	@Test
	void configsOfTheRegistryNameTheirIolets() throws Exception {
		@SuppressWarnings("unchecked")
		List<HotDeploymentConfig> configs = (List<HotDeploymentConfig>) call("GetHotDeploymentConfigs", null);
		// orElseThrow fails the test with NoSuchElementException if no config carries the name
		// POINT.
		HotDeploymentConfig config = configs.stream().filter(c -> POINT.equals(c.getName())).findFirst().orElseThrow();
		assertTrue(config.isActive());
		// The class name is looked up by object type IOLET and the alias written in start.
		assertEquals("junit.HotIolet", config.getClassName(HotDeployConstants.ObjectType.IOLET, "junithotiolet"));
	}

	@Test
	void attributesOfAPointAreItsRegistryAttribute() throws Exception {
		Attribute point = (Attribute) call("GetHotDeploymentPointAttributes", POINT);
		assertEquals(POINT, point.getName());
		// An unknown point name gives null, not an exception.
		assertNull(call("GetHotDeploymentPointAttributes", "junitnosuchpoint"));
	}

	@Test
	void importedPointIsDeployed() throws Exception {
		// Purging first makes the not-registered check hold whatever earlier tests deployed.
		xletFactory.purgeDeploymentPoint(POINT);
		assertFalse(xletFactory.isRegistered(POINT));
		Attribute point = (Attribute) call("GetHotDeploymentPointAttributes", POINT);
		// The attribute read back from the iolet is sent as the value of the deploy request.
		assertEquals(Boolean.TRUE, call("HotDeploy", point));
		assertTrue(xletFactory.isRegistered(POINT));
	}

	@Test
	void pointBelowStaysDeployedWhenItsParentIsDeployedAgain() throws Exception {
		// Parent and child are deployed in this order, so CHILD is registered before POINT is
		// deployed again.
		xletFactory.deploy(POINT);
		xletFactory.deploy(CHILD);
		assertTrue(xletFactory.isRegistered(CHILD));

		// The value is null; the point is named only by the request parameter.
		assertEquals(Boolean.TRUE, call("HotDeploy", null));

		assertTrue(xletFactory.isRegistered(CHILD));
	}
}
