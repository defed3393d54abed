package de.elvotec.idea.apiutil.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.deliveryserver.RunningProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The task keys under which the cache controllers register and invalidate entries (the object
 * cache builds them from the project's properties, so the program runs).
 */
class CoaCacheTaskKeyTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("coa-cache-task-key-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/** an external key and a dependency on the same name share one task key, so the dependency reaches the entry */
	@Test
	void externalKeyAndItsDependencyShareTheTaskKey() {
		for (CoaCacheControllerImpl controller : new CoaCacheControllerImpl[] {
				CoaObjectCacheControllerImpl.getInstance(), CoaComponentCacheControllerImpl.getInstance()}) {
			assertEquals(controller.getTaskKey(new CoaCacheEntryDependencyImpl("news")),
					controller.getTaskKey(new CoaExternalCacheKey("news")));
		}
	}

	/** a component key gives its entry id as task key */
	@Test
	void componentKeyGivesItsEntryId() {
		assertEquals("menu", CoaComponentCacheControllerImpl.getInstance().getTaskKey(new CoaComponentCacheKey("menu")));
	}
}
