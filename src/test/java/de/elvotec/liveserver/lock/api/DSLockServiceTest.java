/*
 * Before each test, starts only the lock service through a fresh DiscoverSingleton, with a
 * configuration that answers "200" for the lock timeout key and the default for every other key,
 * and shuts it down afterwards. The tests lock one URN from the test thread and probe it from
 * another thread with lockInOtherThread, which returns the exception the attempt threw or null.
 * Together they check reentrant locking, exclusive write locks, shared read locks that cannot be
 * upgraded, and an unlock with no lock held.
 */
package de.elvotec.liveserver.lock.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.liveserver.urn.model.StringURN;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The lock service LOCKSERVICE started by the service framework, with a short lock timeout.
 */
class DSLockServiceTest {

	/**
	 * One registry per test, started in start and shut down in stop.
	 */
	private final DiscoverSingleton services = new DiscoverSingleton();
	private LockService lockService;
	private final StringURN urn = new StringURN("content:4711");

	@BeforeEach
	void start() {
		ServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				// Only the timeout key is overridden; a small timeout keeps refused attempts from
				// other threads short.
				return "reddot.lockservice.timeout".equals(key) ? "200" : defaultValue;
			}
		};
		services.start(Collections.singletonList(new DiscoverSingleton.ServiceEntry(SingletonEnum.LOCKSERVICE.name(),
				DSLockService.class.getName(), 1)), new ServiceInitContext("MASTERSERVLET", false),
				new ServiceConfigContext(services, configuration, "MASTERSERVLET", null));
		lockService = (LockService) services.get(SingletonEnum.LOCKSERVICE.name());
	}

	@AfterEach
	void stop() {
		services.shutdown();
	}

	/** tries the lock in another thread and gives back what it threw (or null) */
	private Throwable lockInOtherThread(LockType type) throws Exception {
		// The attempt runs on a pool thread, not the test thread, so locks held by the test count
		// as held by someone else.
		CompletableFuture<Throwable> result = CompletableFuture.supplyAsync(() -> {
			try {
				lockService.lock(urn, type);
				// Releasing right after a granted lock leaves the probe without any lasting
				// effect.
				lockService.unlock(urn);
				return null;
			} catch (RuntimeException e) {
				return e;
			}
		});
		// The 10-second bound keeps a hanging attempt from blocking the test; if it expires, get
		// throws and the test fails.
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void lockIsReentrantAndFreedByAsManyUnlocks() throws Exception {
		DSLockService service = (DSLockService) lockService;
		lockService.lock(urn, LockType.WRITE);
		// The second lock by the same thread is granted, so two unlocks are needed before the lock
		// is free.
		lockService.lock(urn, LockType.WRITE);
		lockService.unlock(urn);
		assertTrue(service.isLocked(urn));

		lockService.unlock(urn);

		assertFalse(service.isLocked(urn));
		// A probe from another thread now succeeds, proving the lock was fully released.
		assertNull(lockInOtherThread(LockType.WRITE));
	}

	@Test
	void writeLockOfAnotherThreadIsNotGrantedWithinTheTimeout() throws Exception {
		lockService.lock(urn, LockType.WRITE);
		try {
			assertTrue(lockInOtherThread(LockType.WRITE) instanceof LockNotGrantedException);
			// While another thread holds a write lock, even a read lock is refused.
			assertTrue(lockInOtherThread(LockType.READ) instanceof LockNotGrantedException);
		} finally {
			lockService.unlock(urn);
		}
	}

	@Test
	void readLocksAreSharedButNotUpgraded() throws Exception {
		lockService.lock(urn, LockType.READ);
		try {
			assertNull(lockInOtherThread(LockType.READ));
			// The thread holding a read lock cannot take a write lock on top of it; the refusal is
			// thrown to the caller.
			assertThrows(LockNotGrantedException.class, () -> lockService.lock(urn, LockType.WRITE));
		} finally {
			lockService.unlock(urn);
		}
	}

	@Test
	void unlockWithoutLockDoesNothing() {
		lockService.unlock(urn);
		assertFalse(((DSLockService) lockService).isLocked(urn));
	}
}
