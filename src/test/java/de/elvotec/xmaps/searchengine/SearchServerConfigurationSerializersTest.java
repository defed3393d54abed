/*
 * Writes a search server entry into the registry with a url containing an inline function and a
 * password, and reads both values back through a SubTreeParameterHandler rooted at that entry, the
 * same way the service reads them. Setup and teardown write and remove the entry in registry
 * modification blocks.
 */
package de.elvotec.xmaps.searchengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The serializers that SearchServerServiceImpl registers for reading the configuration of a
 * search server from its registry entry: strings have their inline functions evaluated, passwords
 * are read as stored.
 */
class SearchServerConfigurationSerializersTest {

	private static final String ENGINES = "reddot.idea.generic.search_engine";

	/**
	 * The test server's registry key under the search engine tree.
	 */
	private static final String SERVER = ENGINES + ".junitse";

	private static RunningProgram program;

	private static RegistryService registry;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("searchserver-config-test");
		registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			ParameterHandler server = block.getParameterHandler(SERVER);
			// The url holds an inline function that must be evaluated when the value is read.
			server.setParameter("url", "http://[##SEARCH.Invalid#].toLowerCase():8983/solr");
			server.setParameter("password", "secret");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().removeAttribute(SERVER);
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/** the configuration of the search server as ReactivationWorker hands it to SearchServerServiceImpl */
	private static ParameterHandler configuration() {
		// Makes a subtree handler rooted at the server's key, so that the serializers read the
		// relative names "url" and "password".
		return SubTreeParameterHandler.newInstance(registry.getParameterHandler(ENGINES), "junitse");
	}

	@Test
	void stringIsReadWithItsInlineFunctionsEvaluated() {
		// Expects the inline function to have been replaced by its evaluated result.
		assertEquals("http://search.invalid:8983/solr", new InlineFunctionSerializer().deserialize(configuration(), "url"));
	}

	@Test
	void passwordIsReadAsStored() {
		// Expects the decrypted password to equal the value written in start.
		assertEquals("secret", new SearchserverPasswordSerializer().deserialize(configuration(), "password").getDecryptedPassword());
	}
}
