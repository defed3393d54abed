/*
 * Reads the shipped first-start configuration from the source webapp folder, feeds its parameters
 * through ConfigurationHelper.reload into SysProp, and checks how reload treats spacing, unknown
 * variables and earlier properties. The other tests check three more cases: a missing file raises
 * IllegalStateException, persisting a seed keeps an active value already stored in a global
 * attribute, and replaceVariables fills ${...} from installer properties.
 */
package de.elvotec.config.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The shipped first-start configuration (WEB-INF/conf/ls-config.xml) seeds the system properties.
 */
class LsConfigurationSeedTest {

	@AfterEach
	void reset() {
		// Runs after each test so the webapp directory given to FileNames in the first test does
		// not carry over to the other tests.
		FileNames.init(null, null);
	}

	@Test
	void shippedConfigurationSeedsTheSystemProperties() throws IOException {
		// Resolves the configuration directory against src/main/webapp, so the test reads the file
		// as it ships.
		FileNames.init(new File("src/main/webapp"), null);
		LsConfiguration seed = new LsConfiguration();
		// the file LsConfigurationHelper.initializeConfigFromXML reads on the first start
		seed.initFromXML(FileAccessUtils.createFile(FileNames.getConfDir(), "ls-config.xml"));
		// The Properties returned here are changed below and then handed to reload, so reload gets
		// the seeded values plus the test's own entry.
		Properties settings = seed.getAllParameterAsProperties();
		assertEquals("UTF-8", settings.getProperty("reddot.encoding.default"));

		// Set before reload and absent from settings, so the check at the end shows whether reload
		// replaces the whole property set.
		SysProp.setProperty("left.over", "x");
		settings.setProperty("reddot.test.path", " ${UNKNOWN_VAR}/logs ");
		ConfigurationHelper.reload(settings);

		// This value comes only from the seeded file, so it proves the seed reached SysProp.
		assertEquals("en", SysProp.getProperty("reddot.locale.default.language"));
		// values are trimmed; unknown variables stay; settings of before are dropped
		assertEquals("${UNKNOWN_VAR}/logs", SysProp.getProperty("reddot.test.path"));
		assertNull(SysProp.getProperty("left.over"));
	}

	/** a missing ls-config.xml is reported, not seeded as an empty configuration */
	@Test
	void missingConfigurationFileIsReported() {
		LsConfiguration seed = new LsConfiguration();
		// The path under target is expected not to exist.
		assertThrows(IllegalStateException.class, () -> seed.initFromXML(new File("target/missing-ls-config.xml")));
	}

	/** seeding over a stored global configuration (no force) keeps its active parameters */
	@Test
	void seedingKeepsTheActiveStoredParameters() {
		ConfigurationParameter parameter = new ConfigurationParameter();
		parameter.setKey("reddot.junit.kept");
		parameter.setValues(new String[] { "seed" });
		parameter.setActive(true);
		LsConfiguration seed = new LsConfiguration();
		seed.addParameter(parameter);
		// The stored entries use the parameter key with its dots turned into underscores, followed
		// by .active and .values.
		Attribute global = BAO.Attribute().newAttribute("global");
		BAO.Attribute().setAttrValue(global, "reddot_junit_kept.active", "true");
		BAO.Attribute().setAttrValue(global, "reddot_junit_kept.values", "stored");

		// The constructor argument and both trailing flags are false here.
		new LsConfigurationHelper(false).persist(seed, global, "config.global", false, false);

		// The stored value "stored" wins over the seed's "seed" because the stored parameter is
		// marked active.
		assertEquals("stored", BAO.Attribute().getAttrValue(global, "reddot_junit_kept.values"));
	}

	@Test
	void variablesAreReplacedFromTheInstallerProperties() {
		Properties installer = new Properties();
		installer.setProperty("SERVER_ALIAS", "node1");
		// The ${SERVER_ALIAS} placeholder is replaced by the installer property of that name,
		// giving config.instance.node1.
		assertEquals("config.instance.node1", ConfigurationHelper.replaceVariables(installer, "config.instance.${SERVER_ALIAS}"));
	}
}
