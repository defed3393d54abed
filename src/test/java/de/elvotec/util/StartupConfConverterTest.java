/*
 * Writes a four-line startup.conf into a fresh temporary directory for each test: two active
 * settings, a commented setting and a commented sentence. One test reads it through
 * getStartupConfConfiguration. The other reads it with readProperties, writes the configuration
 * XML, and reads that back into a new LsConfiguration.
 */
package de.elvotec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.config.api.LsConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * startup.conf read into a configuration as the configuration helper reads it, and converted into
 * the configuration XML with its commented settings as inactive parameters.
 */
class StartupConfConverterTest {

	@TempDir
	Path dir;

	/**
	 * Of the two commented lines, only "reddot.port = 8080" has the key=value shape of a setting;
	 * the blanks around '=' end up in neither the key nor the value.
	 */
	private File startupConf() throws Exception {
		File file = dir.resolve("startup.conf").toFile();
		Files.write(file.toPath(), ("reddot.encoding.default=UTF-8\n" + "reddot.cluster=on\n" + "# reddot.port = 8080\n"
				+ "# a comment of several words = x\n").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	void settingsBecomeActiveParametersWithOptionsOfTheirKind() throws Exception {
		LsConfiguration configuration = new StartupConfConverter().getStartupConfConfiguration(startupConf());

		assertEquals("UTF-8", configuration.getAllParameterAsProperties().getProperty("reddot.encoding.default"));
		// The value "on" gives the parameter the choices on and off.
		assertArrayEquals(new String[] { "on", "off" }, configuration.getParameter("reddot.cluster").getField().getOptions());
		// The commented setting is left out of the configuration read this way.
		assertNull(configuration.getParameter("reddot.port"));
	}

	@Test
	void commentedSettingsAreWrittenAsInactiveParameters() throws Exception {
		StartupConfConverter converter = new StartupConfConverter();
		converter.readProperties(startupConf(), true);
		File xml = dir.resolve("ls-config.xml").toFile();

		// The XML is written to the temporary directory and then read back in a separate
		// LsConfiguration.
		converter.createXMLFromProperties(xml.getPath());

		LsConfiguration configuration = new LsConfiguration();
		configuration.initFromXML(xml);
		ConfigurationParameter port = configuration.getParameter("reddot.port");
		assertFalse(port.isActive());
		assertEquals("8080", port.getValues()[0]);
		assertTrue(configuration.getParameter("reddot.encoding.default").isActive());
		// Three parameters: the two active settings and reddot.port; the commented sentence yields
		// none.
		assertEquals(3, configuration.getAllParameter().size());
	}
}
