/*
 * Checks that a URL mapping inserted through the controller is found by the data store entry in
 * both directions. The entry is cleared in the data store before it is read, so it is built again
 * with the new mapping and is not served from an earlier state. Teardown deletes the mapping by
 * its short path before stopping the program.
 */
package de.elvotec.db.access.controller.urlmapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMappingImpl;
import de.elvotec.idea.bb.div.Startup;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * URL mappings stored through the {@link UrlMappingController} are served by the program's data
 * store entry that the URL building reads, in both directions (short path to weblet path and back).
 */
class UrlMappingStoreEntryTest {
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("urlmapping-test");
	}

	@AfterAll
	static void stop() {
		ControllerFactory.getUrlMappingController().deleteUrlMapping("junit/short");
		program.stop();
	}

	@Test
	void storedMappingIsFoundByShortPathAndByWebletPath() {
		UrlMapping mapping = new UrlMappingImpl();
		mapping.setPathFrom("junit/short");
		mapping.setWebletTo("xchg");
		mapping.setPathTo("junit/long/page.htm");
		mapping.setActive(true);
		ControllerFactory.getUrlMappingController().insertUrlMapping(mapping);

		DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
		dataStore.clear(UrlMappingStoreEntry.class);
		UrlMappingStoreEntry entry = dataStore.get(UrlMappingStoreEntry.class);

		// Lookup by short path alone gives the weblet path.
		assertEquals("junit/long/page.htm", entry.get("junit/short").getPathTo());
		// The reverse lookup takes both the weblet and its path and gives back the short path.
		assertEquals("junit/short", entry.get("xchg", "junit/long/page.htm").getPathFrom());
		// The same path under another weblet finds nothing, so the weblet is part of the reverse
		// key.
		assertNull(entry.get("other", "junit/long/page.htm"));
	}
}
