/*
 * Writes an IDEA database's system data (user groups, users, blobs, registry configuration,
 * attribute declarations and many kinds of connector and job definitions) into a directory tree
 * or, when the inherited zip output handler is set, into entries of a transport archive. export is
 * the only public entry point here. It picks an output root, reads an optional SystemExportContext
 * from the session, and calls the private exportX helpers in a fixed order; each helper writes
 * into a subdirectory chosen by a KEY_ constant. export treats a true result from a helper as a
 * stop signal and returns true at once, and returns false after a full pass. The KEY_ constants
 * index IDEA_SUBDIRS, which the static block fills from the inherited CPS names followed by
 * IDEA_SUBDIRNAMES, while genericPathMap maps several of those directory names back to the generic
 * attribute paths the helpers export.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.urlmapping.UrlMappingController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.manager.AttributeDeclarationManager;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ConfigurationManager;
import de.elvotec.dbaccess.manager.InternalBlobManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserExportConnectorManager;
import de.elvotec.dbaccess.manager.UserStandardImportConnectorManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attrdecl.CommonAttributeRulesConstants;
import de.elvotec.idea.bb.db.admin.SystemExportContext;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.xmaps.transport.OutputHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends CpsExporter so that its subdirectory keys continue after the inherited CPS_SUBDIRNAMES
 * entries. It relies on inherited state and helpers such as session, report, println, getDbAlias,
 * getZipOutputHandler, exportAttribute and exportGenericAttribute.
 */
