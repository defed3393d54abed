/*
 * Writes the objects of one database into an export tree on disk or into a zip file. It covers
 * content groups, contents with their draft, final and archived versions, tagging data, import
 * tasks and the attribute-related data that CpsExporter exports. export runs these steps in a
 * fixed order; any step that returns true aborts the rest, and objects that fail are queued as
 * "classId:key" strings in the report. exportMainAndArchive then replays that queue through
 * tryAgainExport up to three times. The changeSetIdMin and changeSetIdMax fields are filled while
 * archive versions are written and are read back at the end of the same export run.
 */
package de.elvotec.xmaps.db;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.version.VersionController;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.project.content.group.ContentGroupIdentity;
import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.manager.ContentGroupManager;
import de.elvotec.dbaccess.manager.ImportTaskManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.db.BaseExporter;
import de.elvotec.idea.bb.db.CpsExporter;
import de.elvotec.idea.bb.db.admin.SystemExportContext;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.db.TagAssignmentManager;
import de.elvotec.liveserver.tagging.impl.TagFilter;
import de.elvotec.liveserver.tagging.impl.db.TagAssignmentOid;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements exporting the XMAPS data to disk or to a zip file.
 *
 * <p/>
 * The document hierarchy looks like:
 *
 * <table>
 *   <tr><td>rde-xmaps:content                 </td><td>root tag</td></tr>
 *     <tr><td>rde-xmaps:final                 </td><td>contains final of content</td></tr>
 *       <tr><td>DBXmlImEx                     </td><td>externalized content</td></tr>
 *     <tr><td>rde-xmaps:draft                 </td><td>contains draft of content</td></tr>
 *       <tr><td>DBXmlImEx                     </td><td>externalized content</td></tr>
 * </table>
 */
