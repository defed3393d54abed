package de.elvotec.idea.lsrepository;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.div.filesystem.FileNames;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Static helpers for the repositories (database servers) of the program that need no database
 * access: the configuration directory, the DDL script names and their placeholders, and the
 * comparison of repository settings. The database dependent part is reached through the
 * {@link LsRepositoryExtension} set when the database access starts.
 */
public class CommonLsRepositoryHelper {

    /** Folder of the repository configuration (config.xml) below the configuration directory. */
    public static final String DATABASE_CONFIGURATION_FOLDER = "database";

    /**
     * Volatile so an extension set when the database access starts is seen by all threads.
     */
    private static volatile LsRepositoryExtension extension;

    protected CommonLsRepositoryHelper() {
        // static helpers
    }

    /**
     * Sets the database dependent part of the repository handling.
     */
    public static void setExtenstion(LsRepositoryExtension lsRepositoryExtension) {
        extension = lsRepositoryExtension;
    }

    /**
     * @return the database dependent part, null before the database access started
     */
    public static LsRepositoryExtension getExtension() {
        return extension;
    }

    /**
     * Brings the repository part of the system configuration up to date, if the database access
     * has started; otherwise the configuration is left as it is.
     */
    public static void updateRepositoryConfiguration(Attributes sysConfig) {
        // Read once into a local, so the null check and the call use the same instance even if it
        // is replaced in between.
        LsRepositoryExtension ext = extension;
        if (ext != null) {
            ext.updateRepositoryConfiguration(sysConfig);
        }
    }

    /**
     * @return the directory of the repository configuration (config.xml, the key file of its
     * passwords and the datasource templates)
     */
    public static File getDatabaseConfigurationDirectory() {
        return new File(FileNames.getConfDir(), DATABASE_CONFIGURATION_FOLDER);
    }

    /**
     * @return true if a repository in use could take over the settings of the other one without
     * a restart, see {@link LsRepository#configEquals(LsRepository)}
     */
    public static boolean configEquals(LsRepository repository1, LsRepository repository2) {
        // Two nulls are equal; a null and a repository never are.
        if (repository1 == null || repository2 == null) {
            return repository1 == repository2;
        }
        return repository1.configEquals(repository2);
    }

    /**
     * Returns a new mutable set each call, so callers may remove entries without affecting others.
     *
     * @return the names of the DDL scripts of a repository
     */
    public static Set<String> getScriptNamesSet() {
        Set<String> scriptNames = new HashSet<String>();
        scriptNames.add("RDEMASTER");
        scriptNames.add("RDEUSER");
        scriptNames.add("project");
        scriptNames.add("archive");
        scriptNames.add("dropdb");
        return scriptNames;
    }

    /**
     * Collects the names of all [#name#] placeholders found in the script, sorted and without
     * duplicates.
     */
    public static Set<String> extractPlaceholders(String script) {
        Set<String> placeholderSet = new TreeSet<String>();
        if (script != null && script.length() > 0) {
            int start = 0;
            // For example "a [#x#] b [#y#] [#x#]" gives {x, y}. Markers do not nest: "[#a [#b#]"
            // gives "a [#b".
            for (int placeholderStart = script.indexOf("[#", start); placeholderStart != -1;
                 placeholderStart = script.indexOf("[#", start)) {
                // Skip the "[#" itself.
                placeholderStart += 2;
                int placeholderEnd = script.indexOf("#]", placeholderStart);
                if (placeholderEnd != -1) {
                    // The next search starts after the closing "#]".
                    start = placeholderEnd + 2;
                    placeholderSet.add(script.substring(placeholderStart, placeholderEnd));
                } else {
                    // an unclosed marker: go on after it
                    start = placeholderStart;
                }
            }
        }
        return placeholderSet;
    }

    /**
     * Parses "key=value" pairs, separated by semicolons or line breaks, into properties; a pair
     * without '=' is left out. The counterpart of {@link #toString(Properties)}.
     */
    public static Properties toProperties(String propertiesString) {
        Properties properties = new Properties();
        if (propertiesString == null) {
            return properties;
        }
        // The tokenizer skips empty tokens, so ";;" and "\r\n" need no special handling.
        StringTokenizer tokenizer = new StringTokenizer(propertiesString, ";\r\n");
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken().trim();
            int separatorPos = key.indexOf('=');
            // Only the whole pair is trimmed: " a = b " gives key "a " and value " b". The split
            // is at the first '=', so "a=b=c" gives value "b=c", and "=x" gives the key "".
            if (key.length() > 0 && separatorPos != -1) {
                properties.setProperty(key.substring(0, separatorPos), key.substring(separatorPos + 1));
            }
        }
        return properties;
    }

    /**
     * @return the properties as "key=value" lines
     */
    public static String toString(Properties placeholders) {
        StringBuilder result = new StringBuilder();
        Iterator<Map.Entry<Object, Object>> iter = placeholders.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, Object> entry = iter.next();
            // Pairs are separated by "\r\n", with none after the last; the order is that of the
            // Properties table, not sorted.
            result.append(entry.getKey()).append('=').append(entry.getValue());
            if (iter.hasNext()) {
                result.append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Adds every placeholder used in the script but not yet in the properties with an empty
     * value; existing values are kept.
     */
    public static void fillInNewPlaceholders(Properties placeholders, String script) {
        Collection<String> placeholderSet = extractPlaceholders(script);
        // removeAll is allowed here because extractPlaceholders returns a new, mutable set.
        placeholderSet.removeAll(placeholders.keySet());
        for (String key : placeholderSet) {
            // Only new keys are added, so existing values are never overwritten.
            placeholders.setProperty(key, "");
        }
    }

    /**
     * @return the names of the scripts that the repository node has no (or an empty) script of
     * below its "ddl" child
     */
    public static Collection<String> getEmptyScriptNames(Attribute repositoryAttr) {
        Set<String> scriptNames = getScriptNamesSet();
        // Without a "ddl" child every script name is returned.
        Attribute ddlAttr = BAO.Attribute().getAttributeByNameNoEx(repositoryAttr, "ddl");
        if (ddlAttr != null) {
            Iterator<Attribute> scriptsIter = BAO.Attribute().getChildIterator(ddlAttr);
            while (scriptsIter.hasNext()) {
                Attribute scriptAttr = scriptsIter.next();
                String script = BAO.Attribute().getValue(scriptAttr);
                // A script that is null or "" stays in the result; children with other names leave
                // the set unchanged.
                if (script != null && script.length() > 0) {
                    scriptNames.remove(scriptAttr.getName());
                }
            }
        }
        // A fresh set from getScriptNamesSet, so the removals above affect no other caller.
        return scriptNames;
    }
}
