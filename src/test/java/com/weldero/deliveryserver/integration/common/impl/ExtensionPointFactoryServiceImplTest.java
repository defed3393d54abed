/*
 * Builds a web application in a JUnit temporary directory with two JARs in WEB-INF/lib. Each
 * manifest names a search service factory class, one that exists and one that does not. The test
 * points the file names at that directory, starts only the extension point factory service and
 * checks the lookups by extension point and id. The broken JAR must not keep the working factory
 * from being found.
 */
package com.weldero.deliveryserver.integration.common.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.api.ServiceDiscovery;
import com.weldero.deliveryserver.integration.common.ui.UiConfigurationController;

import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extension JARs in WEB-INF/lib name their factories in the manifest; the service loads them at
 * start and hands them out by id.
 */
class ExtensionPointFactoryServiceImplTest {

	/** A search service factory that needs no licence module. */
	public static class SearchFactory implements ExtensionPointFactory<Object, Object> {
		/**
		 * Package-private so the test can read it; null until init runs.
		 */
		ServiceDiscovery serviceDiscovery;

		@Override
		public String getID() {
			return "OTCSSE";
		}

		@Override
		public void init(ServiceDiscovery discovery) {
			serviceDiscovery = discovery;
		}

		@Override
		public void destroy() {
		}

		@Override
		public String[] getRequiredLicenseModules() {
			return null;
		}

		@Override
		public Class<Object> getUiConfigurationClass() {
			return Object.class;
		}

		@Override
		public UiConfigurationController getUiConfigurationController() {
			return null;
		}
	}

	/**
	 * A new registry for each test under JUnit's default per-method lifecycle.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();

	@AfterEach
	void shutdown() {
		services.shutdown();
		// Resets the file name roots so the temporary web application does not carry over into
		// later tests.
		FileNames.init(null, null);
	}

	private static void writeJar(File lib, String name, String searchFactoryClass) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The factory class name is stored under the manifest attribute of the search service
		// extension point.
		manifest.getMainAttributes().putValue(ExtensionPoints.SEARCHSERVICE.getManifestName(), searchFactoryClass);
		// The JAR holds only its manifest and no class files, so the named class must be found on
		// the test's own classpath.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, name)), manifest)) {
			jar.flush();
		}
	}

	@Test
	void factoriesOfTheExtensionJarsAreHandedOutById(@TempDir Path webapp) throws IOException {
		File lib = new File(webapp.toFile(), "WEB-INF/lib");
		lib.mkdirs();
		writeJar(lib, "search.jar", SearchFactory.class.getName());
		writeJar(lib, "broken.jar", "com.example.MissingFactory");
		// Set before the service starts, because the service loads the JARs at start.
		FileNames.init(webapp.toFile(), null);
		SingletonEnum entry = SingletonEnum.EXTENSIONPOINTFACTORYSERVICE;
		// Only this one service is started, with a configuration that answers defaults.
		services.start(Collections.singletonList(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel())),
				new ServiceInitContext("MASTERSERVLET", false), new ServiceConfigContext(services, new AbstractServiceConfiguration() {
					@Override
					public String getProperty(String key, String defaultValue) {
						return defaultValue;
					}
				}, "MASTERSERVLET", null));
		ExtensionPointFactoryService service = services.get(ExtensionPointFactoryService.class);

		SearchFactory factory = service.getExtensionPointFactoryByID(ExtensionPoints.SEARCHSERVICE, "OTCSSE");
		assertNotNull(factory);
		// Shows that the service called init on the factory.
		assertNotNull(factory.serviceDiscovery);
		// The id "ot7" returns the identical factory instance.
		assertSame(factory, service.getExtensionPointFactoryByID(ExtensionPoints.SEARCHSERVICE, "ot7"));
		// An unknown id gives null, not an exception; so does a known id under another extension
		// point.
		assertNull(service.getExtensionPointFactoryByID(ExtensionPoints.SEARCHSERVICE, "SOLR"));
		assertNull(service.getExtensionPointFactoryByID(ExtensionPoints.REPOSITORY, "OTCSSE"));
		List<ExtensionPointFactory<?, ?>> all = new ArrayList<ExtensionPointFactory<?, ?>>();
		service.getExtensionPointFactories(ExtensionPoints.SEARCHSERVICE).forEach(all::add);
		// The broken JAR adds nothing, so the search service point lists only the one factory.
		assertEquals(List.of(factory), all);
	}
}