@RevisionInfo(revision = "$Revision: 66723 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IdeaExporter extends CpsExporter implements BaseExporter {
  /**
   * Receives the stack traces of exceptions caught in getGuidList and getSubDirectory, logged at
   * info level.
   */
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  public static final String VERSION_XML_TAG = "rde-idea:version";
  public static final String VERSION_TEMP_FILE = "-temp";
  public static final String ATTRIBUTEIMEXINFOMANAGER = "de.elvotec.idea.bb.attr.AttributeImexInfoManager";
  /* Definition of Manager Modules */
  public static final String LICENSEMANAGER = "de.elvotec.idea.license.LicenseManager";
  public static final String USERGROUPMANAGER = "de.elvotec.idea.bb.user.usergroups.UserGroupManager";
  public static final String USERMANAGER = "de.elvotec.idea.bb.user.UserManager";
  public static final String NEWSMANAGER = "de.elvotec.idea.news.NewsManager";
  public static final String BLOBMANAGER = "de.elvotec.idea.blob.InternalBlobManager";
  public static final String CONFIGURATIONMANAGER = "de.elvotec.idea.bb.config.ConfigurationManager";
  public static final String VERSIONMANAGER = "de.elvotec.idea.version.VersionManager";
  public static final String CHANGEDMANAGER = "de.elvotec.idea.staging.ChangedManager";
  public static final String IMEXINFOMANAGER = "de.elvotec.idea.staging.ImexInfoManager";
  public static final String VERSION_TEMP_SUBDIR = "temp";
  /**
   * First IDEA key; indexes below it belong to the inherited CPS directory names. Example: with
   * KEY_OFFSET = k, KEY_USER = k + 1 resolves to IDEA_SUBDIRS[k + 1], which is
   * IDEA_SUBDIRNAMES[1], "user".
   */
  public static final int KEY_OFFSET = CPS_SUBDIRNAMES.length;
  /**
   * Each KEY_ value minus KEY_OFFSET must equal the position of its directory name in
   * IDEA_SUBDIRNAMES. Inserting or reordering a name without renumbering the keys makes helpers
   * write into the wrong folder. KEY_SERVER_ELEMENTS (30 + KEY_OFFSET) is the last valid index.
   */
  public static final int KEY_USERGROUP = 0 + KEY_OFFSET;
  public static final int KEY_USER = 1 + KEY_OFFSET;
  public static final int KEY_NEWS = 2 + KEY_OFFSET;
  public static final int KEY_BLOB = 3 + KEY_OFFSET;
  public static final int KEY_ATTRIBUTES = 4 + KEY_OFFSET;
  public static final int KEY_VERSION = 5 + KEY_OFFSET;
  public static final int KEY_PERSONAL = 6 + KEY_OFFSET;
  public static final int KEY_IMEXINFO = 7 + KEY_OFFSET;
  public static final int KEY_CHANGED = 8 + KEY_OFFSET;
  public static final int KEY_ATTRIBUTE_IMEX_INFO = 9 + KEY_OFFSET;
  public static final int KEY_NDS_CONNECTORS = 10 + KEY_OFFSET;
  public static final int KEY_SCHEDULES = 11 + KEY_OFFSET;
  public static final int KEY_USER_CSV_IMPORT = 12 + KEY_OFFSET;
  public static final int KEY_ASYNCH_MONITORS = 13 + KEY_OFFSET;
  public static final int KEY_USER_STD_EXPORTS = 14 + KEY_OFFSET;
  public static final int KEY_USER_STD_IMPORTS = 15 + KEY_OFFSET;
  public static final int KEY_NDS_USER_IMPORTS = 16 + KEY_OFFSET;
  public static final int KEY_WEBSERVICE_CONNECTORS = 17 + KEY_OFFSET;
  public static final int KEY_PORTAL_CONNECTORS = 18 + KEY_OFFSET;
  public static final int KEY_SAP_SSO_AUTHENTICATORS = 19 + KEY_OFFSET;
  public static final int KEY_RDB_CONNECTORS = 20 + KEY_OFFSET;
  public static final int KEY_SYSTEM_IMEX_DEFS = 21 + KEY_OFFSET;
  public static final int KEY_PIPE_OPERATIONS = 22 + KEY_OFFSET;
  public static final int KEY_MESSAGE_SERVICE = 23 + KEY_OFFSET;
  public static final int KEY_HOT_DEPLOYMENT = 24 + KEY_OFFSET;
  public static final int KEY_CONTENT_ATTR_ACCESS = 25 + KEY_OFFSET;
  public static final int KEY_USER_ATTR_MAPPING = 26 + KEY_OFFSET;
  public static final int KEY_USER_FIELD_MAPPING = 27 + KEY_OFFSET;
  public static final int KEY_CMS_SSO_AUTHENTICATORS = 28 + KEY_OFFSET;
  public static final int KEY_URL_MAPPING = 29 + KEY_OFFSET;
  public static final int KEY_SERVER_ELEMENTS = 30 + KEY_OFFSET;
  private static final String WEB_SERVICES_DIR = "web-services";
  private static final String SAP_SSO_DIR = "sap-sso-authenticators";
  private static final String CMS_SSO_DIR = "cms-sso-authenticators";
  private static final String ASYNCH_MON_DIR = "asynch-monitors";
  private static final String RDB_CONN_DIR = "rdb-connectors";
  private static final String SYS_IMEX_DEF_DIR = "system-imex-defs";
  private static final String PIPE_OPS_DIR = "pipe-operations";
  private static final String NDS_IMPORTER_DIR = "nds-user-importers";
  private static final String PORTAL_CONN_DIR = "portal-connectors";
  private static final String CSV_IMPORT_DIR = "user-csv-importer";
  private static final String NDS_CONN_DIR = "nds-connectors";
  private static final String SCHEDULES_DIR = "schedules";
  private static final String MESSAGE_CONN_DIR = "message-service";
  private static final String HOT_DEPLOYMENT_DIR = "hotdeployment";
  private static final String URL_MAPPING_DIR = "url_mapping";
  private static final String SERVER_ELEMENTS_DIR = "server_elements";
  public static final String CONTENT_ATTR_ACCESS = "contentattributeaccess";
  public static final String NDS_ATTR_MAPPING = "nds-attr-mapping";
  public static final String NDS_FIELD_MAPPING = "nds-field-mapping";
  /**
   * Order is significant: entry i is the directory for key i + KEY_OFFSET. For example, index 4
   * "config" belongs to KEY_ATTRIBUTES and index 5 "archive" to KEY_VERSION.
   */
  private static final String[] IDEA_SUBDIRNAMES = new String[] { "usergroup", "user", "news", "blob", "config",
      "archive", "personal", "imexinfo", "changed", "attributeimexinfo", NDS_CONN_DIR, SCHEDULES_DIR, CSV_IMPORT_DIR,
      ASYNCH_MON_DIR, "user-std-exporters", "user-std-importers", NDS_IMPORTER_DIR, WEB_SERVICES_DIR, PORTAL_CONN_DIR,
      SAP_SSO_DIR, RDB_CONN_DIR, SYS_IMEX_DEF_DIR, PIPE_OPS_DIR, MESSAGE_CONN_DIR, HOT_DEPLOYMENT_DIR,
      CONTENT_ATTR_ACCESS, NDS_ATTR_MAPPING, NDS_FIELD_MAPPING, CMS_SSO_DIR, URL_MAPPING_DIR, SERVER_ELEMENTS_DIR };
  /**
   * Maps a directory name to its generic attribute path and is filled once in the static block.
   * The values equal the path literals that the matching exportX helpers pass to
   * exportGenericAttribute, so both places must change together. Directories such as user,
   * url_mapping or the user standard importer and exporter folders have no entry.
   */
  private static final Map<String, String> genericPathMap = new HashMap<String, String>();
  /**
   * Combined lookup table holding the CPS names at 0 to KEY_OFFSET - 1 and the 31 IDEA names after
   * them, so its length is KEY_OFFSET + 31.
   */
  private static final String[] IDEA_SUBDIRS = new String[KEY_OFFSET + IDEA_SUBDIRNAMES.length];

  /**
   * Removes at most one trailing platform separator before the lookup. On a system using '/',
   * "schedules" and "schedules/" both yield "reddot.schedules". An unmapped directory, or one
   * ending in two separators, gives null, and a null dir throws NullPointerException.
   */
  public static String genericPathFromDir(String dir) {
    if (dir.endsWith(File.separator)) {
      dir = dir.substring(0, dir.length() - 1);
    }
    return genericPathMap.get(dir);
  }

  static {
    // Runs at class load, so IDEA_SUBDIRS and genericPathMap are complete before any static or
    // instance method reads them.
    int len = IDEA_SUBDIRS.length;
    for (int i = 0; i < len; i++) {
      // Inherited names come first and IDEA names after, so index KEY_OFFSET holds "usergroup".
      if (i < KEY_OFFSET) IDEA_SUBDIRS[i] = CPS_SUBDIRNAMES[i];
      else IDEA_SUBDIRS[i] = IDEA_SUBDIRNAMES[i - KEY_OFFSET];

    }

    // Only the directories exported through exportGenericAttribute are registered here.
    genericPathMap.put(NDS_CONN_DIR, "reddot.idea.nds");
    genericPathMap.put(SCHEDULES_DIR, "reddot.schedules");
    genericPathMap.put(CSV_IMPORT_DIR, "reddot.idea.user.csv-import");
    genericPathMap.put(ASYNCH_MON_DIR, "reddot.queue-synch");
    genericPathMap.put(NDS_IMPORTER_DIR, "reddot.idea.user.nds-import");
    genericPathMap.put(WEB_SERVICES_DIR, "reddot.idea.webservices");
    genericPathMap.put(PORTAL_CONN_DIR, "reddot.portal.applications");
    genericPathMap.put(SAP_SSO_DIR, "reddot.idea.auth.saplogonticket");
    genericPathMap.put(CMS_SSO_DIR, "reddot.idea.cmssso");
    genericPathMap.put(RDB_CONN_DIR, "reddot.idea.rdb.services");
    genericPathMap.put(SYS_IMEX_DEF_DIR, "reddot.idea.system-exports");
    genericPathMap.put(PIPE_OPS_DIR, "reddot.idea.operations");
    genericPathMap.put(MESSAGE_CONN_DIR, "reddot.idea.msg.smtp");
    genericPathMap.put(HOT_DEPLOYMENT_DIR, "reddot.idea.hotdeploy");
    genericPathMap.put(SERVER_ELEMENTS_DIR, "reddot.idea.configuration.cms.elements");

  }

  /*****************************************************************************
   * @see de.elvotec.idea.bb.db.BaseExporter#export(String)
   ****************************************************************************/
  public boolean export(String aPath) {

    printModuleName();
    OutputHandler zipHandler = getZipOutputHandler();
    // The root always ends in a separator so that subdirectory names can be appended directly.
    String exportPath = new File(aPath).getAbsolutePath() + File.separator;
    String displayPath = exportPath + "' ...";
    // In archive mode the file system root is replaced by a path inside the zip, derived from the
    // transport path with '/' as separator. Without a transport path, entries go to the archive
    // root (empty prefix). The log then names the archive, so aPath "out/sys" shows as
    // "out/sys.zip'".
    if (zipHandler != null) {
      String transportPath = getProjectTransportPath();
      if (transportPath == null) exportPath = "";
      else exportPath = ExportImportHelper.getZIPpath(transportPath) + '/';
      displayPath = aPath + ".zip'";
    }
    SystemExportContext expContext = null;
    // A SystemExportContext stored in the session selects which groups to export. Without a
    // session or that attribute it stays null, and most optional groups below are then skipped,
    // because their conditions require a non-null context.
    if (session != null) {
      expContext = (SystemExportContext) session.getAttribute("idatabases.export.context");
    }

    println(Level.INFO, "start exporting IDEA to '" + displayPath);

    // User groups, users and blobs are exported only for a run without context against a system
    // database, and the registry configuration only when the alias is RDEMASTER. The configuration
    // export returns nothing, so it cannot stop the run.
    if ((expContext == null) && (isSystemDatabase())) { // system database filter
      if (exportUserGroup(exportPath, zipHandler)) { return true; }
      if (exportUser(exportPath, zipHandler)) { return true; }
      if (exportBlob(exportPath, zipHandler)) { return true; }
      if ("RDEMASTER".equals(getDbAlias())) {
        exportConfiguration(exportPath, zipHandler);
      }
    }
    // Short-circuit: if a context excludes ContentAttributeAccess, the declaration export is not
    // called. Otherwise it is called, and since it returns false on every path that completes, the
    // block is entered either way.
    if (((expContext != null) && (!expContext.shouldExport("ContentAttributeAccess")))
        || (!exportAttributeDeclaration(exportPath, KEY_CONTENT_ATTR_ACCESS,
            CommonAttributeRulesConstants.RuleType.SEARCHENGINE, zipHandler))) {
      // NDS user attribute and field mappings are written when there is no context or when the
      // context asks for them.
      if ((expContext == null) || (expContext.shouldExport("NdsUserMappings"))) {
        if (exportAttributeDeclaration(exportPath, KEY_USER_ATTR_MAPPING,
            CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE, zipHandler)) { return true; }
        if (exportAttributeDeclaration(exportPath, KEY_USER_FIELD_MAPPING,
            CommonAttributeRulesConstants.RuleType.NDS_FIELD, zipHandler)) { return true; }
      }
      // Same pattern for formatting and validation rules. exportAttribute with argument 0 is
      // skipped when the context excludes them, and a true result from it ends the export with
      // true.
      if (((expContext != null) && (!expContext.shouldExport("FormattingAndValidationRules")))
          || (!exportAttribute(exportPath, getDbAlias(), 0, zipHandler))) {

        println(Level.INFO, "");

        // The connector helpers are tried in this order. The first one returning true ends export
        // with true, and the later ones are then not written.
        if ((expContext != null) && (expContext.shouldExport("Connectors"))) {
          if (exportNDSConnectors(exportPath, getDbAlias(), KEY_NDS_CONNECTORS, zipHandler)) { return true; }
          if (exportWebServiceConnectors(exportPath, getDbAlias(), KEY_WEBSERVICE_CONNECTORS, zipHandler)) { return true; }
          if (exportPortalConnectors(exportPath, getDbAlias(), KEY_PORTAL_CONNECTORS, zipHandler)) { return true; }
          if (exportSAPSSOAuthenticators(exportPath, getDbAlias(), KEY_SAP_SSO_AUTHENTICATORS, zipHandler)) { return true; }
          if (exportCmsSSOAuthenticators(exportPath, getDbAlias(), KEY_CMS_SSO_AUTHENTICATORS, zipHandler)) { return true; }
          if (exportRdbConnectors(exportPath, getDbAlias(), KEY_RDB_CONNECTORS, zipHandler)) { return true; }
          if (exportMessageServiceConnectors(exportPath, getDbAlias(), KEY_MESSAGE_SERVICE, zipHandler)) { return true; }
          // Reporting connectors go through exportAttribute directly instead of a KEY_
          // subdirectory.
          if (exportReportingConnectors(exportPath)) { return true; }
        }

        // The && chain calls the helper only when a context exists and selects the group, so a run
        // without context never writes these groups.
        if ((expContext != null) && (expContext.shouldExport("HotDeployment")) && (exportHotDeployment(exportPath, getDbAlias(), KEY_HOT_DEPLOYMENT, zipHandler))) { return true; }
        if ((expContext != null) && (expContext.shouldExport("ServerElements")) && (exportServerElements(exportPath, getDbAlias(), KEY_SERVER_ELEMENTS, zipHandler))) { return true; }

       if ((expContext != null) && (expContext.shouldExport("URL_Mapping")) && (exportURLMapping(exportPath, KEY_URL_MAPPING, zipHandler))) { return true; }
        
        
        if ((expContext != null) && (expContext.shouldExport("ScheduledTasks"))) {
          if (exportSchedules(exportPath, getDbAlias(), KEY_SCHEDULES, zipHandler)) { return true; }
          if (exportAsynchMonitors(exportPath, getDbAlias(), KEY_ASYNCH_MONITORS, zipHandler)) { return true; }
        }
        if ((expContext != null) && (expContext.shouldExport("UserImExJobs"))) {
          if (exportUserCSVImport(exportPath, getDbAlias(), KEY_USER_CSV_IMPORT, zipHandler)) { return true; }
          if (exportUserStandardExports(exportPath, getDbAlias(), KEY_USER_STD_EXPORTS, zipHandler)) { return true; }
          if (exportUserStandardImports(exportPath, getDbAlias(), KEY_USER_STD_IMPORTS, zipHandler)) { return true; }
          if (exportNDSImporters(exportPath, getDbAlias(), KEY_NDS_USER_IMPORTS, zipHandler)) { return true; }
        }
        if ((expContext != null) && (expContext.shouldExport("ImExDefinitions")) && (exportSystemDataImExDefinitions(exportPath, getDbAlias(), KEY_SYSTEM_IMEX_DEFS, zipHandler))) { return true; }
        if ((expContext != null) && (expContext.shouldExport("PipeOperations")) && (exportPipeOperations(exportPath, getDbAlias(), KEY_PIPE_OPERATIONS, zipHandler))) { return true; }
        println(Level.INFO, "IDEA exported");
        println(Level.INFO, "");
        // false signals a complete pass without a stop.
        return false;
      }
      else
        return true;
    }
    else
      return true;
  }

  /**
   * Same shape as the other generic helpers: it builds the subdirectory from the key, then calls
   * exportGenericAttribute for one fixed attribute path with a label for the log. The result goes
   * straight back to export.
   */
  private boolean exportMessageServiceConnectors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.msg.smtp", "Message Service Connectors", zipHandler);
  }

  private boolean exportHotDeployment(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.hotdeploy", "Hot Deployment", zipHandler);
  }

  private boolean exportServerElements(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.configuration.cms.elements", "Server Elements",
        zipHandler);
  }

  private boolean exportPipeOperations(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.operations", "Pipe Operation Classes", zipHandler);
  }

  private boolean exportSystemDataImExDefinitions(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.system-exports", "System Export Definitions",
        zipHandler);
  }

  private boolean exportRdbConnectors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.rdb.services", "RDB Connectors", zipHandler);
  }

  private boolean exportSAPSSOAuthenticators(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.auth.saplogonticket", "SAP SSO Authenticators",
        zipHandler);
  }

  private boolean exportCmsSSOAuthenticators(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.cmssso", "CMS SSO Authenticators", zipHandler);
  }

  private boolean exportPortalConnectors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.portal.applications", "Portal Connectors", zipHandler);
  }

  private boolean exportWebServiceConnectors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.webservices", "Web Service Connectors", zipHandler);
  }

  /**
   * Unlike the other connector helpers, it passes only the root path to exportAttribute, with no
   * database alias, argument 6 and no output handler.
   */
  private boolean exportReportingConnectors(String exportPath) {
    return exportAttribute(exportPath, null, 6, null);
  }

  private boolean exportNDSConnectors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.nds", "NDS Connectors", zipHandler);
  }

  private boolean exportSchedules(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.schedules", "Scheduled Tasks", zipHandler);
  }

  private boolean exportAsynchMonitors(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.queue-synch", "Asynchronous Monitors", zipHandler);
  }

  private boolean exportNDSImporters(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.user.nds-import", "NDS User Importers", zipHandler);
  }

  private boolean exportUserCSVImport(String exportPath, String database, int key, OutputHandler zipHandler) {
    String exportDir = exportPath + getSubDirectory(key);
    return exportGenericAttribute(exportDir, database, "reddot.idea.user.csv-import", "User CSV Import", zipHandler);
  }
  
  /**
   * Lists every URL mapping through the controller, without a transaction of its own. When the
   * list is null or empty, the helper is not called. The method returns false in every case, so a
   * failure shows only as an exception.
   */
  private boolean exportURLMapping(String exportPath, int key, OutputHandler zipHandler) {
	String exportDir = exportPath + getSubDirectory(key);
    UrlMappingController controller = ControllerFactory.getUrlMappingController();
    List<UrlMapping> list = controller.listAll();
    if (list != null && !list.isEmpty()) {
        println(Level.DEBUG, "Exporting URL Alias mapping");
        Iterator<UrlMapping> iter = list.iterator();
        ExportImportHelper.exportXmlViewable(report, exportDir, iter, "URL Alias Mapping", null, zipHandler);
    }
	
	return false;
}

  /**
   * Streams the export connectors inside one transaction and writes each with exportXmlViewable.
   * The log line and the directory are used only when the iterator has at least one element.
   * Returns false on every path that completes.
   */
  private boolean exportUserStandardExports(String exportPath, String dbAlias, int key, OutputHandler zipHandler) {
    UserExportConnectorManager manager = ManagerService.getUserExportConnectorManager();
    DBIdent dbIdent = DBIdent.fromAlias(dbAlias);

    // try-with-resources closes the query result before the handler. The explicit cleanup below
    // runs only when nothing threw; otherwise only close runs on the handler.
    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();
      try (QueryResult<ExportConnector> it = manager.getConnectorIterator(dbIdent, tha)) {
        if ((it != null) && it.hasNext()) {
          String exportDir = exportPath + getSubDirectory(key);
          println(Level.DEBUG, "Exporting User Standard XML Exporters");
          while (it.hasNext()) {
            ExportConnector connector = it.next();
            ExportImportHelper.exportXmlViewable(report, exportDir, connector, "User Standard XML Export Connector",
                zipHandler);
          }
        }
      }
      TransactionHandlerUtils.cleanup(tha);
    }
    return false;
  }

  /**
   * Same flow as exportUserStandardExports but with a manual finally. The iterator is closed
   * before the transaction cleanup, and cleanup is called even when tha is still null because
   * creating it failed.
   */
  private boolean exportUserStandardImports(String exportPath, String dbAlias, int key, OutputHandler zipHandler) {
    UserStandardImportConnectorManager manager = ManagerService.getUserStandardImportConnectorManager();
    TransactionHandler tha = null;
    QueryResult<StandardImportConnector> it = null;
    DBIdent dbIdent = DBIdent.fromAlias(dbAlias);

    try {
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();
      it = manager.getConnectorIterator(dbIdent, tha);
      if ((it != null) && it.hasNext()) {
        String exportDir = exportPath + getSubDirectory(key);
        println(Level.DEBUG, "Exporting User Standard XML Importers");
        while (it.hasNext()) {
          StandardImportConnector connector = it.next();
          ExportImportHelper.exportXmlViewable(report, exportDir, connector, "User Standard XML Export Connector",
              zipHandler);
        }
      }
    }
    finally {
      if (it != null) it.close();
      TransactionHandlerUtils.cleanup(tha);
    }
    return false;
  }

  /**
   * Reads the whole registry read-only and writes it to config/<guid>.xml under the export root,
   * since KEY_ATTRIBUTES resolves to "config". A null configuration only logs a line.
   */
  private void exportConfiguration(String aPath, OutputHandler zipHandler) {
    String attrPath = aPath + getSubDirectory(KEY_ATTRIBUTES);

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    ConfigurationManager manager = ManagerService.getConfigurationManager();
    TransactionHandler tha = null;

    try {
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();

      println(Level.DEBUG, "Exporting complete System Registry");

      Attributes attr = manager.getConfigurationForReadOnly(dbIdent, tha);

      if (attr != null) {
        File file = new File(attrPath, attr.getGuidString() + ".xml");
        // The size check keeps a registry with no entries from producing a file.
        if (notEmptyAttributes(attr)) {
          ExportImportHelper.write(report, attr, zipHandler, file.getPath());
        }
      }
      else {
        println(Level.DEBUG, "no configuration attributes found.");
      }
    }
    finally {
      TransactionHandlerUtils.cleanup(tha);
    }

  }

  /**
   * true only when BAO reports at least one entry; a size of 0 gives false.
   */
  private boolean notEmptyAttributes(Attributes aAttributes) {
    if (BAO.Attributes().size(aAttributes) > 0) return true;
    return false;
  }

  /**
   * Collects the GUIDs first in a separate transaction through getGuidList(32), then opens a
   * second handler for the write. Returns the helper's own result, and export stops when it is
   * true. If getGuidList failed, the list passed on is empty or partial.
   */
  private boolean exportUserGroup(String aPath, OutputHandler zipHandler) {
    String userGroupPath = aPath + getSubDirectory(KEY_USERGROUP);
    List<String> groupGuidList = getGuidList(32);
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();

      println(Level.DEBUG, "Exporting UserGroups");

      if (!ExportImportHelper.exportXmlViewable(report, userGroupPath, dbIdent, groupGuidList, "user group",
          32, zipHandler)) { return false; }
      return true;
    }
  }

  /**
   * A null exclusion skips nothing, because equals(null) is false for every non-null GUID.
   */
  private List<String> getGuidList(int daoClassId) {
    return getGuidList(daoClassId, null);
  }

  /**
   * Collects the GUID of each object of the given class id, except aNotThisGuid. Errors are logged
   * and reported but not thrown, so the caller may receive an empty or partly filled list.
   */
  private List<String> getGuidList(int daoClassId, String aNotThisGuid) {
    List<String> list = new ArrayList<String>();
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    BaseManager manager = ManagerService.getBaseManager();

    TransactionHandler tha = null;
    QueryResult<PamObject> iter = null;
    try {
      try {
        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
        tha.beginIfFirst();

        iter = manager.getAll(dbIdent, tha, daoClassId, 0);

        while (iter.hasNext()) {
          PamObject obj = iter.next();
          String guidString = obj.getGuidString();

          if (!guidString.equals(aNotThisGuid)) {
            list.add(guidString);
          }
        }
      }
      finally {
        // The inner finally cleans up the transaction before the outer catch logs. The iterator is
        // closed only in the outer finally, after that cleanup.
        TransactionHandlerUtils.cleanup(tha);
      }
    }
    catch (Exception ex) {
      logLogger.info("", ex);

      println(Level.ERROR, "Can\u00ef\u00bf\u00bdt get list of guids for daoClassId '" + daoClassId + "'");
    }
    finally {
      if (iter != null) iter.close();
    }
    return list;
  }

  /**
   * Same as exportUserGroup with class id 69, but this method opens no transaction of its own for
   * the write. A true result from the helper is returned and stops export.
   */
  private boolean exportUser(String aPath, OutputHandler zipHandler) {
    String path = aPath + getSubDirectory(KEY_USER);
    List<String> list = getGuidList(69);
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

    println(Level.DEBUG, "Exporting Users");
    if (ExportImportHelper.exportXmlViewable(report, path, dbIdent, list, "user", 69,
        zipHandler)) return true;

    return false;
  }

  /**
   * 
   * @return true for ExportError
   */
  private boolean exportAttributeDeclaration(String aPath, int key, CommonAttributeRulesConstants.RuleType type,
      OutputHandler zipHandler) {
    // The key picks the folder; for example, KEY_CONTENT_ATTR_ACCESS gives
    // "contentattributeaccess".
    String path = aPath + getSubDirectory(key);
    AttributeDeclarationManager manager = ManagerService.getAttributeDeclarationManager();
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    TransactionHandler tha = null;
    try {
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();

      // Only the standard declaration is read. retrieveEntriesAsAttribute narrows it to the
      // entries of the requested rule type, and nothing is written when either step yields null.
      AttributeDeclaration resultAttrDecl = manager.getStandardAttributeDeclaration(dbIdent, tha);

      Attribute declAttrTree = null;
      if (resultAttrDecl != null)
        declAttrTree = BAO.AttributeDeclaration().retrieveEntriesAsAttribute(resultAttrDecl, type);
      if (declAttrTree != null) {
        println(Level.DEBUG, "Exporting AttributeDeclaration type: " + type);
        ExportImportHelper.exportXmlViewable(report, path, declAttrTree, "AttributeDeclaration", zipHandler);
      }
    }
    finally {
      TransactionHandlerUtils.cleanup(tha);
    }
    // Returns false on every path that completes; exceptions propagate after the transaction
    // cleanup.
    return false;
  }

  /**
   * Returns the result of exportXmlViewable, and true stops export. The query result is closed
   * before the transaction is cleaned up, also when an exception is thrown.
   */
  private boolean exportBlob(String aPath, OutputHandler zipHandler) {
    String blobPath = aPath + getSubDirectory(KEY_BLOB);
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    InternalBlobManager manager = ManagerService.getInternalBlobManager();

    TransactionHandler tha = null;
    QueryResult blobIter = null;

    try {
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();

      blobIter = manager.iterator(dbIdent, tha);

      println(Level.DEBUG, "Exporting BLOBs");
      if (!ExportImportHelper.exportXmlViewable(report, blobPath, blobIter.getIterator(), "blob", zipHandler)) return false;
    }
    finally {
      if (blobIter != null) blobIter.close();
      TransactionHandlerUtils.cleanup(tha);
    }
    return true;
  }

  /**
   * An index outside IDEA_SUBDIRS throws ArrayIndexOutOfBoundsException. It is logged and turned
   * into "", so the export then writes directly into the root path instead of failing.
   */
  private static String getSubDirectory(int aKey) {
    try {
      String result = IDEA_SUBDIRS[aKey];
      return result;
    }
    catch (Exception e) {
      logLogger.info("", e);
      return "";
    }
  }

  /**
   * Returns the internal array itself, so a caller that changes an element changes what
   * getSubDirectory returns for every instance.
   */
  public static String[] getSubDirectories() {
    return IDEA_SUBDIRS;
  }

  private void printModuleName() {
    println(Level.INFO, "IDEA - RedDot Distributed eBusiness Architecture");
  }

  /**
   * A missing alias counts as a system database, as do RDEMASTER and RDEUSER. Any other alias
   * skips the user, user group and blob export.
   */
  private boolean isSystemDatabase() {
    String dbalias = getDbAlias();
    return ((dbalias == null) || (dbalias.equals("RDEMASTER")) || (dbalias.equals("RDEUSER")));
  }

}
