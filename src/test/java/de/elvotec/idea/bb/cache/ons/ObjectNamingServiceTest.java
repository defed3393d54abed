package de.elvotec.idea.bb.cache.ons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.weldero.deliveryserver.RunningProgram;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Objects fetched through the object naming service of the started program are fetched once and
 * then served from the cache, until they are unbound or the cache is reset (MBean operation).
 */
class ObjectNamingServiceTest {
	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("ons-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Static and never reset, so the test compares against the count taken at its start rather
	 * than absolute numbers.
	 */
	private static final AtomicInteger fetches = new AtomicInteger();

	/** fetches the key as the cached URL mappings do: lookup, fetch and bind with an external fetcher */
	private static Object fetch(String key) {
		ObjectFetchingContext context = new ObjectFetchingContextImpl(7, null);
		context.setExternalFetcher(new ObjectFetcher() {
			@Override
			public Object fetchObject(ObjectFetchingContext fetchingContext) {
				// Every fetch yields a new string, so assertNotSame tells a fresh fetch from a
				// cached one.
				return "value-" + fetches.incrementAndGet();
			}
		});
		return ObjectNamingService.getInstance().fetch(key, context);
	}

	@Test
	void fetchedObjectIsCachedUntilUnboundOrReset() {
		ObjectNamingService ons = ObjectNamingService.getInstance();
		int before = fetches.get();

		Object first = fetch("junit.ons.key");
		assertSame(first, fetch("junit.ons.key"));
		// Two calls but one fetch: the second call is served from the cache.
		assertEquals(before + 1, fetches.get());
		assertSame(first, ons.lookup("junit.ons.key"));

		// After unbind, the next fetch goes to the fetcher again.
		ons.unbind("junit.ons.key");
		assertNull(ons.lookup("junit.ons.key"));
		Object second = fetch("junit.ons.key");
		assertNotSame(first, second);
		assertEquals(before + 2, fetches.get());

		// The MBean operation that empties the cache.
		ons.resetEntries();
		assertNull(ons.lookup("junit.ons.key"));
		fetch("junit.ons.key");
		assertEquals(before + 3, fetches.get());
	}
}
