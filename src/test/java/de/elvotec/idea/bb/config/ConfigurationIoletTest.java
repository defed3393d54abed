/*
 * Starts a program, writes two test parameters into its registry, and calls the ICONFIG iolet's
 * read and update operations directly against that registry. The read must return a tree that is
 * detached from the registry. The update must take a copy that LsRepositoryHelper changed and
 * write it back as one registry change. Setup and cleanup share the static program, session and
 * registry, and cleanup removes the whole test subtree before the program stops.
 */
package de.elvotec.idea.bb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The system configuration of the iolet ICONFIG as its callers use it: OnlineReportHelper and
 * HotdeployUtils read it (GetConfigurationNoLock), LsRepositoryHelper writes a changed copy back
 * (UpdateConfiguration), on the started program's registry.
 */
class ConfigurationIoletTest {
	/**
	 * The update test changes only KEY and the read test reads only READ_KEY, so each expected
	 * value holds whichever test runs first.
	 */
	private static final String KEY = "reddot.idea.rdb.services.juniticonfig.driver";
	private static final String READ_KEY = "reddot.idea.rdb.services.juniticonfig.url";
	/**
	 * The update test removes this setting from its copy and expects the registry to have it again
	 * afterwards.
	 */
	private static final String USAGE = "reddot.idea.lsrepo.repositories.default.instances.RDEMASTER.usage";

	private static RunningProgram program;
	private static IoletSession session;
	private static RegistryService registry;
	/**
	 * One iolet instance serves both tests; its do-methods are called with requests built by hand.
	 */
	private static final ConfigurationIolet iolet = new ConfigurationIolet();

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("iconfig-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		registry = Startup.getDiscoverSingleton().get(RegistryService.class);
		// Both parameters go into one modification block; commitOnCleanup is called last, and the
		// block is closed by try-with-resources.
		try (RegistryModificationBlock block = registry.beginModification()) {
			block.getParameterHandler().setParameter(KEY, "org.mariadb.jdbc.Driver");
			block.getParameterHandler().setParameter(READ_KEY, "jdbc:mariadb://localhost/junit");
			block.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() throws Exception {
		try (RegistryModificationBlock block = registry.beginModification()) {
			// Removing the parent attribute drops both test parameters, including the driver value
			// the update test changed.
			block.getParameterHandler().removeAttribute("reddot.idea.rdb.services.juniticonfig");
			block.commitOnCleanup();
		} finally {
			program.stop();
		}
	}

	/** the request of OnlineReportHelper.getAllRdbConnectors */
	private static Attributes getConfiguration() throws Exception {
		// The request carries no payload (null); getValue takes the attribute tree out of the
		// iolet response.
		return iolet.doGetConfigurationNoLock(session,
				new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "GetConfigurationNoLock", null)).getValue();
	}

	@Test
	void configurationIsReadAsACopy() throws Exception {
		Attributes sysConfig = getConfiguration();
		assertEquals("jdbc:mariadb://localhost/junit", BAO.Attributes().getNamedAttribute(sysConfig, READ_KEY).getValue());
		// changes of the copy stay out of the registry
		BAO.Attributes().getNamedAttribute(sysConfig, READ_KEY).setValue("changed");
		assertEquals("jdbc:mariadb://localhost/junit", RegistryUtils.getValue(READ_KEY));
	}

	@Test
	void changedCopyReplacesTheRegistryWithItsRepositoryPartUpToDate() throws Exception {
		// the copy LsRepositoryHelper changes and sends
		Attributes sysConfig = LsRepositoryHelper.getRepositoryConfiguration(false, false);
		BAO.Attributes().setAttrValue(sysConfig, KEY, "com.mysql.jdbc.Driver");
		BAO.Attributes().remove(sysConfig, USAGE);
		assertNull(BAO.Attributes().getNamedAttribute(sysConfig, USAGE));
		// Version before the update; the check below requires exactly one more, so the whole copy
		// must be written as a single modification.
		long version = registry.getVersion();

		iolet.doUpdateConfiguration(session, new IoletRequestImpl(IoletCache.IoletAlias.ICONFIG, "UpdateConfiguration", sysConfig));

		assertEquals("com.mysql.jdbc.Driver", RegistryUtils.getValue(KEY));
		assertEquals(version + 1, registry.getVersion());
		// the usage of the master database's instance is written again
		assertEquals("RDEMASTER", RegistryUtils.getValue(USAGE));
	}
}
