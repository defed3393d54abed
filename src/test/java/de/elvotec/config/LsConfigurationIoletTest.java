/*
 * Drives the iolet's global configuration operations directly with hand-built requests. Each read
 * sends GetGlobalConfiguration and unwraps the returned value, and each write wraps the whole
 * configuration in PersistGlobalConfiguration. The test checks values stored at first start and
 * adds the lock parameter. It then changes the parameter's value and checks that another parameter
 * survives the write. Teardown removes the lock parameter only if present, then stops the program.
 */
package de.elvotec.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.config.api.LsConfiguration;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The global server configuration of the iolet ILSCONFIG as OnlineReportUtils.setLockServer uses
 * it: read (GetGlobalConfiguration), one parameter changed, written back
 * (PersistGlobalConfiguration), on the started program's master database.
 */
class LsConfigurationIoletTest {
	/**
	 * Asserted absent at the start of the test, so teardown removes only what the test added.
	 */
	private static final String KEY = "reddot.cluster.host.lock";

	private static RunningProgram program;
	private static IoletSession session;
	private static final LsConfigurationIolet iolet = new LsConfigurationIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("lsconfig-test");
		// One iolet session is created at start and used for every call.
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			LsConfiguration config = getGlobal();
			// Writing back stores the whole configuration, so it is skipped when the key is
			// absent.
			if (config.getParameter(KEY) != null) {
				config.removeParameter(config.getParameter(KEY));
				persist(config);
			}
		} finally {
			program.stop();
		}
	}

	private static LsConfiguration getGlobal() throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ILSCONFIG, "GetGlobalConfiguration", null);
		// The request carries no value; the result's value is cast to LsConfiguration.
		return (LsConfiguration) iolet.doGetGlobalConfiguration(session, request).getValue();
	}

	private static void persist(LsConfiguration config) throws Exception {
		iolet.doPersistGlobalConfiguration(session,
				new IoletRequestImpl(IoletCache.IoletAlias.ILSCONFIG, "PersistGlobalConfiguration", config));
	}

	@Test
	void globalConfigurationIsReadChangedAndWrittenBack() throws Exception {
		LsConfiguration config = getGlobal();
		// the global configuration of ls-config.xml, stored at the first start
		assertEquals(0, config.getType());
		assertEquals("en", config.getParameter("reddot.locale.default.language").getValues()[0]);
		assertNull(config.getParameter(KEY));

		ConfigurationParameter lock = new ConfigurationParameter();
		lock.setKey(KEY);
		lock.setCategory("System");
		lock.setValues(new String[] { "node1" });
		lock.setActive(true);
		config.addParameter(lock);
		// The whole configuration is written, including the locale parameter read above, which the
		// end of the test checks again.
		persist(config);
		assertEquals("node1", getGlobal().getParameter(KEY).getValues()[0]);

		// as setLockServer switches the lock server
		config = getGlobal();
		// Only the value array is replaced; key, category and active flag keep their stored
		// values.
		config.getParameter(KEY).setValues(new String[] { "node2" });
		persist(config);
		LsConfiguration stored = getGlobal();
		assertEquals("node2", stored.getParameter(KEY).getValues()[0]);
		assertEquals("en", stored.getParameter("reddot.locale.default.language").getValues()[0]);
	}
}
