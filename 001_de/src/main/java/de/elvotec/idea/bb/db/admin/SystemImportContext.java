/*
 * Holds the settings of one system import: target database, import directory, definition name and
 * description, and which configuration sections to import. shouldImport answers per key, accepting
 * either a section key added via setShouldImport or a registry root that the constructor maps to a
 * section key. A true allowAll flag makes every key importable whatever the set holds.
 */
package de.elvotec.idea.bb.db.admin;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SystemImportContext implements Serializable {

    private static final long serialVersionUID = -7327541980021515076L;

    /**
     * Section keys such as "Connectors" or "ScheduledTasks"; HashSet ignores duplicate adds.
     */
    private Set<String> toImport = new HashSet<String>();
    private String database;
    private String importDefinitionName = "";
    private String importDescription = "";
    /**
     * False by default, so a new context imports nothing until keys are added or allowAll is set.
     */
    private boolean allowAll = false;
    private String importDir = "";

    /**
     * Maps registry root names to section keys. Several roots share one key, so enabling
     * "Connectors" covers all roots mapped to it.
     */
    private Map<String, String> rootToKeyMap = new HashMap<String, String>();

    public SystemImportContext() {
        rootToKeyMap.put("reddot.idea.nds", "Connectors");
        rootToKeyMap.put("reddot.schedules", "ScheduledTasks");
        rootToKeyMap.put("reddot.idea.user.csv-import", "UserImExJobs");
        rootToKeyMap.put("reddot.queue-synch", "ScheduledTasks");
        rootToKeyMap.put("reddot.idea.user.nds-import", "UserImExJobs");
        rootToKeyMap.put("reddot.idea.webservices", "Connectors");
        rootToKeyMap.put("reddot.portal.applications", "Connectors");
        rootToKeyMap.put("reddot.idea.auth.saplogonticket", "Connectors");
        rootToKeyMap.put("reddot.idea.rdb.services", "Connectors");
        rootToKeyMap.put("reddot.idea.system-exports", "ImExDefinitions");
        rootToKeyMap.put("reddot.idea.system-imports", "ImExDefinitions");
        rootToKeyMap.put("reddot.idea.operations", "PipeOperations");
        rootToKeyMap.put("reddot.idea.msg.smtp", "Connectors");
        rootToKeyMap.put("reddot.idea.hotdeploy", "HotDeployment");
        rootToKeyMap.put("reddot.idea.configuration.cms.elements", "ServerElements");
    }

    public String getImportDefinitionName() {
        return this.importDefinitionName;
    }

    /**
     * A null key depends only on allowAll. Example: with allowAll false and "ScheduledTasks" in
     * the set, "reddot.queue-synch" is not found directly, maps to "ScheduledTasks", and returns
     * true. An unmapped root such as "reddot.other" returns false.
     */
    public boolean shouldImport(String key) {
        if (key == null) {
            return allowAll;
        }
        // A direct match wins; the root mapping is consulted only when the key itself is not in
        // the set.
        if (!toImport.contains(key)) {
            key = rootToKeyMap.get(key);
            if (key == null) {
                return allowAll;
            }
        }
        return allowAll || toImport.contains(key);
    }

    /**
     * Null keys are ignored so the set never holds null.
     */
    public void setShouldImport(String key) {
        if (key == null) {
            return;
        }
        toImport.add(key);
    }

    public void removeShouldImport(String key) {
        if (key == null) {
            return;
        }
        toImport.remove(key);
    }

    public void setAllowAll(boolean allowAll) {
        this.allowAll = allowAll;
    }

    public boolean doesAllowAll() {
        return this.allowAll;
    }

    public String getImportDescription() {
        return this.importDescription;
    }

    public void setImportDescription(String importDescription) {
        this.importDescription = importDescription;
    }

    public void setImportDefinitionName(String importDefinitionName) {
        this.importDefinitionName = importDefinitionName;
    }

    public String getImportDir() {
        return importDir;
    }

    public void setImportDir(String importDir) {
        this.importDir = importDir;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }
}
