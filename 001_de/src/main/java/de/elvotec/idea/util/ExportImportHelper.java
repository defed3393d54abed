/*
 * Static helpers that move database objects and their raw data between the store and XML export
 * packages. Output goes to the file system, or through an OutputHandler/InputHandler package when
 * one is given. On export, objects become DOM documents via DBXmlImEx, get namespace declarations
 * and an export version on the root, and are pretty-printed and written as UTF-8; blob, part-diff
 * and text payloads go to a data subdirectory beside the XML. On import, these files are read
 * back, XML is parsed with one CDATA repair retry, and payloads are attached to BLOB, Blob or
 * TextData objects. Progress and errors are reported through the ImexReport and the session's
 * first ProcessInfo, and most failures are logged and reported rather than thrown.
 */
package de.elvotec.idea.util;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.manager.Manager;
import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.db.blob.Blob;
import de.elvotec.db.blob.ByteArrayBlobData;
import de.elvotec.db.blob.FileBlobDataImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.FileBlobData;
import de.elvotec.dbsupport.jdo.helper.StringBlobData;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.pam.GuidHelper;
import de.elvotec.idea.bb.pam.ObjectNamingHelper;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.mlsupport.dom.support.XmlParser;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static and the private constructor prevents instances, so the only shared state
 * is the constant fields below.
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ExportImportHelper {

  /**
   * Four loggers for separate categories; each method picks one according to whether the failure
   * concerns database reads, XML parsing, general logging or content payloads.
   */
  private static final Logger databaseLogger = LoggerFactory.getLogger(LoggerConstants.DATABASE);
  private static final Logger xml_xslLogger = LoggerFactory.getLogger(LoggerConstants.XML_XSL);
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

  // Modulkennungen
  public static final String MODULE_IDEA = "IDEA";
  /**
   * Module keys: getFilenameFilterConfig and getFilenameCaseConfig compare the module against
   * MODULE_IMPORT ignoring case and treat every other value as export.
   */
  public static final String MODULE_XMAPS = "XMAPS";
  public static final String MODULE_IMPORT = "import";
  public static final String MODULE_EXPORT = "export";

  // prefix des zu exportierenden Verzeichnisses
  public static final String SUB_DIR_PREFIX = "c7d_";

  //Name des Unterverzeichnisses für Rohdaten, die sich als "CData" außerhalb der xml-Struktur befinden
  public static final String TEXTCONTENT_RAWDATA_DIR = "data";

  //Muss noch eingelesen werden können
  private static final String TEXTCONTENT_RAWDATA_DIR_OLD = "text_content";

  //Name des Unterverzeichnisses für Rohdaten, die sich als "BLOB" außerhalb der xml-Struktur befinden
  private static final String BINARYCONTENT_RAWDATA_DIR = "data";

  //Muss noch eingelesen werden können
  private static final String BINARYCONTENT_RAWDATA_DIR_OLD = "binary_content";

  // Unterverzeichnisse, die beim Auflisten der Dateien ebenfalls durchsucht werden
  private static final String[] FILE_SUBDIRECTORYS = {"import"};

  /**
   * Source of padding spaces for makeStringLength; asking for a length beyond this string's length
   * makes substring throw, which that method catches and turns into an empty result.
   */
  private static final String EMPTY_STRING = "                                                                                                                                      ";

  /**
   * Shared zero-length default for readBlobFromStreamInputHandler, so a missing stream still
   * stores empty data rather than null.
   */
  private static final byte EMPTY_ARRAY[] = new byte[0];

  private ExportImportHelper() {
  }

  /**
   * Prints the output into the report
   */
  public static void print(ImexReport aReport, Level aLevel, String aString) {
    // Passes a null session, so only the report receives the text.
    print(null, aReport, aLevel, aString);
  }

  /**
   * Prints the output into the report
   */
  public static void print(IoletSession session, ImexReport aReport, Level aLevel, String aString) {
    // Appends without a line break, and aReport must not be null here, unlike in println, which
    // tolerates a missing report; the same text is then mirrored to the session's first
    // ProcessInfo when both exist.
    aReport.print(aLevel, aString);
    if (session != null) {
      ProcessInfo procInfo = session.getFirstProcessInfo();
      if (procInfo != null) {
        procInfo.addToReport(aString);
      }
    }
  }

  /**
   * Prints the output into the report
   */
  public static void println(ImexReport aReport, Level aLevel, String aString) {
    println(null, aReport, aLevel, aString);
  }

  /**
   * Prints the output into the report
   */
  public static void println(IoletSession session, ImexReport aReport, Level aLevel, String aString) {
    // Without a report, only ERROR and FATAL messages are kept, and they go to the process error
    // report; every lower level is dropped silently.
    if (aReport == null) {
      if (session != null && (Level.ERROR == aLevel || Level.FATAL == aLevel)) {
        ProcessInfo procInfo = session.getFirstProcessInfo();
        if (procInfo != null) {
          procInfo.addToErrorReport(aString);
        }
      }
      return;
    }

    // With a report, every level goes to it and is also copied to the ProcessInfo report through
    // addToReport, the same call used for non-error messages.
    aReport.println(aLevel, aString);
    if (session != null) {
      ProcessInfo procInfo = session.getFirstProcessInfo();
      if (procInfo != null) {
        procInfo.addToReport(aString);
      }
    }
  }

  /**
   * Is File a subdirectory with xml files?
   */
  private static boolean isSubdirectoryFile(File file) {
    // A directory qualifies when its name exactly equals an entry of FILE_SUBDIRECTORYS or starts
    // with SUB_DIR_PREFIX, e.g. "c7d_pages" and "import" match while "Import" and "x_c7d_" do not.
    String fileName = file.getName();
    int len = FILE_SUBDIRECTORYS.length;
    for (int i = 0; i < len; i++) {
      if (FILE_SUBDIRECTORYS[i].equals(fileName)) {
        return true;
      }
    }
    if (fileName.startsWith(SUB_DIR_PREFIX)) {
      return true;
    }
    return false;
  }

  /**
   * Appends an alias (directory) to an existing destination path
   */
  public static String appendAlias(File aPath, String aAlias) {
    // The alias is joined as one child path element below aPath, and the absolute form of the
    // result is returned.
    File path = FileAccessUtils.createFile(aPath, new String[]{aAlias});
    return path.getAbsolutePath();
  }

  /**
   * Creates a directory
   */
  public static boolean createDir(String aPath) {
    // Without a report, a failure to create the directory is only visible through the false
    // result.
    return createDir(null, aPath);
  }

  /**
   * Creates a directory
   */
  public static boolean createDir(ImexReport aReport, String aPath) {
    File dir = new File(aPath);
    // An existing path counts as success, whatever kind of file it is, and mkdirs also creates
    // missing parents; a failure is reported at ERROR, which with a null report reaches nobody.
    if (!dir.exists() && !dir.mkdirs()) {
      println(aReport, Level.ERROR, "could not create directory '" + dir.toString() + "'");
      return false;
    }
    return true;
  }

  /**
   * Removes empty directories
   */
  public static void removeEmptyDir(String aPath) {
    File directory = new File(aPath);

    // Missing paths and plain files are ignored without any message.
    if (!directory.isDirectory()) {
      return;
    }

    File[] file = FileHandler.decorate(directory).listFiles();

    // Only a directory with no entries at all is deleted; the boolean result of delete is ignored,
    // so a refused delete stays silent unless a SecurityException is raised.
    if (file.length == 0) {
      try {
        directory.delete();
      } catch (SecurityException se) {
        contentLogger.error("removeEmptyDir path={}", se, aPath);
      }
    }
  }

  /**
   * Fills a List with File objects (xml exported files)
   *
   * @param aReport
   * @param directory
   * @param list
   */
  public static void getFileList(ImexReport aReport, File directory, List<File> list) {
    // Delegates with subdirs false, so only directories accepted by isSubdirectoryFile are
    // searched.
    getFileList(aReport, directory, list, false);
  }

  /**
   * Fills a List with File objects (xml exported files)
   *
   * @param aReport
   * @param directory
   * @param list
   * @param subdirs   overrides flag 'isSubdirectoryFile(...)'
   */
  public static void getFileList(ImexReport aReport, File directory, List<File> list, boolean subdirs) {
    // A non-directory argument leaves the list unchanged. Results are appended depth-first in
    // listing order, so entries already in the list stay and duplicates are not filtered.
    if (directory.isDirectory()) {

      File[] files = FileHandler.decorate(directory).listFiles();
      int len = files.length;
      for (int i = 0; i < len; i++) {
        File file = files[i];
        // With subdirs true every directory is descended into; otherwise a directory that is not
        // accepted falls through to the name checks below like a file.
        if (file.isDirectory() && (subdirs || isSubdirectoryFile(file))) {
          println(aReport, Level.DEBUG, "subdirectory =" + file.getName());
          getFileList(aReport, file, list, subdirs);
        } else if (file.getName().endsWith(".xml")) {
          list.add(file);
        } else if (file.getName().indexOf('.') >= 0) {
          println(aReport, Level.DEBUG, "  " + getPrintFilename(file) + " not processed (extension not .xml)");
        }

      }
    }
  }

  /**
   * Creates an array of Files (xml exported files)
   *
   * @param aReport
   * @param aPath
   * @return File[]
   */
  public static File[] getFileList(ImexReport aReport, String aPath) {
    // Same as the four-argument form with subdirs false, but returns the collected files as an
    // array.
    return getFileList(aReport, aPath, false);
  }

  /**
   * Creates an array of Files (xml exported files)
   *
   * @param aReport
   * @param aPath
   * @param subDirs overrides flag 'isSubdirectoryFile(...)'
   * @return File[]
   */
  public static File[] getFileList(ImexReport aReport, String aPath, boolean subDirs) {
    // Collects into a list first because the number of matches is unknown, then copies into an
    // array of the exact size.
    List<File> list = new ArrayList<>();
    getFileList(aReport, new File(aPath), list, subDirs);
    int size = list.size();
    File[] file = new File[size];
    File[] arrayFile = list.toArray(file);
    return arrayFile;
  }

  /**
   * Fills a file array with all File objects of a directory matching a filepattern; recursively searches through all the subdirectories
   *
   * @param dir         The actual directory
   * @param filePattern The filename pattern
   * @return File[]
   */
  public static File[] fileLister(File dir, String filePattern) {
    // Recurses into every subdirectory, ignoring isSubdirectoryFile, and concatenates each child's
    // result onto the array gathered so far, copying it on every step; order follows the directory
    // listing.
    if (dir.isDirectory()) {
      File file[] = FileHandler.decorate(dir).listFiles();
      File fileArray[] = new File[0];
      for (int i = 0; i < file.length; i++) {
        File fa[] = fileLister(file[i], filePattern);
        File tmp[] = new File[fileArray.length];
        System.arraycopy(fileArray, 0, tmp, 0, fileArray.length);
        fileArray = new File[tmp.length + fa.length];
        System.arraycopy(tmp, 0, fileArray, 0, tmp.length);
        System.arraycopy(fa, 0, fileArray, tmp.length, fa.length);
      }
      return fileArray;
    } else {
      // Leaf case: only the file's own name is tested against the pattern, never its path.
      StringTool fileName = new StringTool(dir.getName());
      StringTool pattern = new StringTool(filePattern);
      // Each '.' in the pattern is replaced by '?' before StringTool.matches runs, so "a.xml" is
      // tested as "a?xml".
      pattern.replace(".", "?");
      if (fileName.matches(pattern.toString())) {
        File fa[] = new File[1];
        fa[0] = dir;
        return fa;
      } else {
        return new File[0];
      }
    }
  }

  /**
   * Returns a String which represents an exportet file.
   *
   * @param aFile exportet file
   */
  public static String getPrintFilename(File aFile) {
    // Wraps only the name in single quotes, e.g. a File for "x/a.xml" gives "'a.xml'".
    return "'" + aFile.getName() + "'";
  }

  /**
   * Returns a String which full-up the given String up to the given Length.
   *
   * @param aString The String to continue filling.
   * @param aLen    The Length to fill up to.
   */
  public static String makeStringLength(String aString, int aLen) {
    try {
      // Pads with trailing spaces up to aLen and returns longer input unchanged, e.g. ("ab", 5)
      // gives "ab" plus three spaces; a null string, or an aLen past the padding length, throws
      // inside the try and yields "".
      if (aString.length() < aLen) {
        aString += EMPTY_STRING.substring(0, aLen - aString.length());
      }
    } catch (Exception ex) {
      logLogger.info("", ex);
      return "";
    }
    return aString;
  }

  /**
   * Returns the Root element of the passed file.
   *
   * @param aFile the file to read
   */
  public static Element getElementFromFile(File aFile) {
    // Reads straight from the file with no report, so parse errors are only logged and the caller
    // just gets null.
    return getElementFromFile(null, aFile, null, null);
  }

  public static Element getElementFromFile(ImexReport aReport, File aFile, InputHandler zipHandler, String path) {
    InputStream inputStream = null;
    try {
      String source;
      // With a package handler, path selects the entry and aFile only names it in error messages;
      // without one, aFile is read directly and path is ignored. Both branches decode as UTF-8.
      if (zipHandler != null) {
        inputStream = zipHandler.getInputStream(path);
        source = FileUtils.getSourceCode(inputStream, "UTF-8");
      } else {
        source = FileUtils.getSourceCode(aFile, "UTF-8");
      }
      // If the repaired parse still fails, getDocumentFromString returns null and
      // getDocumentElement then throws, which the catch below turns into a reported error and a
      // null result.
      Document doc = getDocumentFromString(source);
      return doc.getDocumentElement();
    } catch (Exception ex) {
      xml_xslLogger.trace("In ExportImportHelper.getElementFromFile", ex);
      // The error names aFile when one is given, otherwise the package path.
      println(aReport, Level.ERROR, "error reading+parsing file " + (aFile != null ? getPrintFilename(aFile) : path) + ":"
          + ex.toString());
    } finally {
      // The stream is only opened on the package branch; closeQuietly accepts the null left on the
      // file branch.
      IOUtils.closeQuietly(inputStream);
    }
    return null;
  }

  /**
   * Erstellt aus einem String ein Dokument
   *
   * @param xml Der String mit dem Inhalt des Dokuments
   * @return Das Dokument
   */
  public static Document getDocumentFromString(String xml) {
    // Enables the one-time CDATA repair retry.
    return getDocumentFromString(xml, true);
  }

  /**
   * Erstellt aus einem String ein Dokument
   *
   * @param xml             Der String mit dem Inhalt des Dokuments
   * @param tryFixXmlErrors fehlerhafte CDATA-Zonen fine-tunen
   * @return Das Dokument
   */
  public static Document getDocumentFromString(String xml, boolean tryFixXmlErrors) {
    Document result = null;
    try {
      // The string is replaced by the one XmlDocumentStringHandler returns after its document type
      // handling, before parsing starts.
      xml = XmlDocumentStringHandler.setDocType(xml).getDocType();
      XmlParser parser = new XmlParser();
      // Entities stay unexpanded and whitespace in element content is kept as read, so exported
      // text comes back with its spacing.
      parser.setExpandEntities(false);
      parser.setIgnoringElementContentWhitespace(false);
      parser.setRemoveElementContentWhitespace(false);
      parser.parse(xml);
      result = parser.getDocument();
    } catch (Exception e) {
      // On failure a single repaired retry runs with tryFixXmlErrors false, so recursion stops
      // after one level; if the retry also fails, the result stays null. The retry starts from the
      // string as it stood when the exception occurred.
      if (tryFixXmlErrors) {
        xml = tryFixXmlErrors(xml);
        result = getDocumentFromString(xml, false);
      }
      // The first exception is logged at trace level even when the retry succeeds.
      xml_xslLogger.trace("In ExportImportHelper.getElementFromString", e);
    }
    return result;
  }

  /**
   * Walks the tags with TagHandler. For an element whose content is a CDATA section, it takes the
   * raw text from the end of the opening tag to the start of the next tag with that name when that
   * tag is an end tag. If that text is a single CDATA block whose inner content holds "]]>", each
   * marker is split as "]]]]><![CDATA[>", e.g. "<![CDATA[a]]>b]]>" becomes
   * "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to the text "a]]>b".
   */
  private static String tryFixXmlErrors(String xml) {
    Stack<Fix> fixList = new Stack<>();
    TagHandler tagHandler = new TagHandler();
    tagHandler.setContentWrapper(TagHandler.ContentWrapper.wrap(xml));
    // tagName and startPos remember the most recent non-CDATA tag and the offset just after it,
    // where that element's content begins.
    String tagName = null;
    int startPos = 0;
    while (tagHandler.nextTag(null)) {
      if (tagName != null && tagHandler.getTagType() == TagHandler.TagType.CDATA) {
        // Searches forward for the next tag with the remembered name; only when that is an END tag
        // is the span between startPos and its start treated as the element's content.
        tagHandler.nextTag(tagName);
        if (tagHandler.getTagType() == TagHandler.TagType.END) {
          int endPos = tagHandler.getStartPositionTag();
          String tagValue = xml.substring(startPos, endPos);
          // The span must be exactly one CDATA wrapper at both ends; whitespace or text around the
          // section makes the check fail, and no fix is recorded.
          if (tagValue.startsWith("<![CDATA[") && tagValue.endsWith("]]>")) {
            tagValue = tagValue.substring("<![CDATA[".length(), tagValue.length() - "]]>".length());
            String newTagValue = BasicStringTool.replace(tagValue, "]]>", "]]]]><![CDATA[>");
            // Only spans that actually change are recorded, so sections without an inner "]]>" are
            // left untouched.
            if (!tagValue.equals(newTagValue)) {
              fixList.add(new Fix(startPos, endPos, "<![CDATA[" + newTagValue + "]]>"));
            }
          }
        }
        // Skipping the update keeps tagName from the element just handled; it is replaced only
        // when a later non-CDATA tag is read.
        continue;
      }
      tagName = tagHandler.getTagName();
      startPos = tagHandler.getEndPositionTag();
    }
    if (!fixList.isEmpty()) {
      StringBuilder sb = new StringBuilder(xml);
      // Fixes come off the stack in reverse order of discovery, so each replacement lies at a
      // higher offset than every fix still pending, and their recorded positions stay valid even
      // though the replacements lengthen the text.
      while (!fixList.isEmpty()) {
        Fix fix = fixList.pop();
        sb.replace(fix.startPos, fix.endPos, fix.replacement);
      }
      xml = sb.toString();
    }
    return xml;
  }

  /**
   * One pending replacement: the half-open range from startPos to endPos in the unmodified XML and
   * the text that takes its place.
   */
  private static class Fix {
    public int startPos;
    public int endPos;
    public String replacement;

    public Fix(int startPos, int endPos, String replacement) {
      this.startPos = startPos;
      this.endPos = endPos;
      this.replacement = replacement;
    }
  }

  /**
   * Writes an already built document only through zipHandler, which must not be null, and counts
   * the object in the report on success. Only IOException is caught, so other runtime errors reach
   * the caller and the result is then never returned.
   */
  public static boolean write(ImexReport aReport, Document aDoc, OutputHandler zipHandler, String path) {
    boolean result = false;
    try {
      String encoding = "UTF-8";
      // Namespace declarations and the version attribute are added to the caller's document itself
      // before it is printed.
      setNamespaces(aDoc);
      aDoc.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
      String value = DOMHelper.prettyPrint(aDoc);
      zipHandler.write(path, value, encoding);
      println(aReport, Level.DEBUG, " ... written ");
      incObjects(aReport);
      result = true;
    } catch (IOException rdex) {
      contentLogger.trace("In ExportImportHelper.write", rdex);
      println(aReport, Level.ERROR, " ... failed! (I/O error '" + rdex.toString() + "' occured)");
    }
    return result;
  }

  /**
   * Writes a dataobject as XML file.
   *
   * @param aReport
   * @param anObject the XmlViewable object
   * @param zipHandler
   * @param path
   */
  public static void write(ImexReport aReport, XmlViewable anObject, OutputHandler zipHandler, String path) {
    // A null object is skipped with no report entry and no count.
    if (anObject == null) {
      return;
    }
    try {
      // Needs a non-null report; the "exporting ..." text is printed without a line break so the
      // later "written" or "failed!" completes the same report line.
      print(aReport, Level.DEBUG, "exported: " + aReport.getObjects() + " exporting '"
          + ObjectNamingHelper.getName(anObject) + "'/'" + GuidHelper.getName(anObject) + "' ... ");
      Document doc = DOMHelper.newDocument();
      DBXmlImEx externalizer = new DBXmlImEx();
      externalizer.setDatabase(aReport.getDbAlias(), null);
      // The decrypted-export flag is true only when writing into a package whose handler reports
      // encryption enabled; file output always sets it false.
      externalizer.setExportDecrypted(zipHandler != null && TransportPackageImExHelper.isEncryptionEnabled(zipHandler));
      // anObject must also be a DAO; any other XmlViewable fails the cast with a
      // ClassCastException, which this method does not catch.
      Element result = externalizer.toXml((DAO) anObject, doc);
      doc.appendChild(result);
      setNamespaces(doc);
      doc.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
      String value = DOMHelper.prettyPrint(doc);
      String encoding = "UTF-8";
      // Without a package, path is a file-system path and missing parent directories are created
      // first; the mkdirs result is not checked.
      if (zipHandler == null) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        OutputStreamWriter fileWriter = new OutputStreamWriter(DSIOMonitorUtils.newOutputStream(file), encoding);
        try {
          fileWriter.write(value);
          fileWriter.flush();
        } finally {
          IOUtils.closeQuietly(fileWriter);
        }
      } else {
        zipHandler.write(path, value, encoding);
      }
      println(aReport, Level.DEBUG, "written");
      // The object is counted only after its write has completed.
      incObjects(aReport);
    } catch (DOMException | IOException rdex) {
      contentLogger.trace("In ExportImportHelper.write", rdex);
      println(aReport, Level.ERROR, "failed! ('" + rdex.toString() + "')");
    }
  }

  /**
   * Writes the given DOM-Document to the disk
   *
   * @param aDoc  The DOM-document to write out
   * @param aFile The file to write
   */
  public static void writeOnline(Document aDoc, File aFile) {
    // FileWriter uses the platform default charset rather than the UTF-8 the other writers set,
    // and I/O errors are only logged at trace level, never reported.
    FileWriter filewriter = null;
    try {
      filewriter = new FileWriter(aFile);
      filewriter.write(DOMHelper.prettyPrint(aDoc));
    } catch (IOException rdex) {
      xml_xslLogger.trace("In ExportImportHelper.writeOnline", rdex);
    } finally {
      IOUtils.closeQuietly(filewriter);
    }
  }


  /**
   * Stores the binary blob content to external files
   *
   * @param report     The logging report object
   * @param basepath   Path to store the files to
   * @param key        name of the file
   * @param blob       blob
   * @param zipHandler target package, or null for the file system
   */
  public static void writeBlobToExternalFile(IoletSession session, ImexReport report, String basepath, String key, BLOB blob,
                                             OutputHandler zipHandler) {
    // Payloads go to the data subdirectory under basepath; the same relative path is used as the
    // entry name inside a package.
    String pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR;
    String pathOfFile = createFilePath(pathOfDir, key);
    try {
      InputStream is = null;
      File file = null;
      // Directories are only created for file-system output; a failed mkdirs is reported, but the
      // write is still attempted.
      if (zipHandler == null) {
        File dir = new File(pathOfDir); //Directorys need to be created
        if (!dir.exists()) {
          boolean created = dir.mkdirs();
          if (!created) {
            println(report, Level.ERROR,
                "creating directory " + pathOfDir + " failed! ==> cannot export Blob-Content-Data properly !!");
          }
        }
        file = new File(pathOfFile);
        file.getParentFile().mkdirs();
      }
      // The stream from BlobStreamHandler is closed in the finally below on both branches, after
      // the target stream has been closed.
      try {
        is = BlobStreamHandler.getStream(blob);
        if (zipHandler == null) {
          OutputStream fos = DSIOMonitorUtils.newOutputStream(file);
          try {
            IOUtils.copy(is, fos);
            fos.flush();
          } finally {
            IOUtils.closeQuietly(fos);
          }
        } else {
          // The package branch needs the report's session to be a Session with a first
          // ProcessInfo, which is handed to the handler together with the stream.
          Session reportSession = (Session) report.getSession();
          ProcessInfo processInfo = reportSession.getFirstProcessInfo();
          zipHandler.write(pathOfFile, is, processInfo);
        }
      } finally {
        IOUtils.closeQuietly(is);
      }
    } catch (Exception rdex) {
      // Any failure, including a failed cast or an unreadable blob, is reported at ERROR and not
      // rethrown.
      contentLogger.trace("In ExportImportHelper.writeBlobToExternalFile", rdex);
      println(report, Level.ERROR, "failed! ('" + rdex.toString() + "')");
    }
  }


  /**
   * Stores the binary data of a part diff to external files
   *
   * @param report     The logging report object
   * @param basepath   Path to store the files to
   * @param key        name of the file
   * @param partDiff   part diff
   * @param zipHandler target package, or null for the file system
   */
  public static void writePartDiffExternalFile(IoletSession session, ImexReport report, String basepath, String key,
                                               PartDiff partDiff, OutputHandler zipHandler) {
    // Same layout as writeBlobToExternalFile: the data subdirectory under basepath, with the key
    // joined by createFilePath.
    String pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR;
    String pathOfFile = createFilePath(pathOfDir, key);
    try {
      InputStream is = null;
      TransactionHandler tha = null;
      OutputStream fos = null;
      File file = null;
      if (zipHandler == null) {
        File dir = new File(pathOfDir); //Directorys need to be created
        if (!dir.exists()) {
          boolean created = dir.mkdirs();
          if (!created) {
            println(report, Level.ERROR,
                "creating directory " + pathOfDir + " failed! ==> cannot export Blob-Content-Data properly !!");
          }
        }
        file = new File(pathOfFile);
        file.getParentFile().mkdirs();
      }
      try {
        if (zipHandler == null) {
          // In file mode the output file is opened before the data is checked, so a diff without
          // data leaves an empty file behind.
          fos = DSIOMonitorUtils.newOutputStream(file);
        }
        Blob blob = partDiff.getData();
        if (blob != null) {
          // The blob stream is read within the transaction set up here, and cleanup in the finally
          // block releases it even when copying fails.
          tha = TransactionHandlerUtils.newTransactionHandler(partDiff.getDbIdent());
          tha.beginIfFirst();
          is = blob.getBlobData().getStream(tha.getTransaction());
          if (zipHandler == null) {
            IOUtils.copy(is, fos);
            fos.close();
          } else {
            // Unlike the blob variant, the package write here receives no ProcessInfo.
            zipHandler.write(pathOfFile, is);
          }
        }
      } finally {
        TransactionHandlerUtils.cleanup(tha);
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(fos);
      }
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.writeBlobToExternalFile", rdex);
      println(report, Level.ERROR, "failed! ('" + rdex.toString() + "')");
    }
  }

  /**
   * Both sides are made canonical, so ".." segments are resolved and a key such as "../x" that
   * leads outside pathOfDir yields false. Comparing against the directory plus a separator keeps
   * "/base/data2/f" from counting as inside "/base/data"; the directory itself counts as inside.
   */
  private static boolean isInsideDir(String pathOfDir, File file) throws IOException {
    String dir = new File(pathOfDir).getCanonicalPath();
    String path = file.getCanonicalPath();
    String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
    return path.equals(dir) || path.startsWith(prefix);
  }

  /**
   * Joins key to the directory with a single separator: ("D", "a.bin") gives D,
   * NEUTRAL_FILE_SEPARATOR, "a.bin", while ("D", "/a.bin") gives "D/a.bin" using the key's own
   * leading slash; a leading backslash is kept as it is.
   */
  private static String createFilePath(String pathOfDir, String key) {
    String result;
    if (!key.startsWith("/") && !key.startsWith("\\")) {
      result = pathOfDir + BasicPFS.NEUTRAL_FILE_SEPARATOR + key;
    } else {
      result = pathOfDir + key;
    }
    return result;
  }

  /**
   * Reads from the older raw-data directory name when oldPath is set, otherwise from the current
   * one; the file is bound to the BLOB, and its bytes are not copied by this method.
   */
  public static void readBlobFromExternalFile(IoletSession session, ImexReport report, String basepath, String key, BLOB blob,
                                              boolean oldPath) {
    String pathOfDir;
    if (oldPath) {
      pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR_OLD;
    } else {
      pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR;
    }
    String pathOfFile = createFilePath(pathOfDir, key);
    try {
      File file = new File(pathOfFile);
      // Keys that resolve outside the chosen directory are reported as a file error and nothing is
      // bound.
      if (!isInsideDir(pathOfDir, file)) {
        println(session, report, Level.ERROR, fileError(basepath, key, true));
        return;
      }
      if (!file.exists()) {
        println(session, report, Level.ERROR, fileNotFound(basepath, key, true));
      }
      // The size line reaches the report only while debug logging is enabled on the content
      // logger.
      if (contentLogger.isDebugEnabled()) {
        println(session, report, Level.DEBUG, "+blobsize: " + file.length());
      }
      // The BLOB gets data backed by the file itself instead of bytes loaded here.
      BAO.BLOB().setData(blob, new FileBlobData(file));
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.readBlobFromExternalFile", rdex);
      println(session, report, Level.ERROR, fileError(basepath, key, true));
    }
  }

  /**
   * Reads the binary data of a part diff from external files
   *
   * @param report     The logging report object
   * @param baseDir    Path to read the files from
   * @param key        name of the file
   * @param diff       part diff receiving the data
   * @param zipHandler source package, or null for the file system
   */
  public static void readPartDiffFromExternalFile(IoletSession session, ImexReport report, String baseDir, String key,
                                                  PartDiff diff, InputHandler zipHandler) {
    // Both branches use the data subdirectory under baseDir; the old directory name is not
    // consulted for part diffs.
    String pathOfFile = createFilePath(baseDir + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR, key);
    try {
      // A fresh Blob is attached to the diff before any check, so after an error the diff holds a
      // Blob without data instead of its previous one.
      Blob blob = new Blob();
      diff.setData(blob);
      if (zipHandler == null) {
        File file = new File(pathOfFile);
        // In file mode the containment check and then the existence check decide; only an existing
        // file inside the data directory gets file-backed data.
        if (!isInsideDir(baseDir + BasicPFS.NEUTRAL_FILE_SEPARATOR + BINARYCONTENT_RAWDATA_DIR, file)) {
          println(session, report, Level.ERROR, fileError(baseDir, key, true));
        } else if (!file.exists()) {
          println(session, report, Level.ERROR, fileNotFound(baseDir, key, true));
        } else {
          if (contentLogger.isDebugEnabled()) {
            println(session, report, Level.DEBUG, "+blobsize: " + file.length());
          }
          blob.setBlobData(new FileBlobDataImpl(file));
        }
      } else {
        InputStream in = null;
        // In package mode the whole entry is loaded into memory as a byte array; the stream is
        // obtained before the existence check and closed in finally either way.
        try {
          in = zipHandler.getInputStream(pathOfFile);
          if (!zipHandler.exists(pathOfFile)) {
            println(session, report, Level.ERROR, fileNotFound(baseDir, key, true));
          } else {
            byte[] data = IOUtils.toByteArray(in);
            blob.setBlobData(new ByteArrayBlobData(data));
          }
        } finally {
          IOUtils.closeQuietly(in);
        }
      }
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.readBlobFromExternalFile", rdex);
      println(session, report, Level.ERROR, fileError(baseDir, key, true));
    }
  }

  /**
   * Stores the text content to external files
   *
   * @param report     The logging report object
   * @param basepath   Path to store the files to
   * @param key        name of the file
   * @param textData   textdata
   * @param zipHandler target package, or null for the file system
   */
  public static void writeTextToExternalFile(IoletSession session, ImexReport report, String basepath, String key,
                                             TextData textData, OutputHandler zipHandler) {
    // Text shares the data subdirectory with binary payloads, because both directory constants
    // name the same folder.
    String pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + TEXTCONTENT_RAWDATA_DIR;
    String pathOfFile = createFilePath(pathOfDir, key);
    BufferedWriter writer = null;
    try {
      File file = null;
      if (zipHandler == null) {
        File dir = new File(pathOfDir); //Directorys need to be created
        if (!dir.exists()) {
          boolean created = dir.mkdirs();
          if (!created) {
            println(report, Level.ERROR,
                "creating directory " + pathOfDir + " failed! ==> cannot export Text-Content-Data properly !!");
          }
        }
        file = new File(pathOfFile);
        file.getParentFile().mkdirs();
        // Both modes write UTF-8; on success the writer is closed here, and the quiet close in
        // finally covers the failure path.
        OutputStreamWriter osw = new OutputStreamWriter(DSIOMonitorUtils.newOutputStream(file),
            "UTF-8");
        writer = new BufferedWriter(osw);
        writer.write(BAO.TextData().getText(textData));
        writer.flush();
        writer.close();
      } else {
        zipHandler.write(pathOfFile, BAO.TextData().getText(textData), "UTF-8");
      }
      if (contentLogger.isDebugEnabled()) {
        // The debug size is the file length in file mode and the literal "ZIP" in package mode.
        println(session, report, Level.DEBUG, "+textsize: " + (file != null ? file.length() : "ZIP"));
      }
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.writeTextToExternalFile", rdex);
      println(report, Level.ERROR, "failed! ('" + rdex.toString() + "')");
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  public static void readTextFromExternalFile(IoletSession session, ImexReport report, String basepath, String key,
                                              TextData textData, boolean oldPath) {
    String pathOfDir;
    if (oldPath) {
      // oldPath selects the older text directory name, the same switch readBlobFromExternalFile
      // uses for binary data.
      pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + TEXTCONTENT_RAWDATA_DIR_OLD;
    } else {
      pathOfDir = basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + TEXTCONTENT_RAWDATA_DIR;
    }
    String pathOfFile = createFilePath(pathOfDir, key);
    try {
      File file = new File(pathOfFile);
      // Keys that resolve outside the chosen directory are reported as a file error and the
      // TextData is left untouched.
      if (!isInsideDir(pathOfDir, file)) {
        println(session, report, Level.ERROR, fileError(basepath, key, true));
        return;
      }
      if (!file.exists()) {
        println(session, report, Level.ERROR, fileNotFound(basepath, key, true));
      }
      if (contentLogger.isDebugEnabled()) {
        println(session, report, Level.DEBUG, "+textsize: " + file.length());
      }
      // A TextData without a BLOB gets a new one and is marked UTF-8, matching how
      // writeTextToExternalFile stores the file; an existing BLOB keeps whatever encoding the
      // TextData already declares.
      BLOB blob = textData.getBlob();
      if (blob == null) {
        blob = BAO.BLOB().newBLOB();
        textData.setBlob(blob);
        textData.setEncoding("UTF-8"); //set encoding UTF-8
      }
      // As with binary data, the BLOB is backed by the file itself rather than by text read here.
      BAO.BLOB().setData(blob, new FileBlobData(file));
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.readTextFromExternalFile", rdex);
      println(session, report, Level.ERROR, fileError(basepath, key, true));
    }
  }

  /**
   * Reads the text data from the input handler
   *
   * @param aReport      The logging report object
   * @param basePath
   * @param key
   * @param textData
   * @param inputHandler
   */
  public static void readTextFromStreamInputHandler(IoletSession session, ImexReport aReport,
                                                    String basePath,  //Directory including the data folder
                                                    String key, TextData textData, InputHandler inputHandler) {
    // basePath must already include the data directory; the key is joined with createFilePath and
    // nothing is added in between.
    InputStream in = null;
    try {
      BLOB blob = textData.getBlob();
      if (blob == null) {
        blob = BAO.BLOB().newBLOB();
        textData.setBlob(blob);
      }
      String pathOfFile = createFilePath(basePath, key);
      String text = "";
      // A missing entry or a read error is reported, yet the empty string is still stored below,
      // so the previous text is replaced by "" rather than kept.
      try {
        in = inputHandler.getInputStream(pathOfFile);
        if (in != null) {
          text = IOUtils.toString(in, "UTF-8");
        } else {
          println(session, aReport, Level.ERROR, fileNotFound(basePath, key, true));
        }
      } catch (IOException ex) {
        println(session, aReport, Level.ERROR, fileError(basePath, key, true));
        contentLogger.info("In ExportImportHelper.readTextFromInputStreamHandler", ex);
      }
      // Stored as UTF-8 string data, the same charset used to decode the entry.
      BlobData blobData = new StringBlobData(text, "UTF-8"); // UTF-8
      BAO.BLOB().setData(blob, blobData);
    } catch (Exception e) {
      println(session, aReport, Level.ERROR, fileError(basePath, key, true));
      contentLogger.info("In ExportImportHelper.readTextFromInputStreamHandler", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }


  /**
   * Reads the binary data from the input handler
   *
   * @param report       The logging report object
   * @param basepath     Path to read the files from
   * @param key          name of the file
   * @param blob         blob receiving the data
   * @param inputHandler
   */
  public static void readBlobFromStreamInputHandler(IoletSession session, ImexReport report, String basepath, String key, BLOB blob, InputHandler inputHandler) {
    InputStream in = null;
    try {
      // Starts from the shared empty array, so a missing entry or an IOException still leaves
      // zero-length data on the blob.
      byte[] data = EMPTY_ARRAY;
      // The entry path is basepath, the neutral separator and key joined directly, without
      // createFilePath.
      try {
        in = inputHandler.getInputStream(basepath + BasicPFS.NEUTRAL_FILE_SEPARATOR + key);
        if (in != null) {
          data = IOUtils.toByteArray(in);
        } else {
          println(report, Level.ERROR, fileNotFound(basepath, key, true));
        }
      } catch (IOException ex) {
        println(session, report, Level.ERROR, fileError(basepath, key, true));
        contentLogger.info("In ExportImportHelper.readBlobFromInputStreamHandler", ex);
      }
      // Uses the ByteArrayBlobData from the dbsupport helper package, a different type from the
      // imported one used for part diffs.
      BAO.BLOB().setData(blob, new de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData(data));
    } catch (Exception e) {
      println(session, report, Level.ERROR, fileError(basepath, key, true));
      contentLogger.info("In ExportImportHelper.readBlobFromInputStreamHandler", e);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Declares six namespace prefixes on the root element in the XMLNS namespace, so the
   * pretty-printed output carries them whether or not the content uses them; both write overloads
   * call this before printing.
   */
  private static void setNamespaces(Document doc) {
    Element root = doc.getDocumentElement();
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsl", "http://www.w3.org/1999/XSL/Transform");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsl-template", "http://www.vendor.example/rde/ns/template");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-idea", "http://www.vendor.example/rde/ns/idea");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-xmaps", "http://www.vendor.example/rde/ns/xmaps");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-dm", "http://www.vendor.example/rde/ns/dm");
    root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-rd", "http://www.vendor.example/2000/rde/rd");
  }

  /**
   * Checks whether the file name matches one of the given patterns.
   * It uses String matching to decide if the file shall be suppressed or not.
   */
  public static boolean suppressFileWith(String[] patterns, boolean caseSensitiveOn, File file) {
    // Returns true on the first matching pattern, so an empty array suppresses nothing.
    int size = patterns.length;
    for (int i = 0; i < size; i++) {
      if (suppressFileWith(patterns[i], caseSensitiveOn, file)) {
        return true;
      }
    }
    return false;
  }

  public static boolean suppressFileWith(String aPattern, boolean caseSensitiveOn, File file) {
    String pattern;
    String filename;

    // Case-insensitive mode lowercases both the pattern and the name; only the file name is
    // matched, never its directory.
    if (caseSensitiveOn) {
      pattern = aPattern;
      filename = file.getName();
    } else {
      pattern = StringUtils.toLowerCase(aPattern);
      filename = StringUtils.toLowerCase(file.getName());
    }

    StringTool st = new StringTool(filename);

    return st.matches(pattern);
  }

  public static String[] getFilenameFilterConfig(String aModule) {
    String propKey;
    // Any module other than MODULE_IMPORT, compared ignoring case, selects the export property
    // key.
    if (aModule.equalsIgnoreCase(MODULE_IMPORT)) {
      propKey = "reddot.import.filename.filter";
    } else {
      propKey = "reddot.export.filename.filter";
    }
    String filterEq = SysProp.getProperty(propKey);
    if (filterEq == null) {
      return new String[0];
    }

    // Tokens are split on spaces, commas and both kinds of quote, so a value written as "*.tmp",
    // '*.bak' gives the two patterns *.tmp and *.bak; an unset property, or one holding only
    // delimiters, gives an empty array.
    StringTokenizer st = new StringTokenizer(filterEq, " ,\"'");
    List<String> tokens = new ArrayList<>();
    while (st.hasMoreTokens()) {
      tokens.add(st.nextToken());
    }

    if (tokens.size() > 0) {
      String[] filter = new String[tokens.size()];
      for (int i = 0; i < tokens.size(); i++) {
        filter[i] = tokens.get(i);
      }
      return filter;
    }

    return new String[0];
  }

  public static boolean getFilenameCaseConfig(String aModule) {
    String propKey;
    if (aModule.equalsIgnoreCase(MODULE_IMPORT)) {
      propKey = "reddot.import.filename.case";
    } else {
      propKey = "reddot.export.filename.case";
    }

    String caseProp = SysProp.getProperty(propKey);
    if (caseProp == null) {
      return false;
    }

    // Only "on", after lowercasing and trimming, turns on case-sensitive matching: " ON " is
    // accepted, "yes" and "true" are not.
    if (StringUtils.toLowerCase(caseProp).trim().equals("on")) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Passes a null prefix, so objects that fail are logged but never queued for another attempt.
   */
  public static boolean exportXmlViewable(ImexReport aReport, String aPath, Iterator<XmlViewable> aIter, String aObjDesc, OutputHandler zipHandler) {
    return exportXmlViewable(aReport, aPath, aIter, aObjDesc, null, zipHandler);
  }

  /**
   * Also passes a null prefix, so the try-again branch of the private overload never runs from
   * here.
   */
  public static boolean exportXmlViewable(ImexReport aReport, String aPath, DBIdent dbIdent, List<String> aGuidList, String aObjDesc,
                                          int daoClassId, OutputHandler zipHandler) {
    return exportXmlViewable(aReport, aPath, dbIdent, aGuidList, aObjDesc, null, daoClassId, zipHandler);
  }

  /**
   * The report's session must be a Session with a resource bundle; each GUID is looked up with its
   * own transaction handler, so one failing object does not end the loop.
   */
  private static boolean exportXmlViewable(ImexReport aReport, String aPath, DBIdent dbIdent, List<String> aGuidList,
                                           String aObjDesc, String aPrefix, int daoClassId, OutputHandler zipHandler) {
    Session reportSession = (Session) aReport.getSession();
    CisResourceBundle rsrc = reportSession.getResourceBundle();

    int countProcessed = 0;
    ProcessInfo processInfo = reportSession.getFirstProcessInfo();
    Iterator<String> iter = aGuidList.iterator();
    while (iter.hasNext()) {
      String guidString = iter.next();
      countProcessed++;
      if (processInfo != null) {
        // A stop request ends the export at once and returns true; every other way out of this
        // loop returns false.
        if (processInfo.getShallStop()) {
          println(aReport, Level.INFO, "Process aborted");
          return true;
        }
        processInfo.setProgressDetail(countProcessed + " '" + aObjDesc + "' " + rsrc.get("progressExported"));
        processInfo.setProgressStatusLine(getProgressStatusString(rsrc, aReport));
      }

      TransactionHandler tha = null;
      boolean doTryAgain = false;
      try {
        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
        Query query = new QueryImpl(daoClassId);
        query.setFilter(FilterImpl.eq(2, guidString));
        XmlViewable dao = getFirst(dbIdent, tha, query, null, 0);
        exportXmlViewable(aReport, aPath, dao, aObjDesc, zipHandler);
      } catch (Exception ex) {
        logLogger.info("", ex);
        doTryAgain = true;
      } finally {
        if (tha != null) {
          // cleanup(false) runs before the retry decision; an exception recorded by the handler
          // queues the GUID as well as one thrown here, provided a prefix is set.
          tha.cleanup(false);
          if ((doTryAgain || tha.getException() != null) && aPrefix != null) {
            aReport.getTryAgainObjects().add(aPrefix + guidString);
          }
        }
      }
    }
    return false;
  }

  /**
   * Reads the first match through the base manager; a User result additionally gets its groups
   * resolved through the user manager with the same transaction handler.
   */
  private static DAO getFirst(DBIdent dbIdent, TransactionHandler parentHandler, Query query, Object[] params, int visitGroup) {
    BaseManager baseManager = ManagerService.getBaseManager();
    DAO result = (DAO) baseManager.getFirst(dbIdent, parentHandler, query, params, visitGroup);
    if (result instanceof User) {
      UserManager um = ManagerService.getUserManager();
      um.resolveUserGroupsOnRead(dbIdent, parentHandler, (User) result);
    }
    return result;
  }

  /**
   * Reads each identity through the given manager and exports it under its content path via
   * exportXmlViewable2; returns true only when the process is asked to stop.
   */
  public static boolean exportXmlViewable(ImexReport aReport, String aPath, DBIdent dbIdent, Manager manager,
                                          Iterator<ObjectIdentity> oidIter, String aObjDesc, String aPrefix, OutputHandler zipHandler) {
    Session reportSession = (Session) aReport.getSession();
    CisResourceBundle rsrc = reportSession.getResourceBundle();

    int countProcessed = 0;
    // A null iterator reports that no aObjDesc objects were found, while an empty one prints
    // nothing.
    if (oidIter != null) {
      ProcessInfo processInfo = reportSession.getFirstProcessInfo();
      while (oidIter.hasNext()) {
        // Counted before the stop check and before next(), so the progress number is one-based and
        // includes the object about to be read.
        countProcessed++;
        XmlViewable value = null;
        TransactionHandler tha = null;
        try {
          try {
            if (processInfo != null) {
              if (processInfo.getShallStop()) {
                println(aReport, Level.INFO, "Process aborted");

                return true;
              }

              processInfo.setProgressDetail(countProcessed + " '" + aObjDesc + "' " + rsrc.get("progressExported"));
              processInfo.setProgressStatusLine(getProgressStatusString(rsrc, aReport));
            }

            // The identity is consumed inside the try, so a failure on one object still moves the
            // iterator on and the loop continues.
            ObjectIdentity oid = oidIter.next();
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            // Each object gets its own transaction, begun before the read and released in the
            // inner finally whether the export succeeds or not.
            tha.beginIfFirst();
            value = (XmlViewable) manager.read(tha, oid, null);
            // exportXmlViewable2 only supports StandardContent and ContentGroup DAOs; any other
            // object throws UnsupportedOperationException, which the catch below treats as a
            // failed object.
            exportXmlViewable2(aReport, aPath, value, aObjDesc, zipHandler);
          } finally {
            TransactionHandlerUtils.cleanup(tha);
          }
        } catch (Exception ex) {
          databaseLogger.info("*** exportXmlViewable", ex);
          // Queued for retry only when a prefix is given and the read returned an object; a
          // failure inside manager.read leaves value null, so that object is only logged.
          if (aPrefix != null && value != null) {
            try {
              aReport.getTryAgainObjects().add(aPrefix + GuidHelper.getName(value));
            } catch (Exception ex2) {
              databaseLogger.info("*** exportXmlViewable {}{}", ex2, aPrefix, GuidHelper.getName(value));
            }
          }
        }
      }
      // A closing empty INFO line is written only when at least one object was visited.
      if (countProcessed > 0) {
        println(aReport, Level.INFO, "");
      }
    } else {
      println(aReport, Level.INFO, "no '" + aObjDesc + "' found");
    }
    return false;
  }


  /**
   * Same loop as the ObjectIdentity variant, but over objects already loaded, with no transaction
   * opened here, and using the GUID-named layout of the single-object exportXmlViewable.
   */
  public static boolean exportXmlViewable(ImexReport aReport, String aPath, Iterator<? extends XmlViewable> aIter, String aObjDesc,
                                          String aPrefix, OutputHandler zipHandler) {
    Session reportSession = (Session) aReport.getSession();
    CisResourceBundle rsrc = reportSession.getResourceBundle();

    int countProcessed = 0;
    if (aIter != null) {
      ProcessInfo processInfo = reportSession.getFirstProcessInfo();
      while (aIter.hasNext()) {
        countProcessed++;
        XmlViewable value = null;
        try {
          if (processInfo != null) {
            if (processInfo.getShallStop()) {
              println(aReport, Level.INFO, "Process aborted");

              return true;
            }

            processInfo.setProgressDetail(countProcessed + " '" + aObjDesc + "' " + rsrc.get("progressExported"));
            processInfo.setProgressStatusLine(getProgressStatusString(rsrc, aReport));

          }
          // next() runs inside the try, so an element that fails to load is logged and the loop
          // moves on to hasNext again.
          value = aIter.next();
          exportXmlViewable(aReport, aPath, value, aObjDesc, zipHandler);
        } catch (Exception ex) {
          databaseLogger.info("*** exportXmlViewable", ex);
          if (aPrefix != null && value != null) {
            try {
              aReport.getTryAgainObjects().add(aPrefix + GuidHelper.getName(value));
            } catch (Exception ex2) {
              databaseLogger.info("*** exportXmlViewable {}{}", ex2, aPrefix, GuidHelper.getName(value));
            }
          }
        }
      }
      if (countProcessed > 0) {
        println(aReport, Level.INFO, "");
      }
    } else {
      println(aReport, Level.INFO, "no '" + aObjDesc + "' found");
    }
    return false;
  }

  /**
   * Names the output after the object's GUID and hands it to write; returns nothing, and write
   * reports success or failure.
   */
  public static void exportXmlViewable(ImexReport aReport, String aPath, XmlViewable aRepr, String aObjDesc, OutputHandler zipHandler) {
    try {

      String path;
      if (zipHandler == null) {
        // File mode builds aPath/GUID.xml through FileAccessUtils; package mode builds the same
        // name with "/" and normalises the separators through getZIPpath.
        File file = FileAccessUtils.createFile(new File(aPath), new String[]{GuidHelper.getName(aRepr) + ".xml"});
        path = file.getPath();
      } else {
        path = getZIPpath(aPath + "/" + GuidHelper.getName(aRepr) + ".xml");
      }
      write(aReport, aRepr, zipHandler, path);
    } catch (NullPointerException npex) {
      logLogger.trace("", npex);
      println(aReport, Level.INFO, "no '" + aObjDesc + "' found");
    }
  }

  public static void exportXmlViewable2(ImexReport aReport, String aPath, XmlViewable aRepr, String aObjDesc, OutputHandler zipHandler) {
    try {
      // The name comes from the object's content path rather than its GUID, so the files follow
      // the content tree; the result goes through getZIPpath in file mode too.
      String xmlViewablePath = getXmlViewablePath((DAO) aRepr);
      File file = new File(aPath, xmlViewablePath + ".xml");
      write(aReport, aRepr, zipHandler, getZIPpath(file.getPath()));
    } catch (NullPointerException npex) {
      logLogger.trace("", npex);
      println(aReport, Level.INFO, "no '" + aObjDesc + "' found");
    }
  }

  private static String getXmlViewablePath(DAO dao) {
    String path = null;
    // Only DAO class ids 36 and 41 have a path; any other id throws UnsupportedOperationException,
    // which the NullPointerException handler in exportXmlViewable2 does not catch.
    switch (dao.getDAOClassId()) {
      case 36: // StandardContent
        path = BAO.StandardContent().getFullPath((StandardContent) dao);
        break;
      case 41: // ContentGroup
        path = ((ContentGroup) dao).getPath();
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return path;
  }


  /**
   * Returns 0 when BasicStringTool.isNegative judges the property value negative and 1 otherwise;
   * an unset property takes aDefault.
   */
  private static int getImexDefaultValue(String aProperty, String aDefault) {
    String expStr = SysProp.getProperty(aProperty, aDefault);
    if (BasicStringTool.isNegative(expStr))
      return 0;
    return 1;
  }

  public static AttributeImexInfo getDefaultAttributeImexInfo() {

    // All three flags default to "yes", so each becomes 1 unless it is configured to a negative
    // value.
    int exp = getImexDefaultValue("reddot.imex.attribute.export", "yes");
    int imp = getImexDefaultValue("reddot.imex.attribute.import", "yes");
    int dbimp = getImexDefaultValue("reddot.imex.attribute.deletebeforeimport", "yes");

    return BAO.AttributeImexInfo().newAttributeImexInfo("unused path", exp, imp, dbimp);
  }


  /**
   * Updates the numberOfObjects in the ImexReport-Object
   */
  protected static void incObjects(ImexReport aReport) {
    // A null report is allowed and simply not counted.
    if (aReport != null) {
      aReport.incObjects();
    }
  }

  /**
   * Make a String for statusbar showing the number of Errors and warnings found
   *
   * @param aRsrc
   */

  public static String getProgressStatusString(CisResourceBundle aRsrc, ImexReport aReport) {
    // Builds the status line from the report's error and warning counts and their localized
    // labels; with 2 errors and 5 warnings it is the fixed prefix, then "2", the errors label, " /
    // ", "5" and the warnings label.
    return "\uf777<br\uf777>" + aReport.getErrors() + " " + aRsrc.get("progressErrors") + " / " + aReport.getWarnings() + " " +
        aRsrc.get("progressWarnings");
  }

  /**
   * Fills lvs from an exported metadata XML by scanning it line by line instead of parsing a DOM.
   * The text of each localizedvalue element whose locale is already a key in lvs is stored into
   * that locale's TextData.
   */
  public static void readTextFromXmlMetadata(IoletSession session, ImexReport report, InputHandler inputHandler, File file, ContentLocalizedValueSet lvs) {
    try {
      String buffAsString = "";
      if (inputHandler == null) {
        // From disk, the encoding is detected from the raw bytes, with UTF-8 as the fallback; a
        // package entry is always decoded as UTF-8.
        if (file.exists()) {
          byte[] buff = FileUtils.getSourceCode(file);
          String encoding = EncodingHelper.determineBestEncodingXml(ByteBuffer.wrap(buff), "UTF-8", 1);
          buffAsString = new String(buff, encoding);
        } else {
          // A missing file is reported, and the scan then runs over an empty string and changes
          // nothing.
          println(session, report, Level.ERROR, "File not found : '" + file.getPath() + "'");
        }
      } else {
        InputStream in = null;
        try {
          String zipPath = getZIPpath(file.getPath());
          if (inputHandler.exists(zipPath)) {
            in = inputHandler.getInputStream(zipPath);
            buffAsString = FileUtils.getSourceCode(in, "UTF-8");
          } else {
            println(session, report, Level.ERROR, "Zip File not found : '" + zipPath + "'");
          }
        } finally {
          IOUtils.closeQuietly(in);
        }
      }


      BufferedReader reader = new BufferedReader(new StringReader(buffAsString));
      // lineOffset holds the indentation width of the first content line and is reused to strip
      // the same indentation from later lines; -1 means it is not set yet.
      int state = 0; // 0: looking for localizedvalue tag, 1: checking for xmlcontentdata/CDATA start, 2: reading content text
      int lineOffset = -1;
      String locale = null; // Locale LocValue tag
      String line;
      line = ReadLineLimiter.readLine(reader, -1);
      StringBuilder locValue = null;
      boolean xmlContentData = false;
      boolean cdata = false;
      while (line != null) {
        String locvalueElement;
        int locvalueElementStart, locvalueElementEnd;
        switch (state) {
          case 0:
            // The start tag must sit on one line, followed by a space, and only attributes on that
            // same line are searched for locale.
            locvalueElementStart = line.indexOf("<rde-idea:localizedvalue ");
            if (locvalueElementStart != -1) {
              locvalueElement = line.substring(locvalueElementStart + "<rde-idea:localizedvalue ".length());
              locale = null;
              // Splitting on space, '=' and '>' leaves the value with its quotes, e.g. locale="de"
              // gives the tokens locale and "de", and the first and last characters are then cut
              // to give de.
              StringTokenizer st = new StringTokenizer(locvalueElement, " =>");
              while (locale == null && st.hasMoreTokens()) {
                String token = st.nextToken();
                if ("locale".equals(token)) {
                  locale = st.nextToken();
                  locale = locale.substring(1, locale.length() - 1); //cut quotes
                }
              }
              // Locales that are not already keys in lvs are skipped: the element is ignored and
              // state stays 0.
              if (locale != null && lvs.locvaluesContainsKey(locale)) {
                state = 1;
                locValue = new StringBuilder();
                lineOffset = -1;
              }
            }
            break;

          case 1:
            // The line right after the start tag decides the format; an xmlcontentdata start tag
            // means content begins on the next line, which is read here at once.
            xmlContentData = line.contains("<rde-xmaps:xmlcontentdata");
            if (xmlContentData) {
              line = ReadLineLimiter.readLine(reader, -1);
              if (line == null) {
                break;
              }
              int cdataPos = line.indexOf("<![CDATA[");
              if (cdataPos != -1) {
                // A CDATA opener counts only when nothing but whitespace precedes it on its line,
                // and the text after it becomes the first content line; otherwise any "<![CDATA["
                // on the line stays part of the text.
                cdata = line.substring(0, cdataPos).trim().length() == 0;
                if (cdata) {
                  line = line.substring(cdataPos + "<![CDATA[".length());
                }
              }
            }
            // No break follows, so the current line is handled as content by case 2 straight away.
            state = 2;
          // falls through
          case 2:
            // On the line holding the end tag, any text before the tag is not added to the
            // content.
            locvalueElementEnd = line.indexOf("</rde-idea:localizedvalue>");
            if (locvalueElementEnd != -1) {
              state = 0;
              // The lookup uses the locale read from the start tag; locales that map to no
              // TextData are skipped.
              TextData td = (TextData) lvs.locvaluesGet(locale);
              if (td != null) {
                String content = locValue.toString();
                // The closing xmlcontentdata tag and, for CDATA, the last "]]>" are cut from the
                // collected text; lastIndexOf keeps earlier occurrences inside the text itself.
                if (xmlContentData) {
                  int xmlContentDataEnd = content.lastIndexOf("</rde-xmaps:xmlcontentdata>");
                  if (xmlContentDataEnd != -1) {
                    content = content.substring(0, xmlContentDataEnd);
                  }
                }
                if (cdata) {
                  int cdataEnd = content.lastIndexOf("]]>");
                  if (cdataEnd != -1) {
                    content = content.substring(0, cdataEnd);
                  }
                }
                BAO.TextData().setText(td, content);
              }
            } else {
              // lineOffset is fixed on the first content line as the index of its first '<', or 0
              // if it has none, e.g. "    <p>x" gives 4.
              if (lineOffset == -1) {
                lineOffset = line.indexOf('<');
                if (lineOffset == -1) {
                  lineOffset = 0;
                }
              }
              // Later lines lose that many leading characters only when they are all whitespace:
              // with offset 4, "      <b>" becomes "  <b>", while "ab<b>" is kept whole.
              int cutPos = Math.min(lineOffset, line.length());
              String lineStart = line.substring(0, cutPos).trim();
              // Lines are joined with "\n" and no trailing newline is added.
              if (locValue.length() > 0) {
                locValue.append("\n");
              }
              if (lineStart.length() == 0) {
                locValue.append(line.substring(cutPos)); // strip the indentation
              } else {
                locValue.append(line); // keep the whole line
              }
            }
            break;
        }
        line = ReadLineLimiter.readLine(reader, -1);
      }
    } catch (Exception rdex) {
      contentLogger.trace("In ExportImportHelper.readBlobFromExternalFile", rdex);
      println(session, report, Level.ERROR, "failed! ('" + rdex.toString() + "')");
    }
  }

  /**
   * Converts the separators through FileNames to the neutral form used for package entry names, so
   * file paths and entry names compare alike.
   */
  public static String getZIPpath(String path) {
    return FileNames.convertToConsistentNeutralFileSeparator(path);
  }

  /**
   * Message for a missing file: with a key, path and key are joined by the neutral separator, e.g.
   * ("pkg", "a.bin", true) names pkg, separator, a.bin, and says the data could not be read.
   */
  public static String fileNotFound(String path, String key, boolean isData) {
    StringBuilder buffer = new StringBuilder();
    if (isData) {
      buffer.append("The data could not be read - the file '");
    } else {
      buffer.append("The metadata could not be read - the file '");
    }
    if (key == null) {
      buffer.append(path);
    } else {
      buffer.append(path).append(BasicPFS.NEUTRAL_FILE_SEPARATOR).append(key);
    }
    buffer.append("' is missing in the transportpackage.");
    return buffer.toString();
  }

  /**
   * Uses the same path rule for general read errors; isData only switches the closing sentence
   * between data and metadata.
   */
  public static String fileError(String path, String key, boolean isData) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("An error occured while importing the file: '");
    if (key == null) {
      buffer.append(path);
    } else {
      buffer.append(path).append(BasicPFS.NEUTRAL_FILE_SEPARATOR).append(key);
    }
    if (isData) {
      buffer.append("'. The data could not be read.");
    } else {
      buffer.append("'. The metadata could not be read.");
    }
    return buffer.toString();
  }

}
