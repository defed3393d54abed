/*
 * Static helpers for project maintenance. They renumber the targeting indexes stored under an
 * attribute's "targets" child and apply a registry.properties file to the registry. They also
 * regenerate the DDL scripts of the master repository and write property entries into a
 * ParameterHandler with placeholder substitution. The file-based updateRegistry removes four fixed
 * attributes inside a registry modification block, inserts every property through
 * insertAttributes, refreshes the DDL scripts, commits, and only then deletes the file. The
 * overload taking a writable area instead copies only keys under those same four prefixes into the
 * handler it is given.
 */
package de.elvotec.idea.bb.db.maintenance;

import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Centralize common utilities for Project maintenance here.
 * 
 */
@RevisionInfo(revision = "$Revision: 67450 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MaintenanceUtils {
        
    /**
     * All members are static; instances are not meant to exist.
     */
    private MaintenanceUtils() {
        
    }
        
    /**
     * Rebuilds every valid target from the "targets" child, assigns fresh index ids, validates
     * each one against the same two collections passed on every loop pass, and writes the result
     * back into the child attribute named by the target's item id.
     */
    public static void updateTargetingIds(CisResourceBundle rsrc, Attribute attribute) {
        Attribute targetsAttr = BAO.Attribute().getAttributeByNameNoEx(attribute, "targets");
        Map<String, TargetIndex> targets = targetsFromAttribute(targetsAttr);
        Map<Integer, Integer> usedIndexObjects = new HashMap<Integer, Integer>();
        BitSet usedIndexIds = new BitSet();
        // Ids run 1..n in HashMap iteration order, so with three targets they get 1, 2 and 3, but
        // which target gets which id is not fixed.
        int indexId = 1;
        for (TargetIndex ti : targets.values()) {
            ti.prepareCopy(false);
            ti.setIndexId(indexId++);
            ti.validate(rsrc, usedIndexObjects, TargetIndexImpl.ALLOWED_CLASS_IDS, usedIndexIds);
            // If no child with that item id exists, the renumbered target is not written back.
            Attribute attr = BAO.Attribute().getAttributeByNameNoEx(targetsAttr, ti.getItemId());
            if (attr != null) {
                ti.toAttribute(attr);
            }
        }
    }

    /**
     * A null attribute yields an empty map. Targets whose class id is not positive are dropped,
     * and a later target with an already used name replaces the earlier one.
     */
    private static Map<String, TargetIndex> targetsFromAttribute(Attribute targetsAttr) {
        Map<String, TargetIndex> result = new HashMap<String, TargetIndex>();
        if (targetsAttr != null) {
            for (Attribute targetAttr : BAO.Attribute().getChildIterator(targetsAttr)) {
                TargetIndexImpl ti = new TargetIndexImpl();
                ti.fromAttribute(targetAttr);
                if (ti.getTargetDaoClassId() > 0) {
                    result.put(ti.getName(), ti);
                }
            }
        }
        return result;
    }

    /** Update Registry, if an export file 'registry.properties' exists
     * 
     * @param dbImport directory containing registry.properties
     */
    public static void updateRegistry(File dbImport, Logger logger) {
        File registryUpdate = new File(dbImport, "registry.properties");
        if (registryUpdate.exists()) {
            try {
                Properties registryProperties = new SortedProperties();
                try (InputStream reader = DSIOMonitorUtils.newInputStream(registryUpdate)) {
                    registryProperties.load(reader);
                }
                RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
                RegistryModificationBlock block = registryService.beginModification();
                try {
                    ParameterHandler ph = block.getParameterHandler();
                    // These four attributes are cleared first so that the properties file fully
                    // redefines them rather than merging with old values.
                    ph.removeAttribute("reddot.idea.rdb.services.rdtrcrec15.prepared-operation");
                    ph.removeAttribute("reddot.idea.httpservice.csv16");
                    ph.removeAttribute("reddot.idea.httpservice.rdcomment15");
                    ph.removeAttribute("reddot.idea.httpservice.rdmoderation15");
                    // Null replacements means no placeholder substitution for this file.
                    MaintenanceUtils.insertAttributes(ph, registryProperties, null);
                    updateDdlScripts(ph);
                } finally {
                    // Commits even when insertion throws; a RuntimeException then still propagates
                    // after the commit.
                    registryService.commitModifcation(block);
                }
                // Deleted only after a successful commit, so a failed load or commit leaves the
                // file in place for a later attempt.
                FileUtils.forceDelete(registryUpdate);
            } catch (RegistryCommitException | IOException ex) {
                // Commit and IO failures, including a failed delete, are only logged, so callers
                // continue normally.
                logger.critical("updateRegistry", ex);
            }
        }
    }

    /**
     * Reads var/registry.properties under the given directory; IOException propagates, and
     * committing the handler is left to the caller.
     */
    public static void updateRegistry(ParameterHandler ph, File pathToWritableArea) throws IOException {
        Properties registryProperties = new SortedProperties();
        try (FileInputStream reader = new FileInputStream(new File(pathToWritableArea, "var/registry.properties"))) {
            registryProperties.load(reader);
        }
        ph.removeAttribute("reddot.idea.rdb.services.rdtrcrec15.prepared-operation");
        ph.removeAttribute("reddot.idea.httpservice.csv16");
        ph.removeAttribute("reddot.idea.httpservice.rdcomment15");
        ph.removeAttribute("reddot.idea.httpservice.rdmoderation15");
        // Copy only the parameters below the prefixes listed here.
        for (String key : registryProperties.stringPropertyNames()) {
            // These are prefix tests, so "reddot.idea.httpservice.csv16.port" is copied, and so is
            // any key that merely begins with one of the prefixes.
            if (key.startsWith("reddot.idea.rdb.services.rdtrcrec15")
                || key.startsWith("reddot.idea.httpservice.csv16")
                || key.startsWith("reddot.idea.httpservice.rdcomment15")
                || key.startsWith("reddot.idea.httpservice.rdmoderation15")) {
                ph.setParameter(key, registryProperties.getProperty(key));
            }
        }
    }

    public static void updateDdlScripts(ParameterHandler ph) {
        final String masterRepoName = ph.getParameter("reddot.idea.lsrepo.RDEMASTER.lsrepository");
        // Requires the handler to be an AttributesParameterHandler, otherwise ClassCastException.
        Attribute repoAttr = ((AttributesParameterHandler) ph).getAttribute("reddot.idea.lsrepo.repositories." + masterRepoName);
        Map<String, String> newScripts = LsRepositoryHelper.createAllDDLScripts(repoAttr, LsRepositoryHelper.getScriptNamesSet(),
                new HashMap<String, String>());
        for (Map.Entry<String, String> entry : newScripts.entrySet()) {
            // The "placeholders" entry of the generated map is not a script and is skipped; each
            // other entry is stored under "...repositories.<master>.ddl.<scriptName>".
            if (! "placeholders".equals(entry.getKey())) {
                ph.setParameter("reddot.idea.lsrepo.repositories." + masterRepoName + ".ddl." + entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Insert attributes into a server's parameter handler. Keys ending in '-' remove the attribute,
     * keys ending in '*' are stored with the password flag set.
     * 
     * @param ph the Parameter Handler to have attributes inserted
     * @param projectProperties the Properties that contain the parameters to insert
     * @param replacements the Properties used to support placeholder text replacement
     */
    public static void insertAttributes(ParameterHandler ph, Properties projectProperties, Properties replacements) {
        for (Map.Entry<Object, Object> entry : projectProperties.entrySet()) {
            String key = (String) entry.getKey();
            // Removal keys are checked before placeholder replacement, so "a.b-" removes "a.b"
            // literally, and its value is ignored.
            if (key.endsWith("-")) {
                key = key.substring(0, key.length() - 1);
                ph.removeAttribute(key);
                continue;
            }
            key = replacePlaceholders(key, replacements);
            String value = (String) entry.getValue();
            value = replacePlaceholders(value, replacements);

            boolean password = false;
            // Replacement runs first, then the trailing '*' is stripped: "db.pass*" stores
            // "db.pass" with the password flag set.
            if (key.endsWith("*")) {
                password = true;
                key = key.substring(0, key.length() - 1);
            }

            NameBean nameInfo = new NameBean(AttributeConstants.Source.UNSPECIFIED, key);
            // An index of -1 means a plain key; otherwise the parsed raw name and index are set
            // separately.
            if (nameInfo.getIndex() == -1) {
                ph.setParameter(key, value);
            } else {
                ph.setParameter(nameInfo.getRawAttributeName(), value, nameInfo.getIndex());
            }
            if (password) {
                // The flag is set on the key as stripped of '*', not on the raw name used for
                // indexed keys.
                ph.setPasswordFlag(key, true);
            }
        }
    }

    /**
     * Replace place holders within an input String with values specified in a Properties object. The format for these
     * placeholders is "[#name#]", where name is expected to be a key in the Properties object.
     * 
     * @param text the input String that might contain place holders
     * @param placeholders the Properties that have place holder values
     * @return String containing expanded results.
     */
    public static String replacePlaceholders(String text, Properties placeholders) {
        // Null placeholders return the text unchanged; updateRegistry relies on this by passing
        // null.
        if (placeholders == null) {
            return text;
        }
        String result = text;
        // Each placeholder is replaced in turn, so with host=srv "[#host#]:80" becomes "srv:80".
        // Iteration order is unspecified, so a value that itself contains a placeholder may or may
        // not be expanded. A non-String value throws ClassCastException.
        Iterator<Map.Entry<Object, Object>> entryIter = placeholders.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<Object, Object> entry = entryIter.next();
            String key = "[#" + entry.getKey() + "#]";
            String value = (String) entry.getValue();
            result = result.replace(key, value);
        }
        return result;
    }

}
