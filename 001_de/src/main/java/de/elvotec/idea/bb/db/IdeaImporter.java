/*
 * Reads exported XML files from a fixed set of subdirectories and writes each recognised object
 * (users, user groups, BLOBs, the system configuration attribute tree, attribute declarations,
 * connectors, import/export info and URL mappings) into the database named by the importer's
 * alias. reload walks each subdirectory, parses every file not filtered out, and dispatches on the
 * root tag name to one insert method. Most insert methods open their own transaction, replace any
 * existing object with the same key, then call incObjects to update the shared report count once
 * the commit completes. Several inserts only run when the session's import context selects their
 * category. When the configuration tree is imported, the repository settings inside it are either
 * overwritten with the defaults or stored as imported, depending on one flag.
 */
package de.elvotec.idea.bb.db;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;
import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.urlmapping.UrlMappingController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.AttributeImexInfoManager;
import de.elvotec.dbaccess.manager.ConfigurationManager;
import de.elvotec.dbaccess.manager.InternalBlobManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserExportConnectorManager;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.manager.UserStandardImportConnectorManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.db.admin.SystemImportContext;
import de.elvotec.idea.bb.db.maintenance.MaintenanceUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.mlsupport.dom.support.XmlHelper;
import de.elvotec.xmaps.db.SwapPathMapping;
import de.elvotec.xmaps.transport.InputHandler;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IdeaImporter extends CpsImporter implements BaseImporter {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * Defaults to true, so an imported configuration gets the default repository and instance
     * mappings unless a caller sets this false through setOverwriteImportedRepositoryWithDefault
     * before reload.
     */
    private boolean overwriteImportedRepositoryWithDefault = true;

    /*
     * PUBLIC METHODS ***********************************************************************************************
     */

    /**
     * reload - imports IDEA items from filesystem
     *
     * @param reloadDirectory Directory
     * @return boolean Cancel
     * @throws DatabaseException
     */
    @Override
    public final boolean reload(File reloadDirectory, ImexMeta aImexMeta) throws DatabaseException {
        // The resource bundle is used only to localise the progress text shown for each file.
        CisResourceBundle rsrc = session.getResourceBundle();
        InputHandler zipHandler = getZipInputHandler();
        File[] file;
        Element element;
        String tagname;
        // A zip input handler lets reading go ahead even when the given path is not a directory;
        // without one, a non-directory path ends the import at once with false.
        if (zipHandler == null && !reloadDirectory.isDirectory()) {
            println(Level.FATAL, "file '" + reloadDirectory + "' is not a directory!");
            return false;
        }

        // The suppression patterns and case flag come from the import configuration and are
        // applied per file, so filtered files are neither parsed nor counted.
        String[] suppress = ExportImportHelper.getFilenameFilterConfig("import");
        boolean caseOn = ExportImportHelper.getFilenameCaseConfig("import");

        // Subdirectories are taken from the exporter, so the import reads them in the order the
        // exporter lists them. Objects in an earlier subdirectory are therefore written before
        // those in a later one.
        String[] subDirs = IdeaExporter.getSubDirectories();

        println(Level.INFO, "Start importing IDEA from '" + reloadDirectory + "'");
        // Only the first process info of the session is checked for a stop request and receives
        // progress; when it is null the loop runs with no abort check.
        ProcessInfo processInfo = session.getFirstProcessInfo();
        for (String subDir : subDirs) {
            // The file list is built per subdirectory under the reload directory; each entry is
            // handled by itself, so a broken file does not stop the others.
            file = ExportImportHelper.getFileList(report, FileAccessUtils.createFile(reloadDirectory, new String[]{subDir}).getAbsolutePath());

            for (int j = 0; j < file.length; j++) {
                // The stop request is checked before each file, so an abort leaves the files read
                // so far imported and returns true, the only path that does.
                if (processInfo != null && processInfo.getShallStop()) {
                    println(Level.INFO, "Process aborted");
                    return true;
                }
                if (ExportImportHelper.suppressFileWith(suppress, caseOn, file[j])) {
                    continue;
                }

                println(Level.DEBUG, "Imported: " + report.getObjects() + " reading: " + ExportImportHelper.getPrintFilename(file[j]) + " ");

                try {
                    // Parse failures are logged and the file skipped; the element and tag name
                    // variables are reassigned for each file, so a skipped file leaves nothing
                    // behind.
                    element = ExportImportHelper.getElementFromFile(report, file[j], null, null);
                    tagname = element.getTagName();
                } catch (Exception ex) {
                    logger.info("", ex);
                    println(Level.ERROR, "  Error parsing file " + ExportImportHelper.getPrintFilename(file[j]));
                    continue;
                }

                if (processInfo != null) {
                    // The text after the first colon is the object kind, e.g. "rde:UrlMapping"
                    // gives "UrlMapping"; with no colon indexOf returns -1, so the whole tag name
                    // is used.
                    String className = tagname.substring(tagname.indexOf(':') + 1);
                    processInfo.setProgressDetail(j + " '" + className + "' " + rsrc.get("progressImported") + ExportImportHelper.getProgressStatusString(rsrc, report));
                }

                // The target database is resolved again for each file from the alias. In the user
                // database only user groups and users are imported and every other tag is silently
                // skipped; elsewhere those two tags are skipped instead.
                DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
                if (DBIdent.RDEUSER.equals(dbIdent)) {
                    if ("rde-idea:usergroup".equals(tagname)) {
                        insertUserGroup(element);
                    } else if ("rde-idea:user".equals(tagname)) {
                        insertUser(element);
                    }
                } else if ("rde-idea:usergroup".equals(tagname) || "rde-idea:user".equals(tagname)) {
                    // users and user groups are only imported into the user database
                } else if ("rde-idea:blob".equals(tagname)) {
                    insertBlob(element);
                } else if ("rde-idea:attributes".equals(tagname)) {
                    insertAttributes(element);
                } else if ("rde-idea:attribute".equals(tagname)) {
                    // The subdirectory name is passed on because for this tag it decides whether
                    // the file is a generic dialog attribute or an attribute declaration tree.
                    importGenericOrAttributeDeclaration(element, subDir);
                } else if ("rde-idea:attribute-declaration".equals(tagname)) {
                    insertAttributeDeclaration(element);
                } else if ("rde-idea:user-std-export-connector".equals(tagname)) {
                    insertUserXmlExporter(element);
                } else if ("rde-idea:user-std-import-connector".equals(tagname)) {
                    insertUserXmlImporter(element);
                } else if ("rde-idea:ImexInfo".equals(tagname)) {
                    // unsupported
                } else if ("rde:AttributeImexInfo".equals(tagname)) {
                    insertAttributeImexInfo(element);
                } else if ("rde:UrlMapping".equals(tagname)) {
                    insertUrlMapping(element);
                } else if ("rde-idea:meta".equals(tagname)) {
                    logger.trace("tagname is rde-idea:meta");
                } else {
                    println(Level.INFO, "unknown IDEA object '" + tagname + "' found reading file " + ExportImportHelper.getPrintFilename(file[j]));
                }

            }
        }
        // Returns false for a completed run; per-object failures are only reported through println
        // and the log, not in the return value.
        println(Level.INFO, "IDEA imported");

        return false;

    }

    /**
     * imports a user attribute for a generic dialog from filesystem
     *
     * @param element Element
     * @param dir     String
     */
    @SuppressWarnings("deprecation")
    private void importGenericOrAttributeDeclaration(Element element, String dir) {
        // A non-null generic root marks a generic dialog attribute; otherwise the directory name
        // selects one of the declaration rule types, and other directories import nothing.
        String root = IdeaExporter.genericPathFromDir(dir);
        if (root == null) {
            if (session != null) {
                // The import context is read from the session under a fixed key; without a session
                // or a context nothing is imported from this element.
                SystemImportContext impContext = (SystemImportContext) session.getAttribute("idatabases.import.context");
                if (impContext == null) {
                    return; //system failure, no import context set
                }
                // If this is the content attribute access directory but that category is not
                // selected, control falls to the NDS check, which only acts on the two NDS mapping
                // directory names.
                if ("contentattributeaccess".equals(dir) && impContext.shouldImport("ContentAttributeAccess")) {
                    println(Level.DEBUG, "Importing Content Attribute Access");
                    insertAttributeDeclarations(element, CommonAttributeRulesConstants.RuleType.SEARCHENGINE);
                } else if (impContext.shouldImport("NdsUserMappings")) {
                    if ("nds-attr-mapping".equals(dir)) {
                        println(Level.DEBUG, "Importing NDS User Attribute Mapping");
                        insertAttributeDeclarations(element, CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE);
                    } else if ("nds-field-mapping".equals(dir)) {
                        println(Level.DEBUG, "Importing NDS User Fields Mapping");
                        insertAttributeDeclarations(element, CommonAttributeRulesConstants.RuleType.NDS_FIELD);
                    }
                }
            }

            return;
        } else {
            // Hands over the directory, not the computed root, because insertGenericAttribute
            // derives the root again itself.
            insertGenericAttribute(element, dir);
        }
    }

    private void insertGenericAttribute(Element element, String dir) {
        // With a null directory nothing is done; with a null session the element is also dropped
        // without any log entry.
        if (dir == null) {
            return;
        }
        String root = IdeaExporter.genericPathFromDir(dir);
        if (session != null) {
            SystemImportContext impContext = (SystemImportContext) session.getAttribute("idatabases.import.context");
            if (impContext == null) {
                return; //system failure, no import context set
            }
            // The generic root itself is the category name asked of the import context, so each
            // generic dialog can be selected on its own.
            if (!impContext.shouldImport(root)) {
                return; //do not import
            }
            if (root == null) {
                return;
            }
            // Drops the last dot-separated segment to get the registry path, e.g. "a.b.c" becomes
            // "a.b"; a root with no dot would make lastIndexOf return -1 and substring throw.
            root = root.substring(0, root.lastIndexOf('.'));
            RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
            try {
                // The root attribute is rebuilt from XML and written to the registry by path, not
                // through a database transaction, so it is counted as soon as setAttribute
                // returns.
                Attribute rootAttr = (Attribute) new DBXmlImEx().fromXml(element);
                String name = rootAttr.getName();
                println(Level.DEBUG, "Importing " + name);
                registryService.setAttribute(root, rootAttr);
                incObjects();
            } catch (DatabaseException dbex) {
                // A DatabaseException from parsing or writing is only logged, so one bad generic
                // attribute does not stop the import of further files.
                logger.info("Thrown inserting Generic Dialog Attribute for root={}", dbex, root);
            }
        }
    }

    /**
     * insert user standard xml importer connector from idea
     *
     * @param element XML Element
     */
    private void insertUserXmlImporter(Element element) {
        if (session != null) {
            SystemImportContext impContext = (SystemImportContext) session.getAttribute("idatabases.import.context");
            if (impContext == null) {
                return; //system failure, no import context set
            }
            if (!impContext.shouldImport("UserImExJobs")) {
                return; //do not import
            }

            println(Level.DEBUG, "Importing User Standard XML Importer");
            // The connector is parsed before the transaction starts; a failure here escapes the
            // DatabaseException catch unless it is itself a DatabaseException.
            StandardImportConnector connector = (StandardImportConnector) new DBXmlImEx().fromXml(element);

            DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
            TransactionHandler tha = null;
            boolean commit = false;
            try {
                try {
                    UserStandardImportConnectorManager manager = ManagerService.getUserStandardImportConnectorManager();
                    // Lookup, delete and insert share one transaction, so an existing connector
                    // with the same alias is replaced by the imported one in a single unit of
                    // work.
                    tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                    tha.beginIfFirst();

                    String alias = connector.getAlias();
                    StandardImportConnector oldConnector = manager.getConnectorByAlias(dbIdent, tha, alias);
                    if (oldConnector != null) { // delete existing connector
                        manager.deleteConnector(dbIdent, tha, oldConnector);
                    }
                    manager.insertStandardImportConnector(dbIdent, tha, connector);

                    // Set only after the insert returned; if anything before it throws, cleanup
                    // receives false and no commit is requested.
                    commit = true;
                } finally {
                    if (tha != null) {
                        tha.cleanup(commit);
                        // The object count is raised only when the handler reports a completed
                        // commit, so a failed commit is neither counted nor reported here beyond
                        // the log.
                        if (tha.isCommitComplete()) {
                            incObjects();
                        }
                    }
                }

            } catch (DatabaseException dbex) {
                logger.info("Thrown inserting User XML Importer", dbex);
            }
        }
    }

    /**
     * insert user standard xml exporter connector from idea
     *
     * @param element XML Element
     */
    private void insertUserXmlExporter(Element element) {
        if (session != null) {
            SystemImportContext impContext = (SystemImportContext) session.getAttribute("idatabases.import.context");
            if (impContext == null) {
                return; //system failure, no import context set
            }
            if (!impContext.shouldImport("UserImExJobs")) {
                return; //do not import
            }

            println(Level.DEBUG, "Importing User Standard XML Exporter");
            // Mirrors the importer connector path: same context category, same alias-based
            // replacement, only the manager and connector type differ.
            ExportConnector connector = (ExportConnector) new DBXmlImEx().fromXml(element);
            boolean commit = false;

            DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
            TransactionHandler tha = null;
            try {
                try {
                    UserExportConnectorManager manager = ManagerService.getUserExportConnectorManager();

                    // The transaction is opened inside the inner try so the finally block can tell
                    // from a null handler that no cleanup is needed.
                    tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                    tha.beginIfFirst();

                    String alias = connector.getAlias();
                    ExportConnector oldConnector = manager.getConnectorByAlias(dbIdent, tha, alias);
                    if (oldConnector != null) { // delete existing connector
                        manager.deleteConnector(dbIdent, tha, oldConnector);
                    }
                    manager.insertExportConnector(dbIdent, tha, connector);

                    commit = true;
                } finally {
                    if (tha != null) {
                        tha.cleanup(commit);
                        if (tha.isCommitComplete()) {
                            incObjects();
                        }
                    }
                }
            } catch (DatabaseException dbex) {
                logger.info("Thrown inserting User XML Exporter", dbex);
            }
        }
    }

    /**
     * insert the UserGroup
     *
     * @param anElement XML Wrapper
     */
    public void insertUserGroup(Element anElement) {
        UserGroup ug;
        String name = "";
        String path = "";
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

        UserGroupManager groupManager = ManagerService.getUserGroupManager();
        TransactionHandler tha = null;
        boolean doCommit = false;
        try {
            try {
                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();

                // A new empty group is filled from XML and then given a fresh GUID, so the stored
                // group never keeps the GUID from the exported file.
                ug = BAO.UserGroup().newUserGroup();
                DBXmlImEx externalizer = new DBXmlImEx();
                externalizer.fromXml(ug, anElement);
                BAO.UserGroup().setNewGuid(ug); //drop guid and create new one!
                name = ug.getName();
                path = ug.getPath();
                println(Level.DEBUG, "Importing UserGroup [" + name + "(" + path + ")].");

                // Exceptions here are caught in the inner block, so doCommit stays false and the
                // finally block below still runs cleanup.
                groupManager.insertUserGroup(dbIdent, tha, ug, false, true, true);
                doCommit = true;
            } catch (Exception dbex) {
                println(Level.ERROR, "UserGroup name=[" + name + "(" + path + ")] insert error! " + dbex);
                dbex.printStackTrace(Console.err);
            }
        } finally {
            if (tha != null) {
                // Commits only when the insert succeeded. Whether anything was saved is read
                // from isCommitComplete and getException.
                tha.cleanup(doCommit);
                if (tha.isCommitComplete()) {
                    incObjects();
                    println(Level.DEBUG, "UserGroup name=[" + name + "(" + path + ")] imported");
                }
                // Errors raised during cleanup are reported separately from those caught above, so
                // one failed group can log two error messages.
                if (tha.getException() != null) {
                    println(Level.ERROR, "UserGroup name=[" + name + "(" + path + ")] insert error! " + tha.getException());
                    tha.getException().printStackTrace(Console.err);
                }
            }
        }
    }

    /**
     * insert the attribute tree (system configuration)
     *
     * @param anElement XML Wrapper
     */
    public void insertAttributes(Element anElement) {
        boolean doCommit = false;
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        Attributes config;
        ConfigurationManager configManager = ManagerService.getConfigurationManager();
        TransactionHandler tha = null;
        try {
            try {
                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();

                println(Level.DEBUG, "Importing System Configuration");

                // The configuration is loaded for update within the open transaction; the XML
                // import is then merged into this loaded tree rather than replacing it.
                config = configManager.getConfigurationForUpdate(dbIdent, tha, 4);
                DBXmlImEx externalizer = new DBXmlImEx();
                // The externalizer is bound to the same database and transaction, so any lookups
                // it makes while reading the tree use the open transaction.
                externalizer.setDatabase(dbIdent, tha);
                externalizer.fromXml(config, anElement);

                // Targeting ids are updated only when the imported tree contains the user
                // configuration branch.
                Attribute userConfig = BAO.Attributes().getNamedAttribute(config, "reddot.idea.configuration.user");
                if (userConfig != null) {
                    MaintenanceUtils.updateTargetingIds(session.getResourceBundle(), userConfig);
                }

                // The configuration is cleaned up before the repository settings are applied, so
                // those settings are set on the tree after its cleanup.
                BAO.Attributes().cleanup(config);

                // after importing the whole system configuration the LiveServer repository settings have to be applied.
                beforeImportSystemConfigurationEvent(config);

                doCommit = true;
            } finally {
                if (tha != null) {
                    // Only after a completed commit are other parts notified of a registry update,
                    // with an empty change list. The object count is raised whenever a handler was
                    // created, whether or not the commit completed.
                    tha.cleanup(doCommit);
                    if (tha.isCommitComplete()) {
                        RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
                        registryService.dispatchRegistryUpdateNotification(Collections.emptyList());
                    }
                    incObjects();
                }
            }
        } catch (DatabaseException dbex) {
            logger.info("", dbex);
            println(Level.ERROR, "Insert System Configuration Error! " + dbex.getMessage());
        }

    }

    @Override
    public void setOverwriteImportedRepositoryWithDefault(boolean overwriteImportedRepositoryWithDefault) {
        // Must be set before reload reaches the configuration file, because
        // beforeImportSystemConfigurationEvent reads the flag at that moment.
        this.overwriteImportedRepositoryWithDefault = overwriteImportedRepositoryWithDefault;
    }

    /**
     * after importing the whole system configuration the LiveServer repository settings have to be applied:
     * either the default repository is set, or the imported repository configuration is stored.
     */
    private void beforeImportSystemConfigurationEvent(Attributes config) {
        // With the flag set the default repository replaces the imported repositories branch and
        // default instance mappings are added; otherwise the imported repository branch is stored
        // as it is.
        if (overwriteImportedRepositoryWithDefault) {
            setDefaultRepository(config);
            setRdemasterInstanceMapping(config);
        } else {
            println(Level.INFO, "No Update of Default LiveServer Repository - will be used as imported after restart!");
            try {
                // A store failure comes back as a non-null message rather than an exception;
                // exceptions are still caught so a broken repository branch does not undo the
                // configuration import.
                Attribute lsrepo = BAO.Attributes().getNamedAttribute(config, "reddot.idea.lsrepo");
                Message message = LsRepositoryHelper.storeConfiguration(session.getResourceBundle(), lsrepo);
                if (message == null) {
                    println(Level.DEBUG, "Storing imported LiveServer Repository configuration successful");
                } else {
                    println(Level.ERROR, "Error Storing imported LiveServer Repository configuration: " + message.toString());
                }
            } catch (Exception ex) {
                println(Level.ERROR, "ERR updating config.xml - " + ex.getMessage());
                logger.info("", ex);
            }
        }
    }

    @SuppressWarnings("javadoc")
    private void setRdemasterInstanceMapping(Attributes config) {
        println(Level.DEBUG, "Set repository/instance mapping for systemdata!");
        // Runs after setDefaultRepository, so the instance mappings are added to a tree that
        // already holds the default repository.
        LsRepositoryHelper.addDefaultRepositoryInstanceMappings(config);
    }

    /**
     * Sets the default LiveServer Repository in the imported LiveServer Repository configuration
     *
     * @param config
     */
    private void setDefaultRepository(Attributes config) {
        // Both the default repository attribute and its name come from the helper, not from the
        // imported file.
        Attribute defaultRepositoryAttr = LsRepositoryHelper.getDefaultRepositoryAttribute();
        String defaultRepositoryName = LsRepositoryHelper.getDefaultRepositoryName();
        println(Level.DEBUG, "Setting Default LiveServer Repository '" + defaultRepositoryName + "'");

        // Looks for a repository in the import with the same name as the default one, because the
        // forced default written below would otherwise clash with it.
        Attribute importedRepositoryAttr = BAO.Attributes().getNamedAttribute(config, "reddot.idea.lsrepo.repositories." + defaultRepositoryName);
        if (importedRepositoryAttr != null) {
            println(Level.INFO, "-LiveServer Repository with name '" + defaultRepositoryName + "' already exists in import!");
            LsRepository defaultRepository = LsRepositoryHelper.repositoryFromAttribute(defaultRepositoryAttr);
            LsRepository importedRepository = LsRepositoryHelper.repositoryFromAttribute(importedRepositoryAttr);
            // Only a differing configuration is renamed; an identical one is left as it is and
            // then replaced by the forced default.
            if (!LsRepositoryHelper.configEquals(defaultRepository, importedRepository)) {
                // The new name is the default name followed by the current time in milliseconds,
                // e.g. name X becomes X with that number appended, so repeated imports get
                // different names.
                String copyTo = defaultRepositoryName + System.currentTimeMillis();
                println(Level.INFO, "-changing imported LiveServer Repository with name '" + defaultRepositoryName + "' to '" + copyTo + "'!");
                exchangeLsRepository(config, defaultRepositoryName, copyTo);
            } else {
                println(Level.DEBUG, "-Konfiguration of Default LiveServer Repository and imported LiveServer Repository with name '" + defaultRepositoryName + "' match!");
            }
        }
        // Forces the default repository attribute into the repositories branch, so the default is
        // present in the stored configuration whatever the import contained.
        BAO.Attributes().forceAttribute(config, "reddot.idea.lsrepo.repositories", defaultRepositoryAttr);
    }

    /**
     * Renames the given LiveServer Repository and exchanges it in all project configurations to the new name
     *
     * @param config
     * @param srcRepositoryName
     * @param destRepositoryName
     */
    private void exchangeLsRepository(Attributes config, String srcRepositoryName, String destRepositoryName) {
        // The caller found this attribute just before calling, so it is not null here; renaming it
        // keeps its settings under the new name.
        Attribute srcAttr = BAO.Attributes().getNamedAttribute(config, "reddot.idea.lsrepo.repositories." + srcRepositoryName);
        srcAttr.setName(destRepositoryName);
        // Projects that pointed at the old repository name are repointed so they keep the imported
        // repository rather than silently switching to the default.
        Attribute projectsAttr = BAO.Attributes().getNamedAttribute(config, "reddot.xmaps.projects");
        if (projectsAttr != null) {
            Iterator<Attribute> projectIter = BAO.Attribute().getChildIterator(projectsAttr);
            while (projectIter.hasNext()) {
                Attribute projectAttr = projectIter.next();
                // Both the live and the archive repository reference of each project are checked
                // by themselves, since a project may name the renamed repository in either or
                // both.
                Attribute repositoryAttr = BAO.Attribute().getAttributeByNameNoEx(projectAttr, "lsrepository");
                if (repositoryAttr != null) {
                    String repositoryName = BAO.Attribute().getValue(repositoryAttr);
                    if (srcRepositoryName.equals(repositoryName)) {
                        BAO.Attribute().setValue(repositoryAttr, destRepositoryName);
                    }
                }
                repositoryAttr = BAO.Attribute().getAttributeByNameNoEx(projectAttr, "lsarchiverepository");
                if (repositoryAttr != null) {
                    String repositoryName = BAO.Attribute().getValue(repositoryAttr);
                    if (srcRepositoryName.equals(repositoryName)) {
                        BAO.Attribute().setValue(repositoryAttr, destRepositoryName);
                    }
                }
            }
        }
    }

    /**
     * insert the user
     *
     * @param anElement XML Element
     */
    public void insertUser(Element anElement) {
        // Starts without asserts, which allows insertUser to retry once with asserts after a
        // database failure.
        insertUser(anElement, false);
    }

    /**
     * insert a user into the idea database,
     * merge existing user data with the new data
     * with asserts, user details are logged and a failed insert is not retried
     *
     * @param anElement XML Element
     * @param doAsserts boolean
     */
    public void insertUser(Element anElement, boolean doAsserts) {
        User user = null;
        boolean exists = false;
        boolean doCommit = false;

        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        UserManager userManager = ManagerService.getUserManager();

        TransactionHandler tha = null;
        try {
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();

            // The login is first read as element text; an empty or missing value skips this lookup
            // and falls through to the tag search below.
            String login = DOMHelper.getElementTextFromXml(anElement, "login");

            if (!BasicStringTool.isEmptyString(login)) {

                /*
                 * Try to find an existing user by login
                 */
                user = userManager.selectUserByLogin(dbIdent, tha, login);
            }
            // Also runs when a login text was found but no user matched it, so the same login is
            // tried again through the tag search.
            if (user == null) {
                println(Level.DEBUG, "unknown user guid - try select user by login");
                // Both login tag prefixes are accepted; the second is searched only when the first
                // finds nothing.
                NodeList nodes = anElement.getElementsByTagName("rde-idea:login");
                if (nodes == null || nodes.getLength() == 0) {
                    nodes = anElement.getElementsByTagName("rde:login");
                }
                if (nodes != null && nodes.getLength() > 0) {
                    Node n = null;

                    for (int i = 0; i < nodes.getLength(); i++) {
                        n = nodes.item(i);
                        // Only a login tag whose grandparent is the user element counts; login
                        // tags nested deeper belong to other objects. E.g. for matches [deep,
                        // direct] the first is set to null and the loop stops on the second.
                        if (n.getParentNode().getParentNode() != anElement) {
                            n = null;
                        } else {
                            break;
                        }

                    }
                    if (n != null) {
                        String userLogin = XmlHelper.getValueAsString(n);
                        user = userManager.selectUserByLogin(dbIdent, tha, userLogin);
                    }
                }
            }
            // Without a matching login the user is created new; with one, exists is set so the row
            // is not inserted again.
            if (user == null) {
                println(Level.DEBUG, "User does not exist, creating a new one.");
                user = BAO.User().newUser();
            } else {
                if (doAsserts) {
                    Attributes r;
                    r = BAO.User().getAttributes(user);
                    println(Level.DEBUG, "User exists: "
                            + "attrs=" + ((BAO.User().getAttributes(user) == null) ? "null" : BAO.Attributes().getAttributeCount(r))
                            + " login=" + user.getLogin() + " name=" + user.getName()
                    );
                } else {
                    println(Level.DEBUG, "User exists");
                }
                exists = true;
            }


            /*
             * Now update this user from the XML element.
             */
            println(Level.DEBUG, "Updating user from xmlNode");
            // The XML is merged into the found or new user object, so fields missing from the file
            // keep their stored values for an existing user.
            DBXmlImEx externalizer = new DBXmlImEx();
            externalizer.setDatabase(dbIdent, tha);
            externalizer.fromXml(user, anElement);
            if (doAsserts) {
                Attributes r;
                r = BAO.User().getAttributes(user);
                println(Level.DEBUG, "Updated user from xmlNode: "
                        + "attrs=" + ((BAO.User().getAttributes(user) == null) ? "null" : BAO.Attributes().getAttributeCount(r))
                        + " login=" + user.getLogin() + " name=" + user.getName()
                );
            }
            /* now write the user back to the database */
            if (!exists) {
                // Only new users are inserted; an existing user gets no insert call, and after the
                // merge only updateUserGroupRelations runs for it.
                userManager.insertUser(dbIdent, tha, user);
            }

            // Group relations are written for new and existing users alike, so groups imported
            // earlier must already exist for their links to be written.
            userManager.updateUserGroupRelations(dbIdent, tha, user);

            doCommit = true;
        } catch (Exception dbex) {
            println(Level.ERROR, "Insert User: Error! " + dbex);
            dbex.printStackTrace(Console.err);
        } finally {
            if (tha != null) {
                // Any caught exception leaves doCommit false, so cleanup is told not to commit.
                tha.cleanup(doCommit);
                if (tha.isCommitComplete()) {
                    incObjects();
                    println(Level.DEBUG, "User imported");
                } else {
                    // Only a DatabaseException reported by the handler leads to a retry. Other
                    // failures are only printed above.
                    if (tha.getException() instanceof DatabaseException) {
                        DatabaseException tce = (DatabaseException) tha.getException();
                        if (!doAsserts) {
                            // The retry runs once with asserts, which logs user details; a second
                            // failure is only logged, since asserts stop further retries.
                            insertUser(anElement, true);
                        } else {
                            println(Level.ERROR, "Insert User: Error! " + tce);
                        }
                    }
                }
            }
        }
    }

    /**
     * insert a blob item
     *
     * @param anElement XML Element
     */
    public void insertBlob(Element anElement) {
        BLOB blob;
        String blobName;
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        // The BLOB is parsed before any transaction, and a failure here is caught by the outer
        // catch together with database errors.
        blob = (BLOB) new DBXmlImEx().fromXml(anElement);

        blobName = blob.getName();
        println(Level.DEBUG, "Importing BLOB");

        boolean doCommit = false;
        InternalBlobManager blobManager = ManagerService.getInternalBlobManager();

        TransactionHandler tha = null;
        try {
            try {

                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();
                /*
                 * If the blob already exists, delete it first
                 */
                BLOB existing = null;

                try {
                    // A failing lookup is only logged and treated as "no existing BLOB", so the
                    // import then tries a plain add.
                    existing = blobManager.getBlob(dbIdent, tha, blobName);
                } catch (Exception ignore) {
                    logger.info("", ignore);
                }

                // An existing BLOB with the same name is deleted in the same transaction before
                // the add, so the name ends up holding the imported content.
                if (existing != null) {
                    blobManager.deleteBlob(dbIdent, tha, existing);
                }

                blobManager.addBlob(dbIdent, tha, blob);
                doCommit = true;
            } finally {
                if (tha != null) {
                    tha.cleanup(doCommit);
                    if (tha.isCommitComplete()) {
                        incObjects();
                        println(Level.DEBUG, "BLOB imported");
                    }
                }
            }
        } catch (Exception dbex) {
            logger.info("", dbex);
            println(Level.ERROR, "Insert BLOB: Error! " + dbex.getMessage());
        }
    }

    /**
     * insert an AttributeImexInfo item
     *
     * @param anElement XML Element
     */
    public void insertAttributeImexInfo(Element anElement) {
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

        // Existing entries are matched by the GUID string of the imported object, not by any other
        // field.
        AttributeImexInfo aii = (AttributeImexInfo) new DBXmlImEx().fromXml(anElement);
        String guidStr = aii.getGuidString();
        AttributeImexInfo oldAii = null;

        AttributeImexInfoManager aiiManager = ManagerService.getAttributeImexInfoManager();
        boolean doCommit = false;

        TransactionHandler tha = null;
        try {
            try {
                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();
                try {
                    // A lookup error is logged and treated as absence, so the insert is still
                    // tried.
                    oldAii = aiiManager.getByGuidString(dbIdent, tha, guidStr);
                } catch (DatabaseException dbex) {
                    logger.info("", dbex);
                }

                // Delete then insert in one transaction replaces an entry that has the same GUID
                // string.
                if (oldAii != null) {
                    aiiManager.deleteByGuidString(dbIdent, tha, guidStr);
                }
                aiiManager.insert(dbIdent, tha, aii);
                doCommit = true;
            } finally {
                if (tha != null) {
                    tha.cleanup(doCommit);
                    if (tha.isCommitComplete()) {
                        incObjects();
                        println(Level.DEBUG, "attribute imex info imported");
                    }
                }
            }
        } catch (DatabaseException dbex) {
            logger.info("", dbex);
            println(Level.ERROR, "insertAttributeImexInfo error! " + dbex.getMessage());
        }
    }

    /**
     * insert attribute declaration
     *
     * @param anElement XML Element
     */
    public void insertAttributeDeclaration(Element anElement) {
        // Unlike the other inserts there is no delete step; replacement, if any, is left to
        // setStandardAttributeDeclaration.
        AttributeDeclaration importObject = (AttributeDeclaration) new DBXmlImEx().fromXml(anElement);
        boolean doCommit = false;
        AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
        TransactionHandler tha = null;
        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
        try {
            try {
                tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
                tha.beginIfFirst();

                manager.setStandardAttributeDeclaration(dbIdent,tha,importObject);
                doCommit = true;
            } finally {
                if (tha != null) {
                    tha.cleanup(doCommit);
                    if (tha.isCommitComplete()) {
                        incObjects();
                        println(Level.DEBUG, "attribute declaration imported");
                    }
                }
            }
        } catch (Exception dbex) {
            logger.info("", dbex);
            println(Level.ERROR, "insertAttributeDeclaration error! " + dbex.getMessage());
        }
    }

    /**
     * insert a user attribute
     *
     * @param element XML Element
     * @param type    RuleType
     */
    private void insertAttributeDeclarations(Element element, CommonAttributeRulesConstants.RuleType type) {
        logger.trace("insert declarations attribute ");

        // Parsed outside the try, so a parse failure is not caught by the catch here and reaches
        // the caller.
        Attribute attr = (Attribute) new DBXmlImEx().fromXml(element);

        DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

        try {
            // The write is done by the utility with no transaction handler passed; the boolean
            // result alone decides whether the object counts.
            if (AttributeDeclarationUtils.writeAttributeTree(session, dbIdent, null, attr, type)) {
                // After a successful write other cluster nodes get a declaration action for this
                // database alias, before the object is counted.
                ClusterCommunicationUtils.sendStandardActionNotification(new DeclarationAction((dbIdent.toAlias())));
                incObjects();

                println(Level.DEBUG, "attribute " + element.getAttribute("name") + " imported.");
            } else {
                // A false result is only traced, so a declaration that was not written leaves no
                // error in the import output.
                logger.trace("failed: user attribute write in database attribute={}", attr.getName());
            }
        } catch (Exception e) {
            logger.error("failed: user attribute write in database , attribute={}", e, attr.getName());
        }
    }

    /**
     * Ignored by this importer, as are the other setters marked unsupported; they exist only to
     * satisfy the importer interface.
     */
    @Override
    public void setImportFinalAsDraft(boolean aFlag) {
        // unsupported
    }

    @Override
    public void setSwapMapping(List<SwapPathMapping> swapMapping) {
        // unsupported
    }

    @Override
    public void setProjectElementsImportMode(String mode) {
        // unsupported
    }

    /**
     * insert the UrlMapping
     *
     * @param anElement XML Wrapper
     */
    public void insertUrlMapping(Element anElement) {
        boolean success = false;

        // The mapping is keyed by its source path; the controller works without a transaction
        // handler, so each call stands on its own.
        UrlMapping um = (UrlMapping) new DBXmlImEx().fromXml(anElement);
        String pathFrom = um.getPathFrom();
        try {
            UrlMappingController controller = ControllerFactory.getUrlMappingController();
            // An existing mapping for the same source path is deleted first, so the insert below
            // replaces it rather than adding a second one.
            UrlMapping oldUm = controller.readUrlMapping(pathFrom);
            if (oldUm != null) {
                controller.deleteUrlMapping(pathFrom);
            }
            // If the insert fails after the delete, the old mapping is not restored here; only the
            // error is logged.
            controller.insertUrlMapping(um);
            success = true;
        } catch (Exception ex) {
            logger.info("", ex);
            println(Level.ERROR, "insertUrlMapping error! " + ex.getMessage());
        } finally {
            // Counted only when delete and insert both returned without an exception.
            if (success) {
                incObjects();
                println(Level.DEBUG, "url mapping imported");
            }
        }
    }

    @Override
    public void setControlImport(boolean cI) {
        // unsupported
    }
}
