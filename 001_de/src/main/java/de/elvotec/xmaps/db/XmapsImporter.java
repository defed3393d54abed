/*
 * Imports an exported data set into the database, reading either from a directory tree or from a
 * zip archive through an InputHandler. The public reload first runs the private reload, which
 * loads the swap-type mapping and the archive changeset range, walks each subdirectory returned by
 * XmapsExporter.getSubDirectories and hands every XML file to reloadObject. reloadObject
 * dispatches on the root tag name to the group, content, import-task, cache, tag and
 * attribute-tree inserters, and then rebuilds content flat attributes for project databases. After
 * that, the public reload replays archived versions into a freshly reserved changeset range.
 * Instance state links these steps: swapMapping feeds every content and group insert,
 * changeSetIdMin/Max and firstChangeSetId renumber archive versions, and imexMeta collects cache
 * entries. Both reloads return true only when the running process was asked to stop.
 */
package de.elvotec.xmaps.db;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.DeclarationAction;
import com.weldero.deliveryserver.clustercommunication.model.EventDeclarationAction;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.controller.version.VersionController;
import de.elvotec.db.access.manager.ManagerCallbackAdapter;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.manager.ImportTaskManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.utils.AttributeUtils;
import de.elvotec.dbaccess.utils.ContentManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attrdecl.AttributeRuleUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.db.BaseImporter;
import de.elvotec.idea.bb.db.CpsImporter;
import de.elvotec.idea.bb.db.ImexMeta;
import de.elvotec.idea.bb.db.admin.SystemImportContext;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.PythonToEventConversionHelper;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.mlsupport.dom.support.XmlHelper;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.CacheContent;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.content.webcomponent.WebComponentHelper;
import de.elvotec.xmaps.dynament.security.DynamentSecurityUtils;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 69021 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmapsImporter extends CpsImporter implements BaseImporter {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
  /**
   * When true, processContent stores sections marked final as drafts. It is applied after the
   * finalOnly filter, so with both set, only finals are imported and they land as drafts.
   */
  private boolean importFinalAsDraft = false;

  /**
   * Enables a check after each content group or content insert that the object now exists. A
   * missing object is only reported as an error; nothing is rolled back.
   */
  private boolean controlImport;
  /**
   * Assigned at the start of each private reload. insertCacheAttribute appends to it, so cache
   * files can only be handled after reload has set it.
   */
  private ImexMeta imexMeta;
  // SWAP
  private Map<Integer, Integer> swapMapping;

  // ARCHIVE
  private int changeSetIdMin = Integer.MAX_VALUE;
  /**
   * Together with changeSetIdMin, holds the range read from content/archive/changeset.properties.
   * The starting values -1 and Integer.MAX_VALUE mean no range was read, and the public reload
   * then skips the archive step.
   */
  private int changeSetIdMax = -1;
  /**
   * First id of the block reserved by VersionController.reserveChangeSets. Archived ids are
   * shifted by firstChangeSetId - changeSetIdMin; for example, with min 100 and first 5000,
   * changeset 103 becomes 5003.
   */
  private int firstChangeSetId = 0;

  /**
   * Expected values are discardExistingItems, appendAndOverWriteItems,
   * appendDoNotImportExistingItems and doNotImportItems. A null value is treated as
   * appendDoNotImportExistingItems by handleProjectElementsImportMode.
   */
  private String projectElementsImportMode;

  @Override
  public void setControlImport(boolean cI) {
    controlImport = cI;
  }

  /**
   * loads swap mapping from the swappath.properties file in the path directory for a specific
   * project. catches and logs all exceptions (silently). returns the file content as a List of
   * objects.
   *
   * @param path directory containing the swappath.properties file
   * @param project
   * @return the swap path mappings
   */
  public static List<SwapPathMapping> loadSwapPathMapping(File path, String project) {
    // A missing or unreadable file only logs and leaves the Properties empty. The empty Properties
    // are still passed to SwapPathHelper, so no read error reaches the caller.
    Properties swapProperties = new Properties();
    InputStream fis = null;
    File swapPathFile = new File(path, "swappath.properties");

    try {
      fis = DSIOMonitorUtils.newInputStream(swapPathFile);
      swapProperties.load(fis);
    } catch (FileNotFoundException e) {
      logger.trace("", e);
      logger.info("XmapsImporter.loadSwapPathMapping: file not found:{}", swapPathFile);
    } catch (IOException e) {
      logger.info("", e);
    } finally {
      if (fis != null) {
        // The null check skips closing when opening failed; closeQuietly also swallows any error
        // raised on close.
        IOUtils.closeQuietly(fis);
      }
    }

    List<SwapPathMapping> swapPathMappings = SwapPathHelper.getSwapPathMappings(swapProperties, project);

    return swapPathMappings;
  }

  /**
   * loads swap mapping from the swappath.properties file in the path directory for a specific
   * project. catches and logs all exceptions (silently).
   *
   * @param path directory containing the swappath.properties file
   * @param project
   * @return the translated swap mapping
   */
  public static Map<Integer, Integer> loadSwapMapping(File path, String project) {
    // Converts the path list into the map of exported swap type to target swap type that
    // insertContent and insertContentGroup look up.
    List<SwapPathMapping> swapPathMapping = loadSwapPathMapping(path, project);
    return SwapPathHelper.translateSwapMapping(swapPathMapping);
  }

  /**
   * get List of SwapPathMapping for the content group import from zip file.
   *
   * @param session
   * @param zipFile
   * @param project
   * @param entryPath entry path in zip archive for swap mapping file, if null, then the default
   *        location will be used ("contentgroup/swappath.properties")
   * @return the swap path mappings, empty if none were read
   */
  public static List<SwapPathMapping> loadSwapMappingFromZIP(Session session, File zipFile,
          String project, String entryPath) {
    // Stays the returned empty list when the entry is absent (null stream) or reading fails. The
    // default entry path is contentgroup plus the neutral separator plus swappath.properties; a
    // non-null entryPath replaces it entirely.
    List<SwapPathMapping> list = new ArrayList<>();
    String subDir = "contentgroup" + BasicPFS.NEUTRAL_FILE_SEPARATOR
            + "swappath.properties";
    if (entryPath != null) {
      subDir = entryPath;
    }
    // try-with-resources accepts a null resource and then skips closing it, which is why the null
    // stream is tested inside the block.
    try (InputStream fis = TransportPackageImExHelper.getInputStreamMetadata(session, zipFile, subDir)) {
      if (fis != null) {
        Properties swapProperties = new Properties();
        swapProperties.load(fis);
        list = SwapPathHelper.getSwapPathMappings(swapProperties, project);
      }
    } catch (FileNotFoundException e) {
      logger.info("", e);
    } catch (IOException e) {
      logger.info("", e);
    }
    return list;
  }

  /**
   * Returns true only when the process was aborted, either during a file or during the
   * flat-attribute rebuild. aTryAgain switches between a full walk and a re-read of the report's
   * try-again list.
   */
  private boolean reload(File reloadDirectory, ImexMeta aImexMeta, boolean aTryAgain) {
    setTryingAgainMode(aTryAgain);
    InputHandler zipHandler = getZipInputHandler();

    String importPath = reloadDirectory.getAbsolutePath();
    String displayPath = importPath;
    // Without a zip handler the argument must be a directory. With one, the argument is the
    // archive itself, and entry paths are built by getImportPath.
    if (zipHandler == null && !reloadDirectory.isDirectory()) {
      println(Level.FATAL, "'" + displayPath + "' is not a directory!");
      return false;
    }
    if (zipHandler != null) {
      // In zip mode importPath becomes the transport path plus a separator, or "" when there is
      // none. Later concatenations such as importPath + nextSubDir depend on that trailing
      // separator; for example, transport path prj gives prj/content.
      importPath = getImportPath("");
      displayPath = reloadDirectory.toString();
    } else {
      // The directory path gets a trailing slash so that the string concatenations used for zip
      // names and File parents stay consistent with the zip branch.
      importPath = importPath + "/";
    }
    imexMeta = aImexMeta;

    // The filename suppression patterns and the case-sensitivity flag come from the import
    // configuration; reloadObject applies them to each file before parsing.
    String[] suppress = ExportImportHelper.getFilenameFilterConfig("import");
    boolean caseOn = ExportImportHelper.getFilenameCaseConfig("import");

    String[] subDirs = XmapsExporter.getSubDirectories();

    println(Level.DEBUG, "start importing XMAPS from '" + displayPath + "'");
    println(Level.DEBUG, "", false);
    // The mapping is loaded only if setSwapMapping has not already supplied one, so an explicit
    // mapping wins over the swappath.properties file in contentgroup.
    if (swapMapping == null) {
      if (zipHandler == null) {
        swapMapping = loadSwapMapping(new File(importPath, "contentgroup"), getDbAlias());
      } else {
        List<SwapPathMapping> swapList = loadSwapMappingFromZIP(session, zipHandler.getFile(),
                getDbAlias(),
                getImportPath("contentgroup/swappath.properties"));
        swapMapping = SwapPathHelper.translateSwapMapping(swapList);
      }
    }

    Properties changeSetProperties = new Properties();
    InputStream fis = null;
    try {
      if (zipHandler == null) {
        File propFile = FileAccessUtils.createFile(new File(importPath),
                new String[] {"content", "archive", "changeset.properties"});
        if (propFile.exists()) {
          fis = DSIOMonitorUtils.newInputStream(propFile);
        } else {
          logger.info("XmapsImporter.reload: file not found: {}", propFile);
        }
      } else {
        File propFile;
        // Uses a plain relative File when there is no transport path. new File with an empty
        // parent string resolves the child against a system-dependent default directory, which
        // would not match the zip entry names.
        if (importPath.length() == 0) {
          propFile = new File("content/archive/changeset.properties");
        } else {
          propFile = new File(importPath, "content/archive/changeset.properties");
        }
        // The path is converted with getZIPpath once for the existence check and again for the
        // open, so both use the same entry name.
        if (zipHandler.exists(ExportImportHelper.getZIPpath(propFile.getPath()))) {
          fis = zipHandler.getInputStream(ExportImportHelper.getZIPpath(propFile.getPath()));
        }
      }
      // Both keys are parsed only when the properties file exists. Otherwise the sentinels remain
      // and the archive step in the public reload is skipped.
      if (fis != null) {
        changeSetProperties.load(fis);
        changeSetIdMin = Integer.parseInt(changeSetProperties.getProperty("changeSetIdMin"));
        changeSetIdMax = Integer.parseInt(changeSetProperties.getProperty("changeSetIdMax"));
      }
    } catch (IOException e) {
      logger.info("", e);
    } finally {
      if (fis != null) {
        IOUtils.closeQuietly(fis);
      }
    }

    // A normal run walks every exported subdirectory in exporter order and stops at the first
    // abort. Try-again mode re-reads only the files in the report's try-again list.
    if (!tryingAgainMode) {
      for (String nextSubDir : subDirs) {
        if ("tagging".equals(nextSubDir)) {
          DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
          // Tags and their assignments sit in two fixed subfolders and go to the tagging service,
          // not through reloadObject.
          reloadTagging(dbIdent, importPath, zipHandler);
        } else {
          // Only the contentgroup folder is listed recursively.
          boolean readSubDirs = ("contentgroup".equals(nextSubDir));

          // open the whole directory from the effective import path
          if (zipHandler == null) {
            // import from directory
            String baseDir = new File(importPath, nextSubDir).getAbsolutePath();
            File[] file = ExportImportHelper.getFileList(report, baseDir, readSubDirs);
            // The first directory pass uses oldPath=true. For content, a second recursive pass
            // over content/metadata follows with oldPath=false and content as the base dir, which
            // readContent uses to find external blob and text files.
            if (reloadObjects(file, baseDir, suppress, caseOn, true)) {
              return true;
            }
            if ("content".equals(nextSubDir)) {
              baseDir = new File(reloadDirectory, "content").getAbsolutePath();
              file = ExportImportHelper.getFileList(report, baseDir + "/metadata", true);
              if (reloadObjects(file, baseDir, suppress, caseOn, false)) {
                return true;
              }
            }
          } else {
            // import from zip
            Collection<String> set;
            // In a zip only XML entries are listed, and for content only the metadata subfolder is
            // taken, so zip imports make a single pass with oldPath=true.
            if ("content".equals(nextSubDir)) {
              set = zipHandler.getChildren(importPath + nextSubDir + BasicPFS.NEUTRAL_FILE_SEPARATOR
                      + "metadata", ".*\\.xml");
            } else {
              set = zipHandler.getChildren(importPath + nextSubDir, ".*\\.xml");
            }

            if (reloadObjects(zipHandler, set, suppress, caseOn, true)) {
              return true;
            }
          }
        }
      }
    } else {
      List<File> oldList = report.getTryAgainObjects();
      // Files that fail again become the new try-again list; files that now succeed drop out of
      // it.
      report.setTryAgainObjects(tryAgainReloadObjects(zipHandler, suppress, caseOn, oldList));
    }
    // gettting the system import context (if any)
    SystemImportContext impContext = null;
    if (session != null) {
      // A system import context, when present in the session, makes reloadObject skip groups,
      // contents, tasks and cache entries, and also suppresses the flat-attribute rebuild below.
      impContext = (SystemImportContext)session.getAttribute("idatabases.import.context");
    }

    // rebuild the content flat attribute table
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    // The rebuild runs only for project databases during a normal import. A true result means the
    // process was stopped and is passed up as an abort.
    if (dbIdent.isProjectDb() && impContext == null) {
      ProcessInfo processInfo = session.getFirstProcessInfo();
      if (rebuildContentFlatAttributes(processInfo)) {
        return true; // aborted
      }
    }

    return false;
  }

  private void reloadTagging(DBIdent dbIdent, String baseDir, InputHandler zipHandler) {
    // Adds a trailing separator so that zip prefixes like tagging/tag are joined correctly; an
    // empty base stays empty so zip names start at tagging.
    if (baseDir.length() > 0 && !baseDir.endsWith(BasicPFS.NEUTRAL_FILE_SEPARATOR)) {
      baseDir += BasicPFS.NEUTRAL_FILE_SEPARATOR;
    }
    // A HashSet holds the names, so tag files are not processed in any particular order.
    Collection<String> files = new HashSet<>();
    if (zipHandler == null) {
      String dir = (new File(baseDir, "tagging/tag")).getAbsolutePath();
      File[] filesArray = ExportImportHelper.getFileList(report, dir, false);
      for (File file : filesArray) {
        files.add(file.getAbsolutePath());
      }
    } else {
      files = zipHandler.getChildren(baseDir + "tagging/tag",
              ".*\\.xml");
    }
    TaggingService taggingService = TaggingServiceFactory.getTaggingService();

    // All tags are inserted or updated first, and only then are assignments added.
    for (String fileName : files) {
      Element element;
      if (zipHandler == null) {
        File file = new File(fileName);
        element = ExportImportHelper.getElementFromFile(report, file, null, null);
      } else {
        element = ExportImportHelper.getElementFromFile(report, null, zipHandler, fileName);
      }
      if (element != null) {
        DBXmlImEx externalizer = new DBXmlImEx();

        Tag tag = (Tag)externalizer.fromXml(element);

        // insert only if no project specific tag exists with the name
        Tag dbTag = taggingService.readTag(dbIdent.getProjectId(), tag.getName());
        // A tag is inserted only when the project has no tag of the same name; otherwise the
        // existing one is updated. The XML attribute idfix equal to true is passed on to
        // insertTag.
        if (dbTag == null) {
          boolean idFix = "true".equals(element.getAttribute("idfix"));

          taggingService.insertTag(dbIdent.getProjectId(), tag, idFix);
        } else {
          taggingService.updateTag(dbIdent.getProjectId(), tag);
        }
      }
    }

    files = new HashSet<>();
    if (zipHandler == null) {
      String dir = (new File(baseDir, "tagging/assignments")).getAbsolutePath();
      File[] filesArray = ExportImportHelper.getFileList(report, dir, false);
      for (File file : filesArray) {
        files.add(file.getAbsolutePath());
      }
    } else {
      files = zipHandler.getChildren(
              baseDir + "tagging/assignments", ".*\\.xml");
    }

    for (String fileName : files) {
      Element element;
      if (zipHandler == null) {
        File file = new File(fileName);
        element = ExportImportHelper.getElementFromFile(report, file, null, null);
      } else {
        element = ExportImportHelper.getElementFromFile(report, null, zipHandler, fileName);
      }
      if (element != null) {
        DBXmlImEx externalizer = new DBXmlImEx();
        // Assignments are added as read, with no check for an existing identical assignment.
        TagAssignment tagAssignment = (TagAssignment)externalizer.fromXml(element);
        taggingService.addTagAssignment(tagAssignment);
      }
    }

  }

  /**
   * Stops at the first abort and returns true. A DatabaseException for one file is reported and
   * the file is queued on the report's try-again list, and the loop continues.
   */
  private boolean reloadObjects(File[] aFiles, String baseDir, String[] suppress, boolean caseOn,
          boolean oldPath) {
    for (int j = 0; j < aFiles.length; j++) {
      File file = aFiles[j];
      try {
        String adjustedBaseDir = adjustBaseDir(baseDir, file);
        if (reloadObject(null, file, adjustedBaseDir, suppress, caseOn, j, oldPath)) {
          return true; // aborted
        }
      } catch (DatabaseException dbex) {
        // DatabaseException = error within importing a file, thus add these
        // file to the list of files with problems to reprocess
        String message = "Cannot import " + ExportImportHelper.getPrintFilename(file)
                + ", adding to try again list";
        logger.info("XmapsImporter - {}", dbex, message);

        println(Level.ERROR, message + "  " + dbex.toString());
        if (report != null) {
          report.getTryAgainObjects().add(file);
        }
      }
    }
    return false;
  }

  /**
   * Appends a leading sub folder starting with c7d to the base dir. For example, base /imp/content
   * and file /imp/content/c7d12/x.xml give path c7d12/x.xml, slash at 5, and result
   * /imp/content/c7d12. The substring skips one separator character after the base.
   */
  private String adjustBaseDir(String baseDir, File file) {
    // contents stored in a "c7d..." sub folder get that sub folder appended to the base dir
    String path = file.getAbsolutePath();
    if (path.startsWith(baseDir)) {
      path = path.substring(baseDir.length() + 1);
      if (path.startsWith("c7d")) {
        // A backslash is looked for before a forward slash, so both separator styles are
        // recognised.
        int firstSlashPos = path.indexOf('\\');
        if (firstSlashPos == -1) {
          firstSlashPos = path.indexOf('/');
        }
        if (firstSlashPos != -1) {
          baseDir += "/" + path.substring(0, firstSlashPos);
        }
      }
    }
    return baseDir;
  }

  /**
   * Zip counterpart of the directory loop. A failing entry is reported but, unlike the directory
   * variant, not added to the try-again list.
   */
  private boolean reloadObjects(InputHandler zipHandler, Collection<String> set, String[] suppress,
          boolean caseOn, boolean oldPath) {
    if (set != null) {
      long j = 0;
      for (String fileName : set) {
        File file = new File(fileName);
        try {
          // The entry name itself is passed as baseDir; getElementFromFile uses it together with
          // the handler to read the entry.
          if (reloadObject(zipHandler, file, fileName, suppress, caseOn, j++, oldPath)) {
            return true; // aborted
          }
        } catch (DatabaseException dbex) {
          String message = "Cannot import " + fileName;
          logger.info("XmapsImporter - {}", dbex, message);

          println(Level.ERROR, message + "  " + dbex.toString());
        }
      }
    }

    return false;
  }

  /**
   * Returns true only when the process was asked to stop. Suppressed files, parse errors and
   * import errors all return false after logging or reporting, so the caller moves on to the next
   * file.
   */
  public boolean reloadObject(InputHandler zipHandler, File aFile, String baseDir, String[] suppress,
          boolean caseOn, long aNumber, boolean oldPath) throws DatabaseException {
    logger.trace("reloading file {}", aFile.getName());
    String filename = aFile.getName();

    // rsrc
    CisResourceBundle rsrc = session.getResourceBundle();

    ProcessInfo processInfo = session.getFirstProcessInfo();
    if (processInfo != null) {
      if (processInfo.getShallStop()) {
        println(Level.DEBUG, "Process aborted");
        return true;
      }
      // Sets a generic progress label first; it is replaced below once the root tag name is known.
      processInfo.setProgressDetail(
              aNumber + " 'object parse' " + rsrc.get("progressImported")
                      + "\uf777<" + "br /" + "\uf777>" + "["
                      + filename + "]" + "\uf777<" + "br /" + "\uf777>");
    }

    // supress files to skip
    File file = aFile;
    if (ExportImportHelper.suppressFileWith(suppress, caseOn, file)) {
      return false;
    }
    report.println(Level.DEBUG, "Imported: reading from " + ExportImportHelper.getPrintFilename(file),
            false);
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

    Element element;
    String tagname;
    try {
      element = ExportImportHelper.getElementFromFile(report, file, zipHandler, baseDir);
      // Any exception here, including the NullPointerException from a null element, is reported as
      // a parse error and the file is skipped.
      tagname = element.getTagName();
    } catch (Exception ex) {
      logger.info("", ex);
      println(Level.ERROR, "Error parsing file " + ExportImportHelper.getPrintFilename(file));
      return false;
    }

    if (processInfo != null) {
      // Takes the part after the namespace prefix, e.g. rde-xmaps:content gives content. With no
      // colon, indexOf is -1 and the whole tag name is kept.
      String className = tagname.substring(tagname.indexOf(':') + 1);
      processInfo.setProgressDetail(
              aNumber + " '" + className + "' " + rsrc.get("progressImported")
                      + "\uf777<" + "br /" + "\uf777>" + "["
                      + filename + "]" + "\uf777<" + "br /"
                      + "\uf777>");
    }

    session.updateLastAccessedTime();

    // gettting the system import context (if any)
    SystemImportContext impContext = (SystemImportContext)session
            .getAttribute("idatabases.import.context");

    try {
      // Groups, definitions, cache entries, tasks and contents are handled only without a system
      // import context. Attribute and meta files are dispatched in both cases, and any other tag
      // is reported as unknown.
      if (impContext == null && ("rde:ContentGroup".equals(tagname)
              || "rde-xmaps:contentgroup".equals(tagname))) {
        String objPath = insertContentGroup(element, file);
        if (controlImport) {
          ContentGroupController contentGroupController = ControllerFactory
                  .getContentGroupController(dbIdent);
          if (!contentGroupController.contentGroupExists(session, objPath)) {
            println(Level.ERROR, "ContentGroup not exist path =" + objPath);
          }
        }
      } else if (impContext == null
              && ("rde:XmlContentDefinition".equals(tagname)
                      || "rde-xmaps:xmlcontentdefinition".equals(tagname))) {
        // XML content definitions are not imported
      } else if (impContext == null && "rde-xmaps:cache".equals(tagname)) {
        insertCacheAttribute(element);
      } else if (impContext == null && ("rde:ImportTask".equals(tagname) || "rde-idea:task".equals(tagname))) {
        insertImportTask(dbIdent, element);
      } else if (impContext == null && "rde-xmaps:content".equals(tagname)) {
        processContent(element, baseDir, file, oldPath, zipHandler, null);
      } else if (impContext == null && "rde-xmaps:standardcontent".equals(tagname)) {
        // In this path the draft or final status is taken from the file name, not from the XML.
        boolean finalStatus = getStatusFromFile(file);
        String objPath = insertStandardContent(element, finalStatus);
        if (controlImport) {
          ContentController contentController = ControllerFactory.getContentController(dbIdent);
          if (!contentController.contentExists(session, objPath,
                  finalStatus ? ContentStatus.FINALONLY : ContentStatus.DRAFTONLY)) {
            println(Level.ERROR,
                    "Content not exist path =" + objPath + " finalStatus =" + finalStatus);
          }
        }
      } else if ("rde-idea:attribute".equals(tagname)) {
        // Attribute files are routed further by their parent folder and their name attribute.
        reloadObjectTagAttribute(file, element, dbIdent);
      } else if ("rde-idea:meta".equals(tagname)) {
        // meta data is skipped
      } else {
        println(Level.ERROR, "unknown XMAPS Object '" + tagname + "' found reading file "
                + ExportImportHelper.getPrintFilename(file));
      }
    } catch (Exception ex) {
      logger.info("", ex);
      println(Level.ERROR, "error importing file " + ExportImportHelper.getPrintFilename(file));
    }
    return false;
  }

  /**
   * Re-reads each queued file with a null base dir and oldPath=true. Any exception puts the file
   * into the returned list, which becomes the next try-again list.
   */
  private List<File> tryAgainReloadObjects(InputHandler zipHandler, String[] suppress,
          boolean caseOn, List<File> aTryAgain) {
    logger.trace("trying again reloading objects, number of objects is {}", aTryAgain.size());
    println(Level.DEBUG,
            "trying again reloading objects, number of objects is " + aTryAgain.size());
    List<File> result = new ArrayList<>();
    Iterator<File> iter = aTryAgain.iterator();
    long counter = 0;
    while (iter.hasNext()) {
      File file = iter.next();
      try {
        reloadObject(zipHandler, file, null, suppress, caseOn, counter, true);
      } catch (Exception dbex) {
        logger.info("", dbex);
        result.add(file);
      }
      counter++;
    }
    return result;
  }

  @Override
  public boolean reload(File aPath, ImexMeta aImexMeta) throws DatabaseException {
    // An abort during the main import skips the archive step.
    if (reload(aPath, aImexMeta, false)) {
      return true;
    }

    DBIdent dbArchiveIdent = DBIdent.getArchive(DBIdent.fromAlias(getDbAlias()));

    // Archive versions are replayed only when archiving is enabled for the archive database and a
    // valid range was read. For example, min 10 and max 10 is skipped because min must be less
    // than max, and the -1 sentinel fails max > 0.
    if (ProjectPropertyUtils.getDoArchive(dbArchiveIdent) && changeSetIdMin != Integer.MAX_VALUE
            && changeSetIdMax > 0 && changeSetIdMin < changeSetIdMax) {

      // Used in directory mode; zip mode recomputes the archive path inside reloadProjectArchive.
      String archivePath = aPath + "/content/archive";
      InputHandler zipHandler = getZipInputHandler();
      if (reloadProjectArchive(dbArchiveIdent, archivePath, zipHandler)) {
        return true;
      }
    }
    println(Level.DEBUG, "", false);
    println(Level.DEBUG, "XMAPS imported ");
    return false;
  }

  private boolean reloadProjectArchive(DBIdent dbIdent, String aArchivePath,
          InputHandler zipHandler) {
    String[] suppress = ExportImportHelper.getFilenameFilterConfig("import");
    boolean caseOn = ExportImportHelper.getFilenameCaseConfig("import");

    ProcessInfo processInfo = session.getFirstProcessInfo();
    println(Level.DEBUG, "Processing archive");

    VersionController vc = ControllerFactory.getVersionController(dbIdent);
    // Reserves max - min ids as one block. For example, min 100 and max 150 reserve 50 ids, and
    // insertArchiveVersion maps each archived id into this block.
    firstChangeSetId = vc.reserveChangeSets(changeSetIdMax - changeSetIdMin);

    if (zipHandler == null) {
      // Directory mode applies the filename suppression per metadata file; the zip branch below
      // processes every listed XML entry.
      File[] file = ExportImportHelper.fileLister(
              FileAccessUtils.createFile(new File(aArchivePath), new String[] {"metadata"}), "*.xml");
      for (File metadata : file) {
        if (!ExportImportHelper.suppressFileWith(suppress, caseOn, metadata)) {
          // Abort is checked before each archive file, and returning true stops the whole reload.
          if (processInfo != null && processInfo.getShallStop()) {
            println(Level.DEBUG, "Process aborted");
            return true;
          }
          report.println(Level.DEBUG,
                  "reading " + ExportImportHelper.getPrintFilename(metadata) + " ... ");
          writeArchive(dbIdent, aArchivePath, metadata, null, null);
        }
      }
    } else {
      // In zip mode the archive path is rebuilt from the transport path, replacing the
      // directory-based value passed in.
      aArchivePath = getImportPath("content" + BasicPFS.NEUTRAL_FILE_SEPARATOR + "archive");
      Collection<String> set = zipHandler.getChildren(
              aArchivePath + BasicPFS.NEUTRAL_FILE_SEPARATOR + "metadata",
              ".*\\.xml");
      for (String zipPath : set) {
        if (processInfo != null && processInfo.getShallStop()) {
          println(Level.DEBUG, "Process aborted");
          return true;
        }
        report.println(Level.DEBUG, "reading " + zipPath + " ... ");
        writeArchive(dbIdent, aArchivePath, null, zipHandler, zipPath);
      }
    }
    return false;
  }

  private void writeArchive(DBIdent dbIdent, String aArchivePath, File file, InputHandler zipHandler,
          String zipPath) {
    // A failure is logged and reported for the one file only, so one bad archive file never stops
    // the loop.
    try {
      Element element = ExportImportHelper.getElementFromFile(report, file, zipHandler, zipPath);
      processArchive(dbIdent, element, aArchivePath, zipHandler);
    } catch (Exception ex) {
      logger.info("", ex);
      if (file != null) {
        println(Level.ERROR,
                "file " + ExportImportHelper.getPrintFilename(file) + " not processed for archive");
      } else {
        println(Level.ERROR, "<zip archive> " + zipPath + " not processed for archive");
      }
      println(Level.TRACE, "message=" + ex);
    }
  }

  /**
   * PartDiffs that the version refers to in external files are read from baseDir, or through the
   * zip handler, before the version is stored; other kinds of external references are ignored.
   */
  private void processArchive(DBIdent dbIdent, Element element, String baseDir, InputHandler zipHandler) {
    DBXmlImEx externalizer = new DBXmlImEx();

    externalizer.setExternalContentInfo(null, null);
    Version version = (Version)externalizer.fromXml(element);
    if (version != null) {

      Map<String, DAO> externalContents = externalizer.getExternalContentMap();
      if (!externalContents.isEmpty()) {
        for (Map.Entry<String, DAO> entry : externalContents.entrySet()) {
          String key = entry.getKey();
          DAO obj = entry.getValue();

          if (obj instanceof PartDiff) {
            ExportImportHelper.readPartDiffFromExternalFile(session, report, baseDir, key,
                    (PartDiff)obj, zipHandler);
          }
        }
      }

      insertArchiveVersion(dbIdent, version);
    }
  }

  private void insertArchiveVersion(DBIdent dbIdent, Version version) {
    logger.trace("Insert archive");
    // The archived URN is rewritten to the target project, keeping its full path and status, so
    // versions exported from another project attach to the imported content.
    URNService urnService = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
    StandardContentURN scUrn = (StandardContentURN)urnService.getURN(version.getUrn().getUrn());
    StandardContentURN scUrn2 = new StandardContentURN(dbIdent.getProjectId(),
            scUrn.getFullPath(), scUrn.getStatus());

    version.getUrn().setUrn(scUrn2.toString());

    // adjust version number to new changeSetId range
    int id = version.getChangeSet().getId() - changeSetIdMin + firstChangeSetId;
    version.getChangeSet().setId(id);

    VersionController vc = ControllerFactory.getVersionController(dbIdent);
    int newId = vc.importVersion(version);
    // importVersion may assign a different id. That version keeps newId, and a new block is
    // reserved so that later versions are shifted into fresh ids from the new firstChangeSetId.
    if (newId != id) {
      logger.error(
              "Insert archive - version conflict min {}, max {}, first {}, id {}, newId {}",
              changeSetIdMin, changeSetIdMax, firstChangeSetId, id, newId);
      println(Level.DEBUG, " inserting - version conflict " + scUrn2.getFullPath() + " - Version:" + id
              + " newId:" + newId);
      firstChangeSetId = vc.reserveChangeSets(changeSetIdMax - changeSetIdMin);
      logger.error("Insert archive - version conflict reset min {}, max {}, first {}", changeSetIdMin,
              changeSetIdMax, firstChangeSetId);
    }
    println(Level.DEBUG, " Archive content '" + scUrn2.getFullPath() + "' (Version:" + id + ")");
  }

  /**
   * @param element
   * @param baseDir
   * @param file
   * @param oldPath
   * @param inputHandler
   * @param result if not null, then the list will be filled with the StandardContent objects
   *        instead of inserting them
   */
  public void processContent(Element element, String baseDir, File file, boolean oldPath,
          InputHandler inputHandler, List<StandardContent> result) {
    // contents are either in a draft or a final section.
    NodeList contents = DOMHelper.cleanUpNodeList(element.getChildNodes());
    // Each child of the content element is one draft or final section holding a serialized
    // StandardContent.
    int contentsLen = contents.getLength();
    StandardContent content = null;
    boolean committed = false;

    // In zip mode blob and text references are resolved against content/data under the transport
    // path, whatever base dir the caller passed.
    if (getZipInputHandler() != null) {

      baseDir = getImportPath("content" + BasicPFS.NEUTRAL_FILE_SEPARATOR + "data");

    }

    String cName = null;
    logger.trace("Process contents {}", contentsLen);
    String fullPath = null;
    for (int i = 0; i < contentsLen; i++) {
      // is this the draft or final section
      String nodeName = contents.item(i).getNodeName();
      // A section whose name is neither draft nor final is treated as final.
      boolean isFinal = true;
      Node firstChild = DOMHelper.getFirstRelevantChild(contents.item(i));
      if (firstChild != null) {
        content = readContent((Element)firstChild, file, inputHandler, session, report, baseDir,
                oldPath);
        if (nodeName.equals("rde-xmaps:draft")) {
          println(Level.DEBUG, " Draft Content '" + BAO.StandardContent().getIdentity(content) + "'");
          setDetaisInProcessInfo(
                  " Draft Content '" + BAO.StandardContent().getIdentity(content) + "'");
          isFinal = false;
        }
        if (nodeName.equals("rde-xmaps:final")) {
          println(Level.DEBUG, " Final Content '" + BAO.StandardContent().getIdentity(content) + "'");
          setDetaisInProcessInfo(
                  " Final Content '" + BAO.StandardContent().getIdentity(content) + "'");
          isFinal = true;
        }
        // finalOnly is inherited. The condition reduces to !finalOnly || isFinal, so with
        // finalOnly set, draft sections are skipped.
        if (!finalOnly || (finalOnly && isFinal)) {
          if (importFinalAsDraft && isFinal) {
            isFinal = false;
          }
          content.setFinalStatus(isFinal);
          if (result == null) { // direct import
            // Before the first section is inserted, any stored content at that path is deleted
            // together with its archives, and NoSuchObjectException just means nothing was there.
            // If the first section was filtered out, no delete happens.
            if (i == 0) {
              // delete complete content with archives
              ContentController cc = ControllerFactory
                      .getContentController(DBIdent.getProject(getDbAlias()));
              fullPath = BAO.StandardContent().getFullPath(content);
              try {
                cc.deleteContent(session, fullPath);
              } catch (NoSuchObjectException ex) {
                logger.trace("", ex);
              }
            }

            if (cName == null) {
              cName = BAO.StandardContent().getIdentity(content);
            }
            // The OR keeps committed true once any section was stored successfully.
            committed |= insertContent(content, isFinal);
          } else { // add to result list
            result.add(content);
          }
        }
      }
      // The existence check uses FINALPRIORITY and runs after each section, not only after the
      // last one.
      if (controlImport && getDbAlias() != null) {
        if (fullPath == null && content != null) {
          fullPath = BAO.StandardContent().getFullPath(content);
        }
        ContentController cc = ControllerFactory
                .getContentController(DBIdent.getProject(getDbAlias()));
        if (!cc.contentExists(session, fullPath, ContentStatus.FINALPRIORITY)) {
          println(Level.ERROR,
                  "Content not exist path =" + fullPath + " project =" + getDbAlias());
        }
      }
    }
    // if at least one comitted, correct counter and remove/flush archives
    if (committed) {
      // The object counter rises once per content element, however many sections were stored. The
      // archive is then cleared under the identity of the first inserted section.
      incObjects();
      if (cName != null) {
        deleteArchive(cName);
      }
    }
  }

  /**
   * Reads a Content object from a serialized XML structure and reads BLOB objects. If input handler
   * is not defined than files define within BLOB attribute "externalFilename" must be stored at
   * baseDir because content conatin only file name. If input handler is defined than file name
   * include path to file so baseDir is not taken in account.
   *
   * @param child
   * @param file
   * @param inputHandler
   * @param session
   * @param report
   * @param baseDir
   * @param oldPath
   * @return Content Object represented within XML structure
   */
  public static StandardContent readContent(Element child, File file, InputHandler inputHandler,
          IoletSession session, ImexReport report, String baseDir, boolean oldPath) {
    // BLOB and TextData objects referenced in external files are filled from files under baseDir,
    // or from the input handler when one is given. Other external object types are left as parsed.
    DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setExternalContentInfo(null, null);
    StandardContent content = (StandardContent)externalizer.fromXml(child);
    correctContentStructure(content);
    Map<String, DAO> externalContents = externalizer.getExternalContentMap();

    if (!externalContents.isEmpty()) {
      for (Map.Entry<String, DAO> entry : externalContents.entrySet()) {
        String key = entry.getKey();
        DAO obj = entry.getValue();

        if (obj instanceof BLOB) {
          if (inputHandler == null) {
            ExportImportHelper.readBlobFromExternalFile(session, report, baseDir, key, (BLOB)obj,
                    oldPath);
          } else {
            ExportImportHelper.readBlobFromStreamInputHandler(session, report, baseDir, key,
                    (BLOB)obj, inputHandler);
          }
        } else if (obj instanceof TextData) {
          if (inputHandler == null) {
            ExportImportHelper.readTextFromExternalFile(session, report, baseDir, key,
                    (TextData)obj, oldPath);
          } else {
            ExportImportHelper.readTextFromStreamInputHandler(session, report, baseDir, key,
                    (TextData)obj, inputHandler);
          }
        }
      }
    } else if ((content.getType() == 7) || (content.getType() == 0)
            || (content.getType() == 1)) {
      ContentLocalizedValueSet lvs = content.getLocvalues();
      if (null != lvs) {
        // these fields can have metadata with filename attribute pointing
        // to previously exported BLOB data
        ExportImportHelper.readTextFromXmlMetadata(session, report, inputHandler, file, lvs);
      }
    }

    return content;
  }

  private static void correctContentStructure(StandardContent content) {
    // For each attribute of each flat-attribute owner, an owner mismatch is logged and processing
    // continues. The attribute's children are then updated through its interceptor.
    String contentId = BAO.StandardContent().getIdentity(content);
    for (Iterator<FAttrOwner> foIter = content.fattrIterator(); foIter.hasNext();) {
      FAttrOwner fo = foIter.next();
      for (Iterator<Attribute> attrIter = fo.attributesIterator(); attrIter.hasNext();) {
        Attribute attr = attrIter.next();
        if (attr.getOwner() != fo) {
          logger.warn(
                  "incorrect content/attribute tree found / (owner in content '{}' attr:'{}')",
                  contentId, attr.getPath());
        }
        AttributeUtils.updateChildren((AttributeImpl.Interceptor)attr.getInterceptor(3), false, true);
      }
    }
  }

  /**
   * Removes stored versions of the content for both the draft-only and the final-only URN built
   * from the project alias and the content identity.
   */
  private void deleteArchive(String name) {
    // delete archive
    StandardContentURN scFinalUrn = new StandardContentURN(getDbAlias(), name, ContentStatus.DRAFTONLY);
    StandardContentURN scDraftUrn = new StandardContentURN(getDbAlias(), name, ContentStatus.FINALONLY);
    VersionController vc = ControllerFactory
            .getVersionController(DBIdent.fromAlias(getDbAlias()));
    vc.deleteVersions(session, scFinalUrn);
    vc.deleteVersions(session, scDraftUrn);
  }

  /**
   * Returns true only when the controller reported no error through the callback.
   * DatabaseException is reported briefly and rethrown; any other exception is reported and gives
   * false.
   */
  private boolean insertContent(StandardContent aContent, boolean isFinal) {
    String cName = BAO.StandardContent().getIdentity(aContent);
    boolean committed = false;
    logger.trace("Insert content name={}, isFinal={}", cName, isFinal);
    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

    aContent.setDbIdent(dbIdent);

    String msg = "Can not insert content '" + cName + "' ";
    try {
      final ContentController cc = ControllerFactory.getContentControllerNoVersion(dbIdent);
      int desiredSwapType = aContent.getSwapType();
      int swapType = 0;

      // An exported swap type is kept only if the mapping maps it to a value above zero, otherwise
      // it becomes 0. With mapping {3 to 5}, type 3 becomes 5, while an unmapped type 4, or a type
      // mapped to 0, becomes 0.
      if (null != swapMapping) {
        Integer mappedSwapType = swapMapping.get(desiredSwapType);
        if (mappedSwapType != null && mappedSwapType > 0) {
          swapType = mappedSwapType;
        }
      }
      aContent.setSwapType(swapType);
      ContentGroupController cgc = ControllerFactory.getContentGroupController(dbIdent);

      ContentDirectoryPathSeparator cdps = new ContentDirectoryPathSeparator(
              BAO.StandardContent().getFullPath(aContent));
      // A missing parent group is created with the same swap type. A NonUniqueException, meaning
      // the group appeared meanwhile, is ignored.
      if (!cgc.contentGroupExists(session, cdps.getParentPath())) {
        try {
          ContentGroup cg = cgc.createContentGroup(session, cdps.getParentPath());
          cg.setSwapType(swapType);
          cgc.insertContentGroup(session, cg, false, true);
        } catch (NonUniqueException nue) {
          nue.printStackTrace(Console.ignore);
        }
      }
      final ExceptionCallback exCallback = new ExceptionCallback();
      cc.insertContent(session, aContent, true, true, false, false, exCallback);
      // Failures reported through the callback show up here rather than as exceptions, so they are
      // checked before the insert counts as committed.
      if (exCallback.getThrowable() != null) {
        println(Level.ERROR, msg + " " + exCallback.getThrowable().toString());
      } else {
        committed = true;
      }
    } catch (DatabaseException dbex) {
      // do not print reason here to prevent message twice
      println(Level.ERROR, msg);
      throw dbex;
    } catch (Exception ex) {
      logger.trace("", ex);
      println(Level.ERROR, msg + ex.getMessage());
    }
    return committed;
  }

  @RevisionInfo(revision = "$Revision: 69021 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class ExceptionCallback extends ManagerCallbackAdapter {
    private Throwable ex;

    public Throwable getThrowable() {
      return ex;
    }

    public void afterOperation(Throwable ex) {
      this.ex = ex;
    }
  }

  /**
   * Case-sensitive test on the file name: content_final.xml gives true, Final.xml gives false.
   */
  private boolean getStatusFromFile(File aFile) {
    return aFile.getName().contains("final");
  }

  /**
   * Parses and inserts one content in a single transaction and returns its full path in every
   * case. A content whose GUID already exists with the same status is only reported, and the
   * transaction still commits with nothing inserted.
   */
  public String insertStandardContent(Element anElement, boolean isFinal) {
    logger.trace("Insert standard content");
    StandardContent content = (StandardContent)new DBXmlImEx().fromXml(anElement);
    correctContentStructure(content);
    String fullPath = BAO.StandardContent().getFullPath(content);

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    // insert Content or draft
    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();

      ContentManagerHelper contentManagerHelper = DSHelperProvider
              .get(ContentManagerHelper.class);
      if (isFinal) { // final content
        println(Level.DEBUG, "Final Content... ");
        // Duplicates are checked per status: finals against stored finals, drafts against stored
        // drafts.
        if (contentManagerHelper.selectContentByID(dbIdent, tha, content.getGuidString()) == null) {
          content.setFinalStatus(true);
          try {
            contentManagerHelper.insertContent(dbIdent, tha, null, content,
                    false, false, false, swapMapping);

          } catch (Exception ex) {
            logger.info("", ex);
            println(Level.ERROR, "Can not insert content " + getPrintContent(content) + " " + ex);
            return fullPath;
          }
        } else {
          println(Level.ERROR, "'" + content.getGuidString() + "'", false);
          println(Level.DEBUG, "  Problem with Content " + getPrintContent(content));
          println(Level.DEBUG,
                  "  Content ID '" + content.getGuidString()
                          + "' has to be unique, but the same Content ID exists already",
                  false);

        }
      } else { // draft version

        println(Level.DEBUG, "Draft Content... ");
        if (contentManagerHelper.selectDraftByID(dbIdent, tha, content.getGuidString()) == null) {
          content.setFinalStatus(false);
          try {
            contentManagerHelper.insertDraft(dbIdent, tha, null, content,
                    false, false, swapMapping);

          } catch (Exception ex) {
            logger.info("", ex);
            println(Level.ERROR, "Can not insert content " + getPrintContent(content) + " " + ex);
            return fullPath;
          }
        } else {
          println(Level.ERROR, getPrintContent(content));
          println(Level.DEBUG, "Content GUID has to be unique, but GUID already exists", false);
        }
      }
      // Reached only when no insert above failed; a failed insert returns before the commit.
      tha.commitOnCleanup();
      report.println(Level.DEBUG, ".", false);
    } catch (DatabaseException dbex) {
      logger.trace("", dbex);
      println(Level.ERROR, dbex.getMessage());
    }
    return fullPath;
  }

  /**
   * Python settings are removed from the element before parsing so the externalizer does not see
   * them; either node switches on event conversion. Parsing runs in one transaction and the insert
   * in a second. A DatabaseException on insert is reported and rethrown, and the returned path is
   * the one read before the insert.
   */
  public String insertContentGroup(Element anElement, File aFile) throws DatabaseException {
    ContentGroup group = BAO.ContentGroup().newContentGroup();

    // The newly created group is replaced by the parsed one, so only the parsed object is stored.
    boolean convertPythonToEvents = false;
    String actionOnLoadScriptName = null; // static python script attached to the content
                                          // group
    Node pythonNode = XmlHelper.getNodeByName(anElement, "rde-xmaps:python");
    if (pythonNode != null) {
      convertPythonToEvents = true;
      actionOnLoadScriptName = XmlHelper.getValueAsString(pythonNode);
      anElement.removeChild(pythonNode);
    }

    boolean notApplyProjectScript = false;
    Node noPrjPythonNode = XmlHelper.getNodeByName(anElement, "rde-xmaps:noPrjPython");
    if (noPrjPythonNode != null) {
      convertPythonToEvents = true;
      notApplyProjectScript = XmlHelper.getValueAsBoolean(noPrjPythonNode);
      anElement.removeChild(noPrjPythonNode);
    }

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());

    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();
      // Commit is requested before parsing starts, so the transaction is set to commit when the
      // try block closes it.
      tha.commitOnCleanup();
      DBXmlImEx externalizer = new DBXmlImEx();
      externalizer.setDatabase(dbIdent, tha);
      group = (ContentGroup)externalizer.fromXml(anElement);
      // correct group path
      if (group.getPath() == null) {
        // try to read path
        group.setParent(group.getParent());
        group.setName(group.getName());
      }
    } // Transaction handler closed automatically here

    // set SwapType into the group (if it differs from default and if there is a mapping for this
    // non-default type present)
    int swapType = 0;
    // Same rule as for contents: only a mapped value above zero is used, and otherwise the group
    // gets swap type 0.
    if (null != swapMapping) {
      int desiredSwapType = group.getSwapType();
      Integer mappedSwapType = swapMapping.get(desiredSwapType);
      if (null != mappedSwapType && mappedSwapType > 0) {
        swapType = mappedSwapType;
      }
    }
    group.setSwapType(swapType);

    // convert the python settings into content group events
    if (convertPythonToEvents) {

      // Conversion needs the group's final swap type and the stripped python settings, so it runs
      // after both are set and before the insert.
      createContentGroupEvents(group, actionOnLoadScriptName, notApplyProjectScript);
    }

    String name = BAO.ContentGroup().getIdentity(group);
    String path = group.getPath();

    logger.trace("Insert content group {}{}", name, BAO.PamObject().getUniqueId(group));

    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();
      group.setMarker(true);
      ContentGroupManager cgm = ManagerFactory.getContentGroupManager(dbIdent);
      cgm.insertContentGroupNoTs(dbIdent, tha, group, true, true, null);
      tha.commitOnCleanup();

    } catch (DatabaseException dbex) {
      println(Level.ERROR, dbex.getMessage());
      throw dbex;
    }

    incObjects();
    println(Level.DEBUG, "ContentGroup '" + name + "' imported");
    return path;
  }

  /**
   * Inserts the task, or updates it when a task with the same id is stored, and marks it inactive
   * before storing in both cases. cleanup commits only when doCommit was reached without an
   * exception, and the object is counted only when the commit completed.
   */
  private void insertImportTask(DBIdent dbIdent, Element anElement) throws DatabaseException {
    ImportTask importTask = (ImportTask)new DBXmlImEx().fromXml(anElement);
    String taskID = importTask.getTaskID();
    logger.trace("Insert ImportTask {}", importTask.getTaskID());

    ImportTaskManager manager = ManagerService.getImportTaskManager();
    // insert or update importTask.
    boolean doCommit = false;

    TransactionHandler tha = null;
    try {
      try {
        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
        tha.beginIfFirst();
        ImportTask storedTask = manager.selectImportTaskByID(dbIdent, tha, taskID);

        if (storedTask != null) {
          println(Level.TRACE, "Importing ImportTask '" + taskID + "'");

          BAO.ImportTask().setTaskActive(importTask, false); // starte erst nach dem Import
          manager.updateImportTask(dbIdent, tha, importTask);
        } else {
          BAO.ImportTask().setTaskActive(importTask, false); // starte erst nach dem Import
          manager.insertImportTask(dbIdent, tha, importTask);
        }
        doCommit = true;
      } finally {
        if (tha != null) {
          tha.cleanup(doCommit);
          if (tha.isCommitComplete()) {
            incObjects();
            println(Level.DEBUG, "ImportTask '" + taskID + "' imported");
          }
        }
      }
    } catch (DatabaseException dbex) {
      println(Level.ERROR, dbex.getMessage());
      throw dbex;
    }
  }

  /**
   * Adds a cache entry to imexMeta as an attribute with url and time children. It is named item-N,
   * where N is the current set size plus one, or 0 when the set is null. With two entries stored,
   * the new one is item-3.
   */
  public void insertCacheAttribute(Element anElement) {
    logger.trace("Insert cache attribute");

    CacheContent cacheContent = new CacheContent();
    cacheContent.fromXmlNode(anElement);
    String url = cacheContent.getUrl();
    int leasing = cacheContent.getLeasing();
    int counter = 0;
    Set<Attribute> urlSet = imexMeta.getCacheUrl();
    if (urlSet != null) {
      counter = urlSet.size() + 1;
    }
    Attribute cacheAttr = BAO.Attribute().newAttribute("item-" + counter);
    Attribute urlAttr = BAO.Attribute().newAttribute("url");
    Attribute leasingAttr = BAO.Attribute().newAttribute("time");
    urlAttr.setValue(url);
    leasingAttr.setValue(String.valueOf(leasing));
    BAO.Attribute().appendChild(cacheAttr, urlAttr);
    BAO.Attribute().appendChild(cacheAttr, leasingAttr);
    imexMeta.setCacheUrl(cacheAttr);
    incObjects();
  }

  /**
   * Trace logging picks the readable best id; otherwise the identity and the GUID are shown.
   */
  private String getPrintContent(StandardContent aContent) {
    if (logger.isTraceEnabled()) {
      return "'" + BAO.PersistentObject().getReadableBestId(aContent) + "'";
    }
    return "'" + BAO.StandardContent().getIdentity(aContent) + "' / '" + aContent.getGuidString()
            + "'";
  }

  /**
   * Rebuilds in one transaction marked to commit. The abort check comes after the rebuild, so a
   * stopped process still has its work committed and returns true.
   */
  private boolean rebuildContentFlatAttributes(ProcessInfo processInfo) {
    println(Level.DEBUG, "rebuilding content flat attributes ...");

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
      tha.beginIfFirst();

      final ContentManagerHelper contentManagerHelper = DSHelperProvider
              .get(ContentManagerHelper.class);
      contentManagerHelper.rebuildContentFlatAttributes(dbIdent, tha, processInfo);

      tha.commitOnCleanup();

      if (processInfo != null && processInfo.getShallStop()) {
        processInfo.addToReport("ProcessAborted\n");
        println(Level.DEBUG, "Process aborted");
        return true;
      }
    }

    return false;
  }

  @Override
  public void setImportFinalAsDraft(boolean aFlag) {
    importFinalAsDraft = aFlag;
  }

  /**
   * Conversion happens only when the session holds both a default project locale and a conversion
   * helper; otherwise the python settings are simply dropped.
   */
  private void createContentGroupEvents(ContentGroup group, String actionOnLoadScriptName,
          boolean notApplyProjectScript) {
    logger.debug("createContentGroupEvents group={}",
            (group != null ? BAO.ContentGroup().getIdentity(group) : "null"));
    // default project language
    Locale defaultPrjLocale = (Locale)session
            .getValue("de.reddeot.PythonToEventConversionHelper.prj.default.locale");
    if (defaultPrjLocale != null) {
      PythonToEventConversionHelper conversionHelper = (PythonToEventConversionHelper)session
              .getValue("de.elvotec.idea.bb.event.PythonToEventConversionHelper");
      if (conversionHelper != null) {
        conversionHelper.createEventDeclarationsOnContentGroupLevel(session, defaultPrjLocale,
                group, actionOnLoadScriptName, notApplyProjectScript);
      }
    }
  }

  public void insertAttribute(Element anElement, String projectId) {
    logger.trace("Insert attribute ");
    Attribute attr = (Attribute)new DBXmlImEx().fromXml(anElement);

    DBIdent dbIdent = DBIdent.fromAlias(getDbAlias());
    try {
      // The object is counted and reported only when writeAttributeTree returns true. Exceptions
      // are logged and not passed on.
      if (DynamentSecurityUtils.writeAttributeTree(dbIdent, null, attr, projectId)) {
        incObjects();
        println(Level.DEBUG, "attribute " + anElement.getAttribute("name") + " imported");
      }
    } catch (Exception ex) {
      logger.info("", ex);
    }
  }

  /**
   * Routing order matters: any file in a folder ending in attrrule goes to the rule import,
   * whatever its name. dynament_security and webcomponentsdef are imported without consulting the
   * import context, while the other names are imported only when the context is absent or allows
   * their category.
   */
  protected void reloadObjectTagAttribute(File file, Element element, DBIdent dbIdent) {
    String name = element.getAttribute("name");
    String fileParent = file.getParent();

    // gettting the system import context (if any)
    SystemImportContext impContext = null;
    if (session != null) {
      impContext = (SystemImportContext)session.getAttribute("idatabases.import.context");
    }

    if ((impContext == null || impContext.shouldImport("FormattingAndValidationRules"))
            && fileParent.endsWith("attrrule")) {
      println(Level.DEBUG, "Importing Attribute Formatting and Validation Rules");
      insertAttributeRules(element, dbIdent);
    } else if ("dynament_security".equals(name)) {
      // For this tree the database bind name comes from the helper and the ONS bind name is
      // literal; for webcomponentsdef below, it is the other way round.
      insertAttributeTree(element, null, dbIdent, logger, null,
              DynamentSecurityUtils.getBindname(dbIdent.getProjectId()),
              "dynament_security", true);
    } else if ("webcomponentsdef".equals(name)) {
      insertAttributeTree(element, null, dbIdent, logger, null,
              "webcomponentsdef",
              WebComponentHelper.getInstance()
                      .getWebComponentDataOnsBindname(dbIdent.getProjectId()),
              true);
    } else if (((impContext == null) || impContext.shouldImport("EventDefinitions"))
            && "event".equals(name)) {
      println(Level.DEBUG, "Importing Event Definitions");
      insertAttributeTree(element, null, dbIdent, logger, null,
              EventDeclarationHelper.getDbBindName(dbIdent.getProjectId()), null, true);
      // After the event tree is written, a cluster action notifies other nodes.
      ClusterCommunicationUtils
              .sendStandardActionNotification(new EventDeclarationAction());
    } else if (((impContext == null) || impContext.shouldImport("AttributeDeclarations"))
            && "attribute-declaration".equals(name)) {
      println(Level.DEBUG, "Importing Attribute Declarations");
      insertAttributeTree(element, null, dbIdent, logger, null,
              DeclarationHelper.getDbBindName(dbIdent.getProjectId()), null, true);
      ClusterCommunicationUtils
              .sendStandardActionNotification(new DeclarationAction(dbIdent.getProjectId()));
    } else if (((impContext == null)
            || impContext.shouldImport("JavaMethods"))
            && "registeredmethod".equals(name)) {
      println(Level.DEBUG, "Importing registered Java methods");
      insertRegisteredJavaMethods(element);
    } else if (((impContext == null || impContext.shouldImport("IndexingConnectors"))
            && "se-indexing-connector".equals(name))) {
      println(Level.DEBUG, "Importing indexing connectors");
      // Connector trees always go to RDEMASTER and skip the project-elements mode, and they pass a
      // category so insertAttributeTree can check the context again.
      insertAttributeTree(element, null, DBIdent.RDEMASTER, logger, "IndexingConnectors",
              "se-indexing-connector-RDEMASTER", "se-indexing-connector",
              false);
    } else if (((impContext == null || impContext.shouldImport("Connectors"))
            && "reporting-connectors".equals(name))) {
      println(Level.DEBUG, "Importing reporting connectors");
      insertAttributeTree(element, null, DBIdent.RDEMASTER, logger, "ReportingConnectors",
              "reporting-connectors-RDEMASTER",
              "reporting:connector-data", false);

    } else {
      println(Level.INFO, "unknown Object 'rde-idea:attribute' found reading file "
              + ExportImportHelper.getPrintFilename(file));
    }
  }

  /**
   * insert attribute tree into database and bind it
   *
   * @param element
   * @param attr the attribute or null
   * @param dbIdent
   * @param logger
   * @param databaseAdminConst constant from SystemImport context for checking if shall be attribute
   *        imported
   * @param dbBindname
   * @param onsBindname
   * @param considerProjectElementsImportMode
   * @return the written attribute, null if nothing was imported
   */
  private Attribute insertAttributeTree(Element element, Attribute attr, DBIdent dbIdent,
          Logger logger, String databaseAdminConst, String dbBindname, String onsBindname,
          boolean considerProjectElementsImportMode) {
    if (logger.isTraceEnabled()) {
      logger.trace("insert attribute tree");
    }
    // gettting the system import context (if any)
    if (this.session != null && databaseAdminConst != null) {
      // The context is looked up under the key equal to databaseAdminConst, not under the shared
      // import-context key. The import is skipped only when such a context exists and declines the
      // category.
      SystemImportContext impContext = (SystemImportContext)this.session
              .getAttribute(databaseAdminConst);

      if (impContext != null && !impContext.shouldImport(databaseAdminConst)) {
        return null;
      }
    }
    if (attr == null) {
      // The element is parsed only when no attribute was passed, so insertAttributeRules can hand
      // in an already converted tree.
      attr = (Attribute)new DBXmlImEx().fromXml(element);
    }
    try {
      // The project-elements mode applies only to project databases other than RDEMASTER and
      // RDEUSER. It may return null, in which case nothing is written.
      if (considerProjectElementsImportMode && !"RDEMASTER".equals(dbIdent.getProjectId())
              && !"RDEUSER".equals(dbIdent.getProjectId())) {
        attr = handleProjectElementsImportMode(dbBindname, dbIdent, attr);
      }

      if (attr != null) {
        int errCode = UserAttributeDbController.writeAttributeTree(dbIdent, dbBindname, attr);
        // An error code of 0 means the tree was written and counts as one imported object.
        if (errCode == 0) {
          incObjects();
          println(Level.DEBUG, "attribute " + element.getAttribute("name") + " imported.");
        } else {
          if (logger.isTraceEnabled()) {
            logger.trace(
                    "failed: user attribute reading from database attribute=" + attr.getName()
                            + ", project=" + dbIdent.getProjectId());
            println(Level.ERROR, "failed: user attribute reading from database attribute="
                    + attr.getName() + ", project=" + dbIdent.getProjectId());
          }
        }
      }
      // The ONS notification is sent whether or not anything was written, including when the mode
      // returned null.
      if (onsBindname != null) {
        ClusterCommunicationUtils.sendStandardNotification(onsBindname);
      }
    } catch (Exception e) {
      logger.error("failed: user attribute reading from database , attribute={}, project={}", e,
              attr.getName(), dbIdent.getProjectId());
      println(Level.ERROR, "failed: user attribute reading from database , attribute="
              + attr.getName() + " project =" + dbIdent.getProjectId());
    }
    // The returned tree is the written one, possibly merged with existing items;
    // insertAttributeRules binds this result.
    return attr;
  }

  /**
   * handle all cases of project element import mode
   *
   * @param bindName
   * @param dbIdent
   * @param importedItems
   * @return the items to write, null if nothing shall be imported
   */
  private Attribute handleProjectElementsImportMode(String bindName, DBIdent dbIdent,
          Attribute importedItems) {
    // doNotImportItems, or any unrecognised mode string, leaves the result null.
    // discardExistingItems returns the imported tree so it replaces the stored one, and the two
    // append modes merge via addProjectElements.
    Attribute result = null;
    if (importedItems != null) {
      String mode = projectElementsImportMode;
      if (mode == null) {
        mode = "appendDoNotImportExistingItems";
      }
      if (!"doNotImportItems".equals(mode)) {
        if ("discardExistingItems".equals(mode)) {
          result = importedItems;
        } else if ("appendAndOverWriteItems".equals(mode)) {
          result = addProjectElements(dbIdent.getProjectId(), bindName, importedItems, true);
        } else if ("appendDoNotImportExistingItems".equals(mode)) {
          result = addProjectElements(dbIdent.getProjectId(), bindName, importedItems, false);
        }
      }
    } else {
      logger.info("Cannot handle project elements import mode, importedItem=null mode={}",
              projectElementsImportMode);
    }
    return result;
  }

  /**
   * Add project elements contained in newItems into project application tree to the bind name
   * specified
   *
   * @param projectId
   * @param bindName
   * @param newItems
   * @return application element tree where newItems have been added
   */
  private Attribute addProjectElements(String projectId, String bindName, Attribute newItems,
          boolean replaceExistingItems) {
    // Returns null when there is no session, so nothing is written. A failed read of the stored
    // tree is logged and treated as a missing tree.
    Attribute result = null;
    if (this.session != null) {
      Attribute existingItems = null;
      IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB,
              "ReadUserAttribute", bindName);
      request.setParameter("txProjectID", projectId);

      try {
        IoletResponse ioletResp = session.handleRequest(request);
        existingItems = (Attribute)ioletResp.getValue();
      } catch (Exception e) {
        logger.info("failed: reading web components data attribute from database ");
        logger.info("", e);
      }

      // With no stored tree, a new root named like the imported root is created, so every imported
      // child is appended.
      if (existingItems == null) { // root of tree does not exists
        existingItems = BAO.Attribute().newAttribute();
        existingItems.setName(newItems.getName());
      }

      // Stored {a,b} and imported {b,c} give {a,b',c} when overwriting, because b is removed and
      // the new b appended. Without overwriting they give {a,b,c} and the stored b is kept.
      for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(newItems); iter.hasNext();) {
        Attribute currentNewItem = iter.next();
        DBReplicationVisitor replVis = new DBReplicationVisitor();
        replVis.setNewGuid(true);
        // Each imported child is replicated with new GUIDs before it is compared by name and
        // attached.
        currentNewItem = replVis.replicate(currentNewItem);

        Attribute oldChild = BAO.Attribute().getChildByNameNoEx(existingItems, currentNewItem.getName());
        if (oldChild == null) {
          // add to existing tree
          BAO.Attribute().appendChild(existingItems, currentNewItem);
        } else if (replaceExistingItems) {
          // overwrite existing item
          BAO.Attribute().removeChild(existingItems, oldChild);
          BAO.Attribute().appendChild(existingItems, currentNewItem);
        }
      }
      result = existingItems;
    } else {
      logger.trace("session is null, cannot handle project elements import mode ");
    }
    return result;
  }

  private void insertRegisteredJavaMethods(Element element) {
    logger.trace("insert registered java methods attribute ");

    // gettting the system import context (if any)
    if (this.session != null) {
      // The context is looked up under the key JavaMethods, and the import is skipped only when
      // that context exists and declines the category.
      SystemImportContext impContext = (SystemImportContext)this.session
              .getAttribute("JavaMethods");
      if (impContext != null
              && !impContext.shouldImport("JavaMethods")) {
        return;
      }
    }

    Attribute attr = (Attribute)new DBXmlImEx().fromXml(element);
    try {
      int errCode = UserAttributeDbController.writeAttributeTree(null, "registeredmethod-RDEMASTER",
              attr);
      // The notification is sent before the error code is checked, so it also goes out when the
      // write reported a failure.
      ClusterCommunicationUtils.sendStandardNotification("evt:MethodActionHelper");
      if (errCode == 0) {
        incObjects();
        println(Level.DEBUG, "attribute " + element.getAttribute("name") + " imported.");
      } else {
        logger.trace("failed: user attribute reading from database attribute={}", attr.getName());
      }
    } catch (Exception e) {
      logger.error("failed: user attribute reading from database , attribute={}", e, attr.getName());
    }
  }

  @Override
  public void setSwapMapping(List<SwapPathMapping> swapMapping) {
    // A null list is ignored and keeps any earlier mapping. A non-null list replaces it and stops
    // reload from reading swappath.properties.
    if (swapMapping != null) {
      this.swapMapping = SwapPathHelper.translateSwapMapping(swapMapping);
    }
  }

  @Override
  public void setProjectElementsImportMode(String mode) {
    this.projectElementsImportMode = mode;
  }

  /**
   * Older rule formats are converted and the root is renamed to the tree bind name before writing.
   * Afterwards the list and tree ONS bindings are removed and only the tree is rebound, with the
   * written result; when nothing was written, both stay unbound.
   */
  public void insertAttributeRules(Element element, DBIdent dbIdent) {
    Attribute attrRules = (Attribute)new DBXmlImEx().fromXml(element);

    // convert rules of older versions and update style sheet attribute values
    AttributeRuleUtils.convertRulesPriorLS23(attrRules);

    String treeBindname = AttributeRuleUtils.getTreeBindname(dbIdent.getProjectId());
    String listBindname = AttributeRuleUtils.getListBindname(dbIdent.getProjectId());

    attrRules.setName(treeBindname);

    attrRules = insertAttributeTree(element, attrRules, dbIdent, logger, null, treeBindname, null,
            true);
    ObjectNamingService.getInstance().unbind(listBindname);
    ObjectNamingService.getInstance().unbind(treeBindname);

    if (attrRules != null) {
      ObjectNamingService.getInstance().bind(treeBindname, attrRules);
    }
  }

  /**
   * For example, transport path prj and subDir content/data give prj/content/data; with no
   * transport path, subDir is returned unchanged.
   */
  private String getImportPath(String subDir) {
    String transportPath = this.getProjectTransportPath();
    String result;
    if (transportPath == null) {
      result = subDir;
    } else {
      result = transportPath + BasicPFS.NEUTRAL_FILE_SEPARATOR + subDir;
    }
    return result;
  }

  /**
   * Does nothing when there is no session or no running process.
   */
  private void setDetaisInProcessInfo(String info) {
    if (session != null) {
      ProcessInfo processInfo = session.getFirstProcessInfo();
      if (processInfo != null) {
        processInfo.setProgressDetail(info);
      }
    }
  }
}
