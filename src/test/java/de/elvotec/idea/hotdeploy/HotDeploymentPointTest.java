/*
 * Compiles a one-method class into a temporary classes folder that is not on the class path,
 * registers that folder as a hot deployment point in the registry, deploys it and runs the method
 * through JavaMethodActionHelper. start writes the source under target and compiles it with the
 * system Java compiler, requiring exit code 0. The test first shows Class.forName cannot load the
 * class, then writes the registry entry, deploys "hotdeploymentpointtest" and calls
 * HotMethods::mark with a map the method fills. stop removes the registry entry, purges the
 * deployment point and stops the program.
 */
package de.elvotec.idea.hotdeploy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A hot deployment point of the registry (reddot.idea.hotdeploy.&lt;point&gt;) makes the classes of
 * its deployment point (a folder outside the class path) available: once deployed, an event method
 * of a class registered there ("another class" of type JavaRegisterType) is found and run by the
 * JavaMethodActionHelper.
 */
class HotDeploymentPointTest {

	/**
	 * Full registry path of the entry; deploy and purge take only its last part,
	 * "hotdeploymentpointtest".
	 */
	private static final String POINT = "reddot.idea.hotdeploy.hotdeploymentpointtest";

	/**
	 * Must match the package and class in the written source.
	 */
	private static final String CLASS = "hotdeploymentpointtest.HotMethods";

	private static RunningProgram program;

	private static RegistryService registry;

	private static XLetFactory xletFactory;

	/**
	 * Output folder of the compiler; its file URI becomes the DeploymentPoint parameter.
	 */
	private static Path classes;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("hot-deployment-point-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		xletFactory = (XLetFactory) Startup.getDiscoverSingleton().get(SingletonEnum.XLETFACTORY);
		// a class that is only in the deployment point
		Path dir = Files.createTempDirectory(Paths.get("target"), "hotdeploy").toAbsolutePath();
		// The source sits under a folder that follows its package name inside the temporary
		// directory.
		Path source = dir.resolve("src/hotdeploymentpointtest/HotMethods.java");
		Files.createDirectories(source.getParent());
		Files.write(source, ("package hotdeploymentpointtest;\npublic class HotMethods {\n"
				+ "  public void mark(java.util.Map<Object, Object> params) { params.put(\"from\", \"hot deployment\"); }\n}\n")
				.getBytes(StandardCharsets.UTF_8));
		// With -d, the compiler writes the class as
		// classes/hotdeploymentpointtest/HotMethods.class, the package layout a class loader over
		// this folder expects.
		classes = Files.createDirectories(dir.resolve("classes"));
		// getSystemJavaCompiler returns null on a runtime without a compiler, so this needs a JDK;
		// the three null streams mean the default System streams, and 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
				source.toString()));
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(POINT);
			block.commitOnCleanup();
		} finally {
			xletFactory.purgeDeploymentPoint("hotdeploymentpointtest");
			program.stop();
		}
	}

	@Test
	void classOfTheDeployedPointRunsAsEventMethod() throws Exception {
		// Proves the class is not on the test class path, so a later successful call can only come
		// from the deployment point.
		assertThrows(ClassNotFoundException.class, () -> Class.forName(CLASS));
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler point = block.getParameterHandler(POINT);
			point.setParameter("Active", "true");
			point.setParameter("DeploymentPoint", classes.toUri().toString());
			point.setParameter("AnotherClass.c1.Active", "true");
			point.setParameter("AnotherClass.c1.ClassType", "JavaRegisterType");
			point.setParameter("AnotherClass.c1.DeploymentClassName", CLASS);
			block.commitOnCleanup();
		}
		// Deployed after the registry block has closed.
		xletFactory.deploy("hotdeploymentpointtest");

		Map<Object, Object> params = new HashMap<>();
		// The "class::method" string names mark, which puts "from" into the map it receives.
		JavaMethodActionHelper.getInstanceFromOns().executeMethod(CLASS + "::mark", params);

		assertEquals("hot deployment", params.get("from"));
	}
}
