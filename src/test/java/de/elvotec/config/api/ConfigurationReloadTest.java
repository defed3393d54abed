/*
 * Checks that a parameter persisted in the global configuration shows up through SysProp only
 * after the start service handles a RELOAD configuration notification. The test builds the
 * parameter from an existing one under a new key and persists it. It shows the system setting is
 * still absent, then reloads and reads it. Teardown removes the key, persists and reloads again,
 * and stops the program in any case.
 */
package de.elvotec.config.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.config.model.ConfigurationNotification;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.idea.bb.div.StartupService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A parameter stored in the global configuration of the started program takes effect as a system
 * setting when the start service gets the configuration notification RELOAD (as after saving the
 * configuration page).
 */
class ConfigurationReloadTest {

	private static final String KEY = "reddot.test.configurationreloadtest";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("configuration-reload-test");
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			LsConfigurationHelper helper = new LsConfigurationHelper();
			LsConfiguration global = helper.getGlobalConfiguration();
			ConfigurationParameter parameter = global.getParameter(KEY);
			if (parameter != null) {
				global.removeParameter(parameter);
				helper.persistGlobalConfiguration(global);
				// Sends RELOAD again so the configuration without the key is taken up, as the test
				// did for the added key.
				reload();
			}
		} finally {
			program.stop();
		}
	}

	@Test
	void storedParameterIsASystemSettingAfterTheReload() throws Exception {
		assertNull(systemSetting());
		LsConfigurationHelper helper = new LsConfigurationHelper();
		LsConfiguration global = helper.getGlobalConfiguration();
		// Starts from an existing stored parameter, then sets key, name and values for this test.
		ConfigurationParameter parameter = new ConfigurationParameter(global.getParameter("reddot.encoding.default"));
		parameter.setKey(KEY);
		parameter.setName("configuration reload test");
		parameter.setValues(new String[] {"reloaded"});
		global.putParameter(parameter);
		helper.persistGlobalConfiguration(global);
		// Persisting alone leaves the system setting unchanged; only the reload below is expected
		// to change it.
		assertNull(systemSetting());

		reload();

		assertEquals("reloaded", systemSetting());
		assertEquals("reloaded", new LsConfigurationHelper().getGlobalConfiguration().getParameter(KEY).getValues()[0]);
	}

	private static String systemSetting() {
		// Reads the setting under the same key the configuration parameter uses.
		return de.elvotec.idea.locale.SysProp.getProperty(KEY);
	}

	private static void reload() {
		StartupService service = (StartupService) Startup.getDiscoverSingleton().get(SingletonEnum.STARTUPSERVICE);
		// The RELOAD notification is handed straight to the start service from the discovery
		// singleton.
		service.handleNotification(new ConfigurationNotification(ConfigurationNotification.ConfigurationType.RELOAD));
	}
}
