package de.elvotec.config.api;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

@RevisionInfo(
        revision = "$Revision: 64849 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    private static boolean initialized = false;

    /**
     * Initializes the system properties from the given properties.
     * Variables of the form ${name} in the values are replaced by the entries of
     * the installer properties (WEB-INF/install/installer.properties and
     * clusternode.configuration.properties).
     *
     * @param prop the configuration properties
     * @throws IOException if the installer properties cannot be read
     */
    public static void init(Properties prop) throws IOException {
        // Runs only once per class load. Later calls do nothing until reload() resets the flag.
        if (initialized) {
            return;
        }
        // prop becomes the defaults of initProps, so propertyNames() still lists all of its keys,
        // including its own defaults.
        Properties initProps = new Properties(prop);
        Properties installProps = loadInstallerProperties();

        Properties sysProps = SysProp.getProperties();
        // All existing system properties are discarded before the new set is copied in.
        sysProps.clear();

        Enumeration e = initProps.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();

            // Values are trimmed before substitution. Only values containing '$' are run through
            // variable replacement.
            String value = initProps.getProperty(key).trim();
            if (value.indexOf('$') >= 0) {
                value = replaceVariables(installProps, value);
            }
            sysProps.setProperty(key, value);

        }
        // The initialised flags are set only after every property has been stored. An exception
        // earlier leaves initialized false, so the next call retries.
        SysProp.initSystemProps();
        SysProp.setInitialised(true);
        initialized = true;
    }

    /**
     * Loads the installer.properties from WEB-INF/install and the
     * clusternode.configuration.properties from the writable area to handle
     * cluster specific variables.
     *
     * @return the merged properties
     * @throws IOException if a file cannot be read
     */
    public static Properties loadInstallerProperties() throws IOException {
        Properties result = new Properties();

        File file = FileAccessUtils.createFile(FileNames.getWebInfDir(), new String[]{"install", "installer.properties"});
        loadProperties(file, result);

        // Add entries from clusternode.configuration.properties
        File installationProperties = FileAccessUtils.createFile(FileNames.getWritableArea(), new String[]{"clusternode.configuration.properties"});
        // Loaded second, so its entries override installer.properties entries that have the same
        // key.
        loadProperties(installationProperties, result);


        return result;
    }

    private static void loadProperties(File file, Properties properties) throws IOException {
        // A missing file is skipped silently, which gives an empty or partial result instead of an
        // error.
        if (file.exists()) {
            try (InputStream fis = DSIOMonitorUtils.newInputStream(file)) {
                properties.load(fis);
            }
        }
    }

    /**
     * Replaces all ${name} occurrences in the value with the matching entries of the variables.
     */
    public static String replaceVariables(final Properties variables, String val) {
        // Replacement is single-pass in key iteration order. A substituted value that itself
        // contains ${x} is expanded only if key x comes later. Unknown variables stay as they are.
        for (String plainkey : variables.stringPropertyNames()) {
            StringBuilder key = new StringBuilder(plainkey);
            key.insert(0, "${");
            key.append('}');
            val = BasicStringTool.replace(val, key.toString(), variables.getProperty(plainkey));
            // Stops early once no '$' is left, because no placeholder can remain.
            if (val.indexOf('$') < 0) {
                break;
            }
        }
        return val;
    }

    /**
     * Clears the guard so init runs again and rebuilds all system properties from newprops.
     */
    public static void reload(Properties newprops) throws IOException {
        initialized = false;
        init(newprops);
    }
}
