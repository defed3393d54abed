/*
 * Takes the IP authentication singleton from the running program and reconfigures it with an
 * anonymous configuration backed by a Properties object. It then asks authenticate whether a key
 * may be reached from an address. Both tests reconfigure the same singleton, so each passes every
 * setting its assertions depend on.
 */
package de.elvotec.idea.bb.ipauthentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Iterator;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The IP authentication service of the started program (SingletonEnum.IPAUTHENTICATIONSERVICE):
 * the settings ipmask.&lt;kind&gt;.&lt;alias&gt;1, 2, ... restrict the key &lt;kind&gt;.&lt;alias&gt; to the
 * addresses of the masks; keys without settings are not restricted.
 */
class IpAuthenticationServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("ip-authentication-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void settingsRestrictTheirKeyOnly() {
		// The cast to the implementation gives access to reconfig.
		IpAuthenticationService service = (IpAuthenticationService) Startup.getDiscoverSingleton()
				.get(SingletonEnum.IPAUTHENTICATIONSERVICE);
		Properties settings = new Properties();
		settings.setProperty("ipmask.iolet.demostatistics1", "192.168.*.*");
		settings.setProperty("ipmask.weblet.xdump1", "10.1.1.1");
		// A second numbered mask for the same key; the range token 0-9 is inclusive.
		settings.setProperty("ipmask.weblet.xdump2", "10.2.0-9.*");
		// Without the ipmask prefix, this setting restricts nothing.
		settings.setProperty("other.setting1", "10.1.1.1");
		// The service reads its settings only through these two methods; propertyNames is how it
		// finds the ipmask keys.
		service.reconfig(new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return settings.getProperty(key, defaultValue);
			}

			@Override
			public Iterator<String> propertyNames() {
				return settings.stringPropertyNames().iterator();
			}
		});

		assertTrue(service.authenticate("iolet.demostatistics", "192.168.4.5"));
		assertFalse(service.authenticate("iolet.demostatistics", "10.1.1.1"));
		assertTrue(service.authenticate("weblet.xdump", "10.1.1.1"));
		assertTrue(service.authenticate("weblet.xdump", "10.2.7.200"));
		assertFalse(service.authenticate("weblet.xdump", "10.2.10.1"));
		// iolet.iauth has no settings, so any address passes.
		assertTrue(service.authenticate("iolet.iauth", "172.16.0.1"));
	}

	/** a key that begins with another key (weblet.xchg.deliverDocument, weblet.xchg) keeps its own masks */
	@Test
	void aKeyThatBeginsWithAnotherKeepsItsOwnMasks() {
		IpAuthenticationService service = (IpAuthenticationService) Startup.getDiscoverSingleton()
				.get(SingletonEnum.IPAUTHENTICATIONSERVICE);
		Properties settings = new Properties();
		// One key is a prefix of the other.
		settings.setProperty("ipmask.weblet.xchg1", "10.1.1.1");
		settings.setProperty("ipmask.weblet.xchg.deliverDocument1", "10.9.9.9");
		service.reconfig(new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return settings.getProperty(key, defaultValue);
			}

			@Override
			public Iterator<String> propertyNames() {
				return settings.stringPropertyNames().iterator();
			}
		});

		assertTrue(service.authenticate("weblet.xchg.deliverDocument", "10.9.9.9"));
		assertFalse(service.authenticate("weblet.xchg.deliverDocument", "10.1.1.1"));
		// Nor does the shorter key gain the longer key's mask.
		assertFalse(service.authenticate("weblet.xchg", "10.9.9.9"));
	}
}