@RevisionInfo(revision = "$Revision: 67129 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class XmapsExporter extends CpsExporter implements BaseExporter {

  /**
   * logger for content relevant log messages (function in, exit, data errors)
   */
  private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

  /**
   * logger for general log messages (I/O problems) - typically not of interest to end users
   */
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  public static final String SPLITTED_CONTENT_DIR_PREFIX = "portion-";
  /**
   * Set only by config; until config has run it holds the int default of zero.
   */
  public static int MAX_FILES_PER_DIR;

  /**
   * XML tag names of the exported documents
   */
  public static final String CONTENT_XML_TAG = "rde-xmaps:content";
  public static final String FINAL_XML_TAG = "rde-xmaps:final";
  public static final String DRAFT_XML_TAG = "rde-xmaps:draft";
  public static final String VERSION_XML_TAG = "rde-xmaps:version";
  public static final String VERSION_TEMP_FILE = "-temp";

  public static final String ATTRIBUTEIMEXINFOMANAGER = "de.elvotec.idea.bb.attr.AttributeImexInfoManager";
  public static final String CONTENTGROUPMANAGER = "de.elvotec.xmaps.content.group.ContentGroupManager";
  public static final String CONTENTMANAGER = "de.elvotec.xmaps.content.ContentManager";
  public static final String CHANGEDMANAGER = "de.elvotec.idea.deleting.ChangedManager";
  public static final String IMPORTTASKMANAGER = "de.elvotec.idea.importcis.ImportTaskManager";

  public static final String VERSION_TEMP_SUBDIR = "temp";

  /**
   * keys of the export sub-directories
   */
  public static final int KEY_OFFSET = CPS_SUBDIRNAMES.length;
  /**
   * Each key indexes XMAPS_SUBDIRS, which starts with the parent's CPS_SUBDIRNAMES; if the parent
   * listed three names, KEY_CONTENT would be 4 and resolve to "content".
   */
  public static final int KEY_CONTENTGROUP = 0 + KEY_OFFSET;
  public static final int KEY_CONTENT = 1 + KEY_OFFSET;
  public static final int KEY_CONTENTDEFINITION = 2 + KEY_OFFSET;
  public static final int KEY_CACHECONTENT = 3 + KEY_OFFSET;
  public static final int KEY_CONNECTORS = 4 + KEY_OFFSET;
  public static final int KEY_ARCHIVE = 5 + KEY_OFFSET;
  public static final int KEY_TAGGING = 6 + KEY_OFFSET;

  /**
   * keys of the connector sub-directories
   */
  public static final int KEY_CONNECTORS_IMPORT = 0;

  private static final String SEP = ":";

  /**
   * class ids used in the list of objects to export again
   */
  private static final int ID_CONTENT = 0;
  /**
   * These ids match the prefixes that failed objects get in the try-again list ("0:" for contents,
   * "1:" for content groups, "4:" for import tasks) and the cases switched on in tryAgainExport.
   */
  private static final int ID_CONTENTGROUP = 1;

  /**
   * class ids used in the list of objects to export again (Connectors)
   */
  private static final int ID_CONNECTOR_IMPORT = 4;

  /**
   * The order must stay in step with the KEY_ constants: the name at position i is returned for
   * KEY_OFFSET + i.
   */
  private static final String[] XMAPS_SUBDIRNAMES =
          {"contentgroup", "content", "contentdef", "cachecontent", "connector", "archive", "tagging"};

  private static final String[] XMAPS_SUBDIRS;
  private static final String[] XMAPS_CONNECTORSNAMES = {"import"};
  private static final String[] XMAPS_CONNECTORSSUBDIRS;

  static {
    // combine the CPS and the XMAPS sub directory names

    int len = KEY_OFFSET + XMAPS_SUBDIRNAMES.length;
    // The combined array holds the parent's names first, so parent keys keep their indexes and the
    // XMAPS keys follow them.
    XMAPS_SUBDIRS = new String[len];
    for (int i = 0; i < len; i++) {
      if (i < KEY_OFFSET) {
        XMAPS_SUBDIRS[i] = CPS_SUBDIRNAMES[i];
      } else {
        XMAPS_SUBDIRS[i] = XMAPS_SUBDIRNAMES[i - KEY_OFFSET];
      }
    }
    // for connectors
    len = XMAPS_CONNECTORSNAMES.length;
    XMAPS_CONNECTORSSUBDIRS = new String[len];
    // XMAPS_CONNECTORSSUBDIRS is filled from XMAPS_CONNECTORSNAMES position for position, so key 0
    // is "import".
    System.arraycopy(XMAPS_CONNECTORSNAMES, 0, XMAPS_CONNECTORSSUBDIRS, 0, len);
  }

  /**
   * descriptions of the exported object types
   */
  private static final String DESC_CONTENTGROUP = "content group";
  private static final String DESC_IMPORTTASK = "import task";

  /**
   * range of the exported version change sets, written for the import
   */
  private int changeSetIdMin = Integer.MAX_VALUE;
  /**
   * Reads the per-directory file limit from the service configuration, falling back to 32000 when
   * the key is absent.
   */
  public static void config(ServiceConfigContext context) {
    MAX_FILES_PER_DIR = context.getInt("reddot.idea.db.exporter.contents.per.dir", 32000);
  }

  /**
   * Together with changeSetIdMin this starts at a value no real id can produce, so export can tell
   * whether any archive version was written at all.
   */
  private int changeSetIdMax = -1;

  /**
   * Runs the full export in normal mode; a true result means the export was aborted.
   */
  @Override
  public boolean export(String aPath) {
    return export(aPath, false);
  }

  /**
   * Steps run in order: content groups, contents (with archive), tagging, the change-set and swap
   * property files, then connectors and the attribute-related kinds. Each true result from a step
   * returns true at once and skips the remaining steps. aPath is only used for the start message;
   * the target tree is built from the project transport path.
   */
  private boolean export(String aPath, boolean aTryAgain) {
    Set<Integer> usedSwapTypes = new HashSet<Integer>();
    OutputHandler zipHandler = getZipOutputHandler();
    setTryingAgainMode(aTryAgain);

    String transportPath = getProjectTransportPath();
    // Without a transport path every subdirectory is addressed relative to the working root,
    // because the prefix is empty; otherwise the zip-style path plus a separator becomes the
    // prefix.
    String exportPath = transportPath == null ? "" : ExportImportHelper.getZIPpath(transportPath) + BasicPFS.NEUTRAL_FILE_SEPARATOR;

    String displayPath = aPath + ".zip'";
    println(Level.INFO, "Start exporting XMAPS to '" + displayPath);

    // Content groups go first; a true result here stops the whole export before any content is
    // touched.
    if (exportContentGroups(exportPath, zipHandler)) {
      return true;
    }

    println(Level.INFO, "");
    if (exportContents(exportPath, usedSwapTypes, zipHandler)) {
      return true;
    }

    // The tagging result is not checked, so a missing tag directory does not stop the export.
    exportTagging(exportPath, zipHandler);

    // The range is written only when exportVersion ran at least once. For example, versions in
    // change sets 17, 5 and 9 give min 5 and max 17.
    if (changeSetIdMin != Integer.MAX_VALUE && changeSetIdMax != -1) {
      Properties changeSetProperties = new Properties();
      changeSetProperties.setProperty("changeSetIdMin", Integer.toString(changeSetIdMin));
      changeSetProperties.setProperty("changeSetIdMax", Integer.toString(changeSetIdMax));

      // The properties file sits in the archive folder under the content subdirectory, next to the
      // version files written by exportVersion.
      String contentPath = exportPath + getSubDirectory(KEY_CONTENT) + BasicPFS.NEUTRAL_FILE_SEPARATOR + "archive";
      File propFile = new File(contentPath, "changeset.properties");
      try {
        // A null zip handler means the files are written straight to disk; otherwise the handler
        // stores the properties under the zip path.
        if (zipHandler == null) {
          // Export to disk
          OutputStream fos = DSIOMonitorUtils.newOutputStream(propFile);
          try {
            changeSetProperties.store(fos, "");
            fos.flush();
          } finally {
            IOUtils.closeQuietly(fos);
          }
        } else {
          zipHandler.write(ExportImportHelper.getZIPpath(propFile.getPath()), changeSetProperties);
        }
      } catch (IOException e) {
        logLogger.info("", e);
      }
    }
    // usedSwapTypes holds only the non-zero swap types seen in exported draft or final contents,
    // so this file exists only if some content used swapping.
    if (!usedSwapTypes.isEmpty()) {
      // If swap is used, create swappath.properties
      Properties swapProperties = SwapPathHelper.createSwapPathProperties(session, usedSwapTypes, getDbAlias());
      String contentGroupPath = exportPath + getSubDirectory(KEY_CONTENTGROUP);
      File swapFile = new File(contentGroupPath, "swappath.properties");
      // write the swap path into a properties file in the
      // content group directory.
      // this can be later used for import - if this swap path is available.
      if (zipHandler == null) {
        // Export to disk
        OutputStream fos = null;
        try {
          fos = DSIOMonitorUtils.newOutputStream(swapFile);
          swapProperties.store(fos, "");
          fos.flush();
        } catch (FileNotFoundException e) {
          logLogger.info("", e);
        } catch (IOException e) {
          logLogger.info("", e);
        } finally {
          IOUtils.closeQuietly(fos);
        }
      } else {
        // Export to zip file
        try {
          zipHandler.write(ExportImportHelper.getZIPpath(swapFile.getPath()), swapProperties);
        } catch (IOException e) {
          logLogger.info("", e);
        }
      }
    }
    println(Level.INFO, "");

    // Check if we have to export only part of the Attribute Related data
    SystemExportContext expContext = null;
    // Without a session no export context can be read, so every part below is exported.
    if (session != null) {
      expContext = (SystemExportContext) session.getAttribute("idatabases.export.context");
    }
    // Export CONNECTORS if wanted
    if (expContext == null && exportConnectors(exportPath, zipHandler)) {
      return true;
    }

    // Attribute Related data
    if (expContext == null && exportAttribute(exportPath, getDbAlias(), 1, zipHandler)) {
      return true;
    }

    // EXPORT EVENTDEFINITION
    if (expContext == null || expContext.shouldExport("EventDefinitions")) {
      println(Level.DEBUG, "Exporting Event Definitions");
      if (exportAttribute(exportPath, getDbAlias(), 2, zipHandler)) {
        return true;
      }
    }

    // EXPORT ATTRIBUTEDECLARATION
    if (((expContext == null || expContext.shouldExport("AttributeDeclarations")) && exportAttribute(exportPath, getDbAlias(), 3, zipHandler))) {
      return true;
    }

    // EXPORT JAVAMETHOD
    if (((expContext == null || expContext.shouldExport("JavaMethods")) && exportAttribute(exportPath, getDbAlias(), 4, zipHandler))) {
      return true;
    }

    // EXPORT INDEXINGCONNECTOR
    if (((expContext == null || expContext.shouldExport("IndexingConnectors")) && exportAttribute(exportPath, getDbAlias(), 5, zipHandler))) {
      return true;
    }

    // WEBCOMPONENTDEFINITION
    if (expContext == null) {
      // Like connectors, this part is exported only when no export context is set.
      println(Level.DEBUG, "Exporting WebComponent Definitions");
      if (exportAttribute(exportPath, getDbAlias(), 7, zipHandler)) {
        return true;
      }
    }

    // Reaching this point means no step aborted, so false is returned to signal a completed
    // export.
    println(Level.INFO, "XMAPS exported");
    return false;
  }

  /**
   * Works only for project databases; other databases skip tagging and still get true. It writes
   * each tag into the "tag" folder and each tag assignment into the "assignments" folder, reading
   * the assignments page by page. It returns false only when a required directory cannot be
   * created on disk.
   */
  private boolean exportTagging(String exportPath, OutputHandler zipHandler) {
    // only for project databases
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    if (dbIdent.isProjectDb()) {
      report.println(Level.INFO, "exporting tagging data");
      String tagPath = exportPath + getSubDirectory(KEY_TAGGING) + "/tag";

      // For zip output no directory is created, because the handler takes full entry paths.
      if (zipHandler == null && !ExportImportHelper.createDir(report, tagPath)) {
        return false; // stop here, the directory is required
      }

      // get tags
      TaggingService taggingService = TaggingServiceFactory.getTaggingService();

      TagFilter filter = new TagFilter();
      // An empty TagFilter is passed, so all tags of the project are read.
      Collection<Tag> tags = taggingService.readTags(dbIdent.getProjectId(), filter, null);
      for (Tag tag : tags) {
        exportTag(tagPath, tag, zipHandler);
      }

      //read assignemts
      String assignmentPath = exportPath + getSubDirectory(KEY_TAGGING) + "/assignments";
      if (zipHandler == null && !ExportImportHelper.createDir(report, assignmentPath)) {
        return false; // stop here, the directory is required
      }
      // The counter runs across all pages and becomes the filename prefix, so two assignments
      // whose tag and target names encode alike still get different files.
      int assignmentCount = 0;
      TransactionHandler tha = null;
      TagAssignmentManager assignmentManager = ManagerFactory.getTagAssignmentManager();
      Page<TagAssignmentOid> assignmentPage = null;
      boolean morePages;
      //get assignments, using a transactionhandler
      do {
        try {
          tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
          tha.beginIfFirst();
          if (assignmentPage == null) {
            // Only the first pass lists, with 30 assignments per page; later passes reuse the page
            // that pageDown advanced.
            assignmentPage = assignmentManager.list(dbIdent, tha, null, 30, null);
          }

          for (TagAssignmentOid assignmentOid : assignmentPage) {
            TagAssignment assignment = assignmentOid.getReferencedObject();
            exportAssignment(assignmentPath, assignmentCount, assignment, zipHandler);
            assignmentCount++;
          }

          // moreDown is read before pageDown moves the page, and it decides whether the loop runs
          // again.
          morePages = assignmentPage.moreDown();
          if (morePages) {
            assignmentManager.pageDown(tha, assignmentPage, null);
          }
        } finally {
          TransactionHandlerUtils.cleanup(tha);
        }
      } while (morePages);
    }
    return true;
  }

  /**
   * Serialises one assignment into its own document. When the zip handler has encryption enabled,
   * the externalizer is told to export decrypted data.
   */
  private void exportAssignment(String exportPath, int assignmentCount, TagAssignment assignment, OutputHandler zipHandler) {
    Document doc = DOMHelper.newDocument();
    DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(zipHandler));
    Element element = externalizer.toXml(assignment, doc);
    doc.appendChild(element);

    String tagName = assignment.getTag().getName();
    String targetName = BAO.TagTarget().toString(assignment.getTagTarget());

    // For example, with count 3 the file is "3-" followed by the hex-hex encoded
    // "tagName-targetName" and ".xml"; the encoding replaces the characters listed as reserved.
    String filename = exportPath + "/" + assignmentCount + "-" + BasicStringTool.encodeToHexHex(tagName + "-" + targetName, BasicStringTool.LIVESERVER_RESERVEDCHARACTERS) + ".xml";

    ExportImportHelper.write(report, doc, zipHandler, filename);
  }

  /**
   * Same pattern as exportAssignment, but the file is named only by the encoded tag name, so it
   * relies on tag names being distinct within a project.
   */
  private void exportTag(String exportPath, Tag tag, OutputHandler zipHandler) {
    Document doc = DOMHelper.newDocument();
    DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(zipHandler));
    Element element = externalizer.toXml(tag, doc);
    doc.appendChild(element);
    String filename = exportPath + "/" + BasicStringTool.encodeToHexHex(tag.getName(), BasicStringTool.LIVESERVER_RESERVEDCHARACTERS) + ".xml";
    ExportImportHelper.write(report, doc, zipHandler, filename);
  }

  /**
   * Entry point that creates the export root, runs export and then replays failed objects. It
   * returns true only when export aborted; the retry result does not change the return value.
   */
  public boolean exportMainAndArchive(String aPath) {
    String value = ("finalOnly=" + finalOnly + ", timestamp=" + timestamp);
    contentLogger.trace("XmapsExporter.export {}", value);

    printModuleName();

    String exportPath = aPath;
    initContentCounterMax();
    // Without the root directory nothing can be written, so the export stops here with false.
    if (!ExportImportHelper.createDir(report, exportPath)) {
      println(Level.FATAL, "export failed: could not create the export directory '" + exportPath + "'");
      return false;
    }

    // An aborted export skips the retry loop entirely.
    if (export(aPath)) {
      return true;
    }
    // retry failed objects up to three times
    if (report != null) {
      int loops = 3;
      // tryAgainExport is called once per pass, and it replaces the report's list with a fresh one
      // each time. The loop therefore ends after at most three passes or as soon as a pass leaves
      // nothing to retry.
      while ((loops > 0) && (tryAgainExport(aPath).size() > 0)) {
        loops--;
      }
    }
    return false;
  }

  /**
   * Replays the objects queued as "classId:key" strings in the report and returns the list of
   * those that failed again. That returned list is the same object the report now holds, so
   * entries added to the report during this pass also show up in it.
   */
  public List tryAgainExport(String aPath) {
    List newList = new ArrayList();
    if (report != null) {
      // The old list is read and then swapped for the new one before any export runs, so failures
      // during this pass land only in the new list.
      List oldList = report.getTryAgainObjects();
      report.setTryAgainObjects(newList);
      DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

      ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
      String exportPath = aPath;
      // Returning the empty new list here leaves the report with no pending objects.
      if (oldList.isEmpty()) {
        return newList;
      }
      report.println(Level.INFO, "trying again to export failed objects");

      String value;
      int classId;
      String guidStr;
      for (Object o : oldList) {
        value = (String) o;
        // The first token is the class id and the second the key. A value without a colon keeps a
        // null key, and a value with no tokens keeps class id -1, which matches no case.
        StringTokenizer tokenizer = new StringTokenizer(value, ":");
        String classIdStr = "-1";
        guidStr = null;
        if (tokenizer.hasMoreTokens()) {
          classIdStr = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
          guidStr = tokenizer.nextToken();
        }
        // A class id that cannot be parsed becomes -1 and the entry is skipped silently, so it is
        // not retried again.
        classId = BasicStringTool.toInt(classIdStr, -1);
        TransactionHandler tha = null;
        try {
          // Only a DatabaseException puts the entry back into the new list; exportContent throws
          // one when reading draft or final failed.
          try {
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();
            String path = null;
            switch (classId) {
              case 0: { // content
                path = exportPath + "/" + getSubDirectory(KEY_CONTENT);
                // The key is treated as the content path and read with draft status, with a
                // throw-away swap type set and disk output (no zip handler).
                exportContent(dbIdent, tha, path, contentManager,
                        new ContentIdentity(dbIdent, guidStr, ContentStatus.DRAFTONLY),
                        new HashSet<Integer>(), null);
                break;
              }

              case 1: { // content group
                path = exportPath + "/" + getSubDirectory(KEY_CONTENTGROUP);
                ContentGroupManager oldCgManager = ManagerService.getContentGroupManager();
                // Content groups are looked up by their GUID string and written to disk through
                // the viewable-XML export.
                ContentGroup cg = oldCgManager.getByGuidString(dbIdent, tha, guidStr);
                ExportImportHelper.exportXmlViewable(report, path, cg, DESC_CONTENTGROUP, null);

                break;
              }

              // Object Importtask
              case ID_CONNECTOR_IMPORT: {
                {
                  // Import tasks are read from the master database instead of the project
                  // database.
                  tryAgainImportTask(exportPath, guidStr);
                }
                break;
              }
            }
          } finally {
            TransactionHandlerUtils.cleanup(tha);
          }
        } catch (DatabaseException dbex) {
          // could not be exported - keep it for the next try
          newList.add(value);
        }
      }
    }

    return newList;
  }

  /**
   * Re-exports a single import task into the connectors import folder, inside its own transaction
   * on the master database.
   */
  private void tryAgainImportTask(String exportPath, String guidStr) {
    String importTaskPath;
    importTaskPath = exportPath + "/" + getSubDirectory(KEY_CONNECTORS) + getConnectorsSubDir(KEY_CONNECTORS_IMPORT);
    ImportTaskManager manager = ManagerService.getImportTaskManager();
    TransactionHandler tha = null;
    try {
      tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
      tha.beginIfFirst();
      ImportTask importTask = manager.getByGuidString(DBIdent.RDEMASTER, tha, guidStr);
      ExportImportHelper.exportXmlViewable(report, importTaskPath, importTask, DESC_IMPORTTASK, null);
    } finally {
      TransactionHandlerUtils.cleanup(tha);
    }
  }

  /**
   * Exports either all content groups or only those named in the export definition, for project
   * databases only. A true result from the helper is passed on to abort the export. The "1:"
   * prefix makes failed groups come back as class id 1 in tryAgainExport.
   */
  private boolean exportContentGroups(String aPath, OutputHandler zipHandler) {
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    if (dbIdent.isProjectDb()) {
      report.println(Level.INFO, "exporting content groups");
      String contentGroupPath = aPath + getSubDirectory(KEY_CONTENTGROUP);
      if (zipHandler == null && !ExportImportHelper.createDir(report, contentGroupPath)) {
        return false; // stop exporting content groups here
      }

      de.elvotec.db.access.manager.project.content.group.ContentGroupManager cgm = ManagerFactory.getContentGroupManager();
      Iterator oidIter = null;
      // With no group selection, every group is listed in one call; page defects are reported
      // once, before the groups are iterated.
      if (exportDefinition == null || exportDefinition.groupsIsEmpty()) {
        Page page = cgm.list(dbIdent, null, null, -1, null);
        // report defect objects
        if (((PageImpl) page).getHasErrors()) {
          println(Level.ERROR, "ERR defect objects found in Database - see logfile for details");
        }
        oidIter = page.iterator();
      } else {
        List<ContentGroupIdentity> oidList = new LinkedList<ContentGroupIdentity>();
        Iterator<String> iter = exportDefinition.groupsIterator();
        while (iter.hasNext()) {
          String groupPath = iter.next();
          // The root group is selected as "/" but is identified by an empty path.
          if ("/".equals(groupPath)) {
            groupPath = "";
          }
          oidList.add(new ContentGroupIdentity(dbIdent, groupPath));
        }
        oidIter = oidList.iterator();
      }
      // export
      if (ExportImportHelper.exportXmlViewable(report, contentGroupPath, dbIdent, cgm, oidIter, DESC_CONTENTGROUP, "1:", zipHandler)) {
        return true;
      }
      // delete dir if empty
      if (zipHandler == null) {
        // A run that wrote no group files leaves no empty folder behind on disk.
        ExportImportHelper.removeEmptyDir(contentGroupPath);
      }
    }
    return false;
  }

  /**
   * Connectors currently consist of import tasks only, exported into the "import" folder below the
   * connectors subdirectory.
   */
  private boolean exportConnectors(String aPath, OutputHandler zipHandler) {
    println(Level.INFO, "Exporting Connectors");
    String connectorsPath = aPath + getSubDirectory(KEY_CONNECTORS);
    if (exportImportTask(connectorsPath, zipHandler)) {
      return true;
    }

    return false;
  }

  /**
   * Reads all import tasks of the current database through a query result that must be closed. Its
   * return value follows the same convention as the other steps: true means abort.
   */
  private boolean exportImportTask(String aPath, OutputHandler zipHandler) {
    String importTaskPath;
    importTaskPath = aPath + getConnectorsSubDir(KEY_CONNECTORS_IMPORT);

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    ImportTaskManager manager = ManagerService.getImportTaskManager();
    TransactionHandler tha = null;
    QueryResult<ImportTask> iter = null;
    try {
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();
      iter = manager.getImportTaskIterator(dbIdent, tha, null);
      println(Level.INFO, "Exporting ImportTasks");
      // When the helper reports false, the method returns false; the finally block still closes
      // the iterator and the transaction.
      if (!ExportImportHelper.exportXmlViewable(report, importTaskPath, iter.getIterator(), DESC_IMPORTTASK, "4:", zipHandler)) {
        return false;
      }
    } finally {
      // The query result holds an open cursor, so it is closed before the transaction handler is
      // cleaned up.
      if (iter != null) {
        iter.close();
      }
      TransactionHandlerUtils.cleanup(tha);
    }
    return true;
  }

  /**
   * Exports contents of a project database through exportSelectedContents, all under one outer
   * transaction handler that the externalizers use. It returns true only when the user stops the
   * process between content groups.
   */
  private boolean exportContents(String aPath, Set usedSwapTypes, OutputHandler zipHandler) {
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    if (dbIdent.isProjectDb()) {
      CisResourceBundle rsrc = session.getResourceBundle();
      report.println(Level.INFO, "exporting contents");
      String contentPath = aPath + getSubDirectory(KEY_CONTENT);
      if (zipHandler == null && !ExportImportHelper.createDir(report, contentPath)) {
        return false;  // stop exporting contents here
      }

      int countProcessed = 0;
      TransactionHandler tha = null;
      try {
        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
        tha.beginIfFirst();
        ProcessInfo processInfo = session.getFirstProcessInfo();
        // Without an export definition, all contents are exported with mode 0, which applies the
        // draft-priority status filter.
        if (exportDefinition == null) {
          exportSelectedContents(processInfo, null, 0,
                  countProcessed, dbIdent, tha, contentPath, rsrc, usedSwapTypes, zipHandler);
        } else {
          // prepare the basic filter (date range) for all cases
          Date lastUpdateTimeFrom = BAO.ExportContentDefinition().getDateFrom(exportDefinition);
          Date lastUpdateTimeTo = BAO.ExportContentDefinition().getDateTo(exportDefinition);
          Filter filter = prepareFilter(lastUpdateTimeFrom, lastUpdateTimeTo);

          // if there are content groups selected then loop over the filters
          if (!exportDefinition.groupsIsEmpty()) {
            // Each selected group adds its own path condition to the shared date filter, and the
            // running count is passed from one group to the next.
            Iterator iter = exportDefinition.groupsIterator();
            while (iter.hasNext()) {
              // The stop flag is checked before each group, so a stop request aborts the whole
              // export.
              if (processInfo != null && processInfo.getShallStop()) {
                println(Level.INFO, rsrc.get("strMsgProcessAborted"));
                return true;
              }
              Filter groupFilter = filter;
              String groupPath = (String) iter.next();
              // A null group path keeps only the date filter for that pass.
              if (groupPath != null) {
                groupPath = ContentDirectoryPathSeparator.normalizePath(groupPath);
                groupFilter = FilterImpl.and(filter,
                        FilterImpl.eq(36, 4, groupPath)
                );
              }
              // The numeric field id and operand passed to FilterImpl.eq are taken as they stand;
              // the group path is normalised first so it compares in the stored form.
              countProcessed = exportSelectedContents(processInfo, groupFilter,
                      exportDefinition.getStatus(), countProcessed, dbIdent, tha,
                      contentPath, rsrc, usedSwapTypes, zipHandler);
            }
          } else {
            // no content group - if nothing selected - all contents are to process.
            exportSelectedContents(processInfo, filter, exportDefinition.getStatus(),
                    countProcessed, dbIdent, tha, contentPath, rsrc, usedSwapTypes, zipHandler);
          }
        }
      } finally {
        // Cleanup and removal of the empty directory also run on the early return after a stop
        // request.
        TransactionHandlerUtils.cleanup(tha);
        // delete dir if empty
        if (zipHandler == null) {
          ExportImportHelper.removeEmptyDir(contentPath);
        }
      }
    }
    return false;
  }

  /**
   * Create a filter on the last update time from a date range;
   * bounds that are not set are ignored.
   *
   * @param lastUpdateTimeFrom lower bound, may be null
   * @param lastUpdateTimeTo upper bound, may be null
   * @return the filter, null if no bound is set
   */
  public static Filter prepareFilter(Date lastUpdateTimeFrom, Date lastUpdateTimeTo) {
    // Each bound given adds one comparison on the same numeric field, using the date in
    // milliseconds, and the bounds are joined by and.
    Filter filter = null;
    // Set the boundaries (if set)
    if (lastUpdateTimeFrom != null) {
      filter = FilterImpl.and(filter,
              FilterImpl.ge(18, Long.valueOf(lastUpdateTimeFrom.getTime()))
      );
    }
    if (lastUpdateTimeTo != null) {
      filter = FilterImpl.and(filter,
              FilterImpl.le(18, Long.valueOf(lastUpdateTimeTo.getTime()))
      );
    }

    return filter;
  }

  /**
   * Exports the contents that match the given filter (can be null).
   *
   * @return countProcessed
   */
  private int exportSelectedContents(ProcessInfo processInfo, Filter filter, int draftFinalMode, int countProcessed,
                                     DBIdent dbIdent, TransactionHandler parentHandler, String contentPath,
                                     CisResourceBundle rsrc, Set usedSwapTypes, OutputHandler zipHandler) {
    // Exports every content that matches the filter, 30 per page, and returns the running count of
    // processed contents so callers can add it up across several calls. A content that throws is
    // logged and queued for retry as "0:" plus its full path; the loop then goes on.
    ContentManager contentManager = ManagerFactory.getContentManager(dbIdent);
    // build filter from draftFinalMode
    if (draftFinalMode == 1 || draftFinalMode == 2) {
      // only final or only draft contents
      filter = FilterImpl.and(filter, FilterImpl.eq(24, Boolean.valueOf(draftFinalMode == 1)));
    } else {
      // apply filter for draft or final
      filter = FilterImpl.and(filter, ContentManager.getContentStatusFilter(ContentStatus.DRAFTPRIORITY));
    }

    // Listing and paging pass no transaction handler, while each content is exported with the
    // caller's handler.
    Page page = contentManager.list(dbIdent, null, filter, 30, null);
    while (page != null) {
      for (Iterator iter = page.iterator(); iter.hasNext(); ) {
        ContentIdentity oid = (ContentIdentity) iter.next();
        try {
          // The count goes up before the stop check, so a stopped run reports the content it was
          // about to process.
          countProcessed++;
          if (processInfo != null) {
            if (processInfo.getShallStop()) {
              println(Level.INFO, rsrc.get("strMsgProcessAborted"));
              return countProcessed;
            }
            processInfo.setProgressDetail(countProcessed + " " + rsrc.get("progressContentsExported"));
            processInfo.setProgressStatusLine(ExportImportHelper.getProgressStatusString(rsrc, report));
          }

          exportContent(dbIdent, parentHandler, contentPath, contentManager, oid, usedSwapTypes, zipHandler);
        } catch (Exception ex) {
          logLogger.info("", ex);
          println(Level.ERROR, "error content '" + ex.getMessage() + "'");
          if (report != null) {
            // This entry format is what tryAgainExport splits at the colon, yielding class id 0
            // and the path.
            report.getTryAgainObjects().add("0:" + oid.getFullPath());
          }
        }
      }

      // report defect objects
      if (((PageImpl) page).getHasErrors()) {
        println(Level.ERROR, "defect objects found in Database - see logfile for details");
      }

      // pageDown moves the same page object forward; the loop ends when no page remains below.
      if (page.moreDown()) {
        contentManager.pageDown(null, page, null);
      } else {
        page = null;
      }
    }
    return countProcessed;
  }

  /**
   * Reads the final and the draft version of one content, each in its own short transaction, and
   * serialises both into one document under the metadata folder. It then writes the external data
   * collected by the externalizers and exports the archive versions. A read failure does not stop
   * the method; the last failure is thrown as a DatabaseException at the end, after everything
   * that could be written has been written.
   */
  private void exportContent(DBIdent dbIdent, TransactionHandler parentHandler, String contentPath,
                             ContentManager manager, ContentIdentity oid, Set<Integer> usedSwapTypes, OutputHandler zipHandler) {
    // construct path for metadata
    String metadataPath = contentPath + BasicPFS.NEUTRAL_FILE_SEPARATOR + "metadata";
    contentLogger.trace("XmapsExporter.exportContent path={}", oid.getFullPath());

    // prepare XML document structure
    Document document = DOMHelper.newDocumentNS("http://ns.example/xmaps", CONTENT_XML_TAG);
    Element xmlContents = document.getDocumentElement();
    StandardContent finalContent = null;
    StandardContent draftContent = null;
    Map<String, DAO> contentsToWriteExternally = new HashMap<String, DAO>();
    Exception except = null;
    boolean draftContentNotOK = false, finalContentNotOK = false;

    TransactionHandler tha = null;
    // read final content
    if (exportDefinition == null || exportDefinition.getStatus() < 2) {
      try {
        try {
          tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
          tha.beginIfFirst();
          // The read copy is passed through a replication visitor that keeps identities, and that
          // copy is what gets serialised.
          finalContent = manager.readContent(dbIdent, tha, oid.getFullPath(), ContentStatus.FINALONLY, null);
          if (finalContent != null) {
            DBReplicationVisitor replVis = new DBReplicationVisitor();
            replVis.setKeepIdentity(true);
            replVis.setVisitGroupId(9);
            finalContent = replVis.replicate(finalContent);
          }
        } finally {
          TransactionHandlerUtils.cleanup(tha);
        }
      } catch (Exception ex) {
        finalContentNotOK = true;
        except = ex;
        contentLogger.info("XmapsExporter.exportContent path={}", ex, oid.getFullPath());
      }
    }

    // read draft content
    if (exportDefinition == null && !finalOnly || exportDefinition != null && exportDefinition.getStatus() != 1) {
      // Draft is read when no definition exists and the export is not final-only, or when a
      // definition asks for anything other than status 1.
      tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
      tha.beginIfFirst();
      try {
        try {
          draftContent = manager.readContent(dbIdent, tha, oid.getFullPath(), ContentStatus.DRAFTONLY, null);
          if (draftContent != null) {
            DBReplicationVisitor replVis = new DBReplicationVisitor();
            replVis.setKeepIdentity(true);
            replVis.setVisitGroupId(9);
            draftContent = replVis.replicate(draftContent);
          }
        } finally {
          TransactionHandlerUtils.cleanup(tha);
        }
      } catch (Exception ex) {
        draftContentNotOK = true;
        except = ex;
        contentLogger.info("XmapsExporter.exportContent path={}", ex, oid.getFullPath());
      }
    }

    // Final is preferred as the source of the path and display name; draft is used only when there
    // is no final.
    StandardContent referenceContent;
    if (finalContent != null) {
      referenceContent = finalContent;
    } else {
      referenceContent = draftContent;
    }

    // calculate name and anchor
    String finalKey = BasicPFS.NEUTRAL_FILE_SEPARATOR + BAO.StandardContent().getFullPath(referenceContent);
    String filename = metadataPath + finalKey + ".xml";

    // The display values are used only in log lines; a failure to read them is logged and shown as
    // "???".
    String guidStringToDisplay = "???";
    if (referenceContent != null) {
      try {
        guidStringToDisplay = referenceContent.getGuidString();
      } catch (Exception ex) {
        logLogger.info("", ex);
      }
    }
    String nameToDisplay;
    try {
      nameToDisplay = BAO.StandardContent().getIdentity(referenceContent);
    } catch (Exception ex) {
      logLogger.info("", ex);
      nameToDisplay = "???";
    }

    // Status/Log message
    if (!finalContentNotOK || !finalOnly && draftContent != null && !draftContentNotOK) {
      // The condition is true whenever final was skipped or read without error, even if nothing
      // was found, so this message can appear for a content with no final.
      String str = "exported: " + report.getObjects() + " exporting '" + nameToDisplay + "'/'" + guidStringToDisplay + "' ... ";
      print(Level.DEBUG, str, false);
    }

    // The draft part is added only when it was read successfully and the export is not final-only.
    if (!finalOnly && draftContent != null && !draftContentNotOK) {
      DBXmlImEx externalizer = new DBXmlImEx();
      externalizer.setDatabase(dbIdent, parentHandler);
      externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(zipHandler));
      // add anchor only for selectable content types
      if (ArrayUtils.indexOf(ContentConstants.SELECTABLE_CONTENT_TYPES, draftContent.getType()) != -1) {
        externalizer.setExternalContentInfo(finalKey, "draft");
      }
      // The draft element is appended before the final element, so it comes first in the document.
      Element node = externalizer.toXml(draftContent, document);
      Element draftElement = DOMHelper.createElementWithChildNS(document, "http://ns.example/xmaps", DRAFT_XML_TAG, node);
      // Swap type 0 is not recorded; any other value later leads to the swappath.properties file.
      if (draftContent.getSwapType() != 0) {
        usedSwapTypes.add(draftContent.getSwapType());
      }
      // When both parts produce entries under the same key, the final part is merged later and its
      // entry replaces the draft one.
      Map<String, DAO> externalContents = externalizer.getExternalContentMap();
      if (externalContents != null) {
        contentsToWriteExternally.putAll(externalContents);
      }
      // status/log message
      print(Level.DEBUG, "draft", false);
      // Appending the element is what makes the draft part of the written document.
      xmlContents.appendChild(draftElement);

      if (draftContent.getContentGroup() == null) {
        println(Level.ERROR, "ERR content without group assignment");
      }
    }

    // A failed final read skips this part entirely. A successful read that found nothing adds no
    // element but still lets the document be written.
    if (!finalContentNotOK) {
      DBXmlImEx externalizer = new DBXmlImEx();
      externalizer.setDatabase(dbIdent, parentHandler);
      externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(zipHandler));

      if (finalContent != null) {
        // add anchor only for selectable content types
        if (ArrayUtils.indexOf(ContentConstants.SELECTABLE_CONTENT_TYPES, finalContent.getType()) != -1) {
          externalizer.setExternalContentInfo(finalKey, "final");
        }
        Element node = externalizer.toXml(finalContent, document);
        Element finalElement = DOMHelper.createElementWithChildNS(document, "http://ns.example/xmaps", FINAL_XML_TAG, node);
        if (finalContent.getSwapType() != 0) {
          usedSwapTypes.add(finalContent.getSwapType());
        }
        Map<String, DAO> externalContents = externalizer.getExternalContentMap();
        if (externalContents != null) {
          contentsToWriteExternally.putAll(externalContents);
        }

        // status/log message
        print(Level.DEBUG, "final", false);
        xmlContents.appendChild(finalElement);

        if (finalContent.getContentGroup() == null) {
          println(Level.ERROR, "ERR - content without group assignment");
        }
      }
    }

    // finally write out document and count export
    if ((!finalContentNotOK || !finalOnly && draftContent != null && !draftContentNotOK)
            && ExportImportHelper.write(report, document, zipHandler, ExportImportHelper.getZIPpath(filename))) {
      // The counter goes up only when the write succeeds; the write uses the same condition as the
      // log message above.
      incrCounter();
    }

    // External files are written only after the metadata document, and whether that document was
    // written does not matter here.
    if (!contentsToWriteExternally.isEmpty()) {
      // write files that are generated during toXML()
      for (Map.Entry<String, DAO> entry : contentsToWriteExternally.entrySet()) {
        String key = entry.getKey();
        DAO obj = entry.getValue();
        // Only blobs and text or XML content data have writers here; any other value in the map is
        // skipped.
        if (obj instanceof BLOB) {
          ExportImportHelper.writeBlobToExternalFile(session, report, contentPath, key, (BLOB) obj, zipHandler);
        } else if (obj instanceof TextContentData || obj instanceof XmlContentData) {
          ExportImportHelper.writeTextToExternalFile(session, report, contentPath, key, (TextData) obj, zipHandler);
        }
      }
    }

    // --- now export archive
    if (ProjectPropertyUtils.getDoArchive(dbIdent)) {
      // Archive export needs archiving to be switched on for the project and, if a definition
      // exists, its archive flag.
      if (exportDefinition == null || exportDefinition.getExportArchive()) {
        exportArchive(contentPath, oid, zipHandler);
      }
    }
    // Throwing last lets the caller queue this content for retry.
    if (except != null) {
      throw new DatabaseException(except.toString());
    }
  }

  /**
   * Versions are read from the archive database that belongs to the content's database; drafts are
   * exported first, then finals.
   */
  private void exportArchive(String contentPath, ContentIdentity oid, OutputHandler zipHandler) {
    String archivePath = contentPath + BasicPFS.NEUTRAL_FILE_SEPARATOR + "archive";
    // read from archive database
    DBIdent dbIdent = DBIdent.getArchive(oid.getDbIdent());
    // export draft versions
    StandardContentURN urn = new StandardContentURN(oid.getDbIdent().getProjectId(), oid.getFullPath(), ContentStatus.DRAFTONLY);
    // Each status gets its own URN, so draft and final histories are paged separately.
    exportArchive(dbIdent, archivePath, urn, zipHandler);
    // export final versions
    urn = new StandardContentURN(oid.getDbIdent().getProjectId(), oid.getFullPath(), ContentStatus.FINALONLY);
    exportArchive(dbIdent, archivePath, urn, zipHandler);
  }

  /**
   * Walks all archived versions for one URN, 30 per page, until nextPage returns null. A failure
   * on one version is reported and the walk goes on with the next.
   */
  private void exportArchive(DBIdent dbIdent, String archivePath, StandardContentURN urn, OutputHandler zipHandler) {
    VersionController versionController = ControllerFactory.getVersionController(dbIdent);
    // Paging is handled by the controller, so no transaction handler is passed here.
    VersionPage vp = versionController.createVersionPage(urn, 30);
    while (vp != null) {
      Iterator<Version> iter = vp.iterator();
      while (iter.hasNext()) {
        Version version = iter.next();
        try {
          exportVersion(archivePath, version, zipHandler);
        } catch (Exception ex) {
          contentLogger.trace("In ExportImportHelper.exportArchive", ex);
          report.println(Level.ERROR, " ... failed! (I/O error '" + ex.toString() + "' occured)");
        }
      }
      // The loop relies on nextPage returning null after the last page.
      vp = versionController.nextPage(vp);
    }
  }

  /**
   * Writes one archived version as a metadata document and its part differences as external files,
   * and widens the change-set range that export writes to changeset.properties.
   */
  private void exportVersion(String archivePath, Version version, OutputHandler zipHandler) {
    URNServiceFactory uf = Startup.getDiscoverSingleton().get(URNServiceFactory.class);
    URNService urnService = uf.getService();
    StandardContentURN urn = (StandardContentURN) urnService.getURN(version.getUrn().getUrn());

    DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setExportDecrypted(TransportPackageImExHelper.isEncryptionEnabled(zipHandler));

    // For example, group path "news", change set 42 and name "item" give the key "news/42-item",
    // so the file becomes archive/metadata/news/42-item.xml.
    String contentKey = urn.getGroupPath() + '/' + version.getChangeSet().getId() + '-' + urn.getName();
    externalizer.setExternalContentInfo(contentKey, "");

    int id = version.getChangeSet().getId();
    // The range is widened before writing, so a version whose file then fails to write still
    // counts toward the range.
    changeSetIdMin = Math.min(id, changeSetIdMin);
    changeSetIdMax = Math.max(id, changeSetIdMax);

    Document document = DOMHelper.newDocument();

    Node node = externalizer.toXml(version, document);
    document.appendChild(node);

    Map contentsToWriteExternally = externalizer.getExternalContentMap();

    // Only PartDiff values are written; other entries of the external map are ignored.
    for (Object o : contentsToWriteExternally.entrySet()) {
      Map.Entry entry = (Map.Entry) o;
      String key = (String) entry.getKey();
      Object obj = entry.getValue();
      if (obj instanceof PartDiff) {
        ExportImportHelper.writePartDiffExternalFile(session, report, archivePath, key, (PartDiff) obj, zipHandler);
      }
    }

    // The key already contains the group path, so the metadata file lands in matching subfolders.
    File file = new File(archivePath, "metadata/" + contentKey + ".xml");
    // The counter rises only when the write succeeds.
    if (ExportImportHelper.write(report, document, zipHandler, ExportImportHelper.getZIPpath(file.getPath()))) {
      incrCounter();
    }
  }

  /**
   * @param aKey e.g. KEY_CONTENT, KEY_CONTENTGROUP, ... (see definitions above)
   * @return the Subdirectory for the given Key, or an empty string for an unknown key.
   * <p/>
   * This will be used in order to generate the export structure.
   */
  private static String getSubDirectory(int aKey) {
    // A key outside the array throws; the exception is logged and an empty string is returned, so
    // the caller's path falls back to the export root.
    try {
      String result = XMAPS_SUBDIRS[aKey];

      return result;
    } catch (Exception e) {
      logLogger.info("", e);
    }
    return "";
  }

  /**
   * @return the names of all sub-directories
   */
  public static String[] getSubDirectories() {
    // The static array itself is returned, so changing it changes the names every later export
    // uses.
    return XMAPS_SUBDIRS;
  }

  /**
   * @param aKey e.g. KEY_CONNECTORS_IMPORT (see definitions above)
   * @return the SubDirectory for the Connectors on the given Key, with a leading separator,
   * or an empty string for an unknown key.
   * <p/>
   * This will be used in order to generate the export structure.
   */
  public static String getConnectorsSubDir(int aKey) {
    // For example, KEY_CONNECTORS_IMPORT (0) yields the neutral separator followed by "import",
    // ready to append to the connectors path.
    try {
      return BasicPFS.NEUTRAL_FILE_SEPARATOR + XMAPS_CONNECTORSSUBDIRS[aKey];
    } catch (Exception e) {
      logLogger.info("", e);
    }
    return "";
  }

  /**
   * Prints the module banner at INFO level at the start of exportMainAndArchive.
   */
  private void printModuleName() {
    println(Level.INFO, "XMAPS - RedDot XML Management and Publishing System");
  }
}
