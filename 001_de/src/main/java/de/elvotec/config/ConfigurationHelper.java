/*
 * Builds the system properties from a caller's Properties. Each value is trimmed, ${name}
 * placeholders are filled from the installer properties file, the startup path is added, and
 * SysProp is then told to initialise. A static flag makes init do its work once, and reload clears
 * that flag and runs init again with new properties.
 */
package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationHelper {
	private ConfigurationHelper() {
	}

	private static boolean initialized = false;

	public static void init(final Properties prop) throws IOException {
		if (initialized) {
			return;
		}

		// Wrapping prop as defaults still lets propertyNames() below yield every key of prop.
		Properties initProps = new Properties(prop);

		Properties installProps = loadInstallerProperties();

		Properties sysProps = SysProp.getProperties();

		// Cleared first, so keys that are missing from the new properties do not survive a reload.
		sysProps.clear();

		for (Enumeration e = initProps.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String value = initProps.getProperty(key).trim();

			if (value.indexOf('$') >= 0) {
				// Do some variable replacement
				value = ConfigurationHelper.replaceVariables(installProps,
						value);
			}

			sysProps.setProperty(key, value);
		}

		String filename = FileNames.getStartupConf();
		// Set after the loop, so it overrides any key of the same name in the input.
		sysProps.setProperty("reddot.startup.path", filename);

		SysProp.initSystemProps();

		SysProp.setInitialised(true);

		// Set last: if any step above throws, the flag stays false and the next call tries again.
		initialized = true;
	}

	public static Properties loadInstallerProperties() {
		Properties result = new Properties();

		String webappbasedir = FileNames.getWebAppBaseDir();

		// A base dir of /opt/app gives /opt/app/WEB-INF/install/installer.properties; a missing or
		// unreadable file yields empty or partial properties.
		if (!webappbasedir.endsWith(File.separator)) {
			webappbasedir = webappbasedir.concat(File.separator);
		}

		File file = new File(webappbasedir + "WEB-INF" + File.separator
				+ "install" + File.separator + "installer.properties");

		if (file.exists()) {
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);
				result.load(fis);
			} catch (IOException e) {
				e.printStackTrace(Console.ignore);
			} finally {
				IOUtils.closeQuietly(fis);
			}
		}

		return result;
	}

	public static String replaceVariables(final Properties variables,
			String val) {
		// Key order is unspecified, so a placeholder inside a substituted value is only resolved
		// if its key comes later. The loop stops once no '$' is left: {home=/srv} turns
		// "${home}/logs" into "/srv/logs".
		for (Enumeration<?> keys = variables.keys(); keys.hasMoreElements();) {
			String plainkey = (String) keys.nextElement();
			StringBuilder key = new StringBuilder(plainkey);

			key.insert(0, "${");
			key.append('}');

			val = BasicStringTool.replace(val, key.toString(), variables
					.getProperty(plainkey));

			if (val.indexOf('$') < 0) {
				break;
			}
		}

		return val;
	}

	public static void reload(Properties newprops) throws IOException {
		ConfigurationHelper.initialized = false;
		ConfigurationHelper.init(newprops);
	}
}
