package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.staging.ImexReport;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helper methods for importing and exporting transport packages.
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class TransportPackageImExHelper {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

  /**
   * print the relevant nodes of the document
   * 
   * @param element
   */
  private static String buildDigest(Element element) {
    // Print the name of the element.
    StringBuilder builder = new StringBuilder(element.getNodeName());

    // Print out the element's attributes.
    if (element.hasAttributes()) {
      builder.append("\n\tattr:");

      Map<String, String> nameValue = new TreeMap<>(); // sorted by nature
      NamedNodeMap map = element.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
        Node attr = map.item(i);
        nameValue.put(attr.getNodeName(), attr.getNodeValue());
      }

      for (Map.Entry<String, String> entry : nameValue.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        builder.append(key).append('=').append(value);
      }
    }

    if (element.hasChildNodes()) {
      // Print elements, Text, CDATA within this element.
      builder.append("\n\tchildren:");
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
        switch (child.getNodeType()) {
        case Node.ELEMENT_NODE:
          Element e = (Element) child;
          builder.append(buildDigest(e));
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          if (!BasicStringTool.isEmptyString(child.getNodeValue())) {
            builder.append(child.getNodeValue());
          }
          break;
        default:
          // the following child types are ignored!
          break;

        }
      }
    }

    return builder.toString();
  }

  /**
   * Build a digest of the XML file using SHA-256.
   * 
   * However, do not include the node <code>digest</code>. The existing one has to be removed from the xml object first.
   * 
   * @param document
   */
  public static String buildDigest(Document document) {
    Element docElement = document.getDocumentElement();
    final String seed = "Reddot for ever!";
    String result = buildDigest(docElement);
    // cleanup to get rid of opaque blanks and CR
    result = result.replaceAll("\\s*", "");
    result = DigestHandler.createSHA256Digest(result, seed);
    return result;
  }

  /**
   * Generate a XML definition of an user attribute compatible to a user transport package item.
   * 
   * @param attr attribute, which should be serialized in XML
   * @param decrypt decrypt encrypted properties of the attribute
   * 
   * @return XML definition of the given user attribute as String
   */
  public static String userAttributeToXml(Attribute attr, boolean decrypt) {
    final Document doc = DOMHelper.newDocument();

    DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setExportDecrypted(decrypt);
    Element attrXml = externalizer.toXml(attr, doc);

    doc.appendChild(attrXml);
    DOMHelper.addRdeNamespaces(doc.getDocumentElement());
    doc.getDocumentElement().setAttribute("version", BuildNumber.getVERSION_OF_EXPORT());
    final String digest = buildDigest(doc);
    doc.getDocumentElement().setAttribute("digest", digest);
    String metadataXmlStr = DOMHelper.prettyPrint(doc);
    return metadataXmlStr;
  }

  public static Document getAttrXml(Session session, Attribute attr, boolean decrypt) {
    final Document result = DOMHelper.newDocument();

    final DBXmlImEx externalizer = new DBXmlImEx();
    externalizer.setDatabase(DBIdent.RDEMASTER, null);
    externalizer.setExportDecrypted(decrypt);
    Element element = externalizer.toXml(attr, result);
    result.appendChild(element);
    DOMHelper.addRdeNamespaces(result.getDocumentElement());
    result.getDocumentElement().setAttribute("version", BuildProperties.getBuildNumber());
    final String digest = buildDigest(result);
    result.getDocumentElement().setAttribute("digest", digest);
    return result;
  }

  /**
   * Parse the xml definition of a transport item
   * 
   * @param s The definition of a user relevant attribute in XML
   */
  public static Attribute xmlToUserAttribute(String s) {
    s = s.trim();
    final Document doc = ExportImportHelper.getDocumentFromString(s);
    if (doc.getDocumentElement().hasAttribute("digest")) {
      final String digest = doc.getDocumentElement().getAttribute("digest");
      doc.getDocumentElement().removeAttribute("digest");
      // the digest was built before the serializer declared the root element's own namespace
      doc.getDocumentElement().removeAttribute("xmlns:rde-idea");
      final String docDigest = buildDigest(doc);
      if (!docDigest.equals(digest)) {
        throw new SecurityException("Document has been manipulated.");
      }
    }

    final Attribute result = (Attribute) new DBXmlImEx().fromXml(doc.getDocumentElement());
    return result;
  }

  /**
   * Get the name for an entry in the zipped import/export file. All entries matching that prefix are assigned to this transport item
   * 
   * @param itemTypeName
   */
  public static String getZipEntryPrefix(String itemTypeName, int itemNo) {
    final String result = itemTypeName + "/item-" + TransportPackageHelper.get5DigitsFormattedInt(itemNo) + "/";
    return result;
  }

  /**
   * Write the metadata of the given transport item to the given output handler
   * 
   * @param transportItem The transport item of interest
   * @param outputHandler output handler
   * @param pathPrefix folder
   * @throws IOException
   */
  public static void writeItemMetadata(TransportItem transportItem, de.elvotec.xmaps.transport.OutputHandler outputHandler, String pathPrefix) throws IOException {
    final Attribute itemMetadataAttr = transportItem.getMetadata();
    final String itemMetadataXml = userAttributeToXml(itemMetadataAttr, false);
    outputHandler.write(pathPrefix + "item-metadata.xml", itemMetadataXml, "UTF-8");
  }

  /**
   * Read the metadata of the given entry from the given input handler
   * 
   * @param pathPrefix
   * @param entryName
   * @param inputHandler
   * @return the metadata for the given entry
   */
  public static Attribute getTransportItemMetadata(String pathPrefix, String entryName, InputHandler inputHandler) {
    Attribute result = null;

    InputStream in = null;
    try {

      in = inputHandler.getInputStreamItemMetadata(pathPrefix + "/" + entryName + "/" + "item-metadata.xml");
      String metadataXml = FileUtils.getSourceCode(in, "UTF-8");
      result = xmlToUserAttribute(metadataXml);
    } catch (Exception e) {
      logger.info("Unexpected exception while reading metadata of transport item '{}'", e, entryName);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return result;
  }

  /**
   * Build the name of a log file, which will record all operation during import or export
   * 
   * @param session in order to get the current login name
   * @param export export or import
   * @return the name of the log file ranging from trpackage_import_superuser_20070608_135554.log to trpackage_export_superuser_20070608_135554.log while yyyyMMdd_HHmmss stands for
   *         the year, month, day, hour, minute and second of the moment where the import or export was started by the user
   */
  public static String getLogFileName(Session session, boolean export) {
    final String currentDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    final String result = "trpackage_" + ((export) ? "export" : "import") + "_" + session.getLogin() + "_" + currentDate + ".log";
    return result;
  }

  /**
   * Get the directory, where the exported transport packages are stored
   * 
   * @return dir
   */
  public static File getExportDir() {
    File result = new File(FileNames.getShareDir(), "transportpackages");
    if (!result.exists()) {
      result.mkdirs();
    }
    return result;
  }

  /**
   * Store the report of the given importer in the report of the given session
   * 
   * @param session Session, where the report will be appended.
   * @param imexReport importer
   */
  public static void copyImexReportToReport(Session session, String processInfoKey, ImexReport imexReport) {
    copyImexReportToReport(session, processInfoKey, imexReport, false);
  }

  /**
   * Store the report of the given importer in the report (resp. error report) of the given session
   * 
   * @param session session, where the report will be appended (or the error report, if a line starts with ERR
   * @param imexReport importer
   * @param isReportError report is copied to the error report otherwise only to the default report
   */
  public static void copyImexReportToReport(Session session, String processInfoKey, ImexReport imexReport, boolean isReportError) {
    final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
    final List<String> list = imexReport.getReport();
    final int pos = "ERR ".length();
    for (String str : list) {
      if (isReportError && str.startsWith("ERR ")) {
        processInfo.addToErrorReport(str.substring(pos));
      } else {
        processInfo.addToReport(str);
      }
    }
  }

  public static boolean isEncryptionEnabled(de.elvotec.xmaps.transport.OutputHandler handler) {
    boolean encryptionEnabled = false;
    if (handler instanceof ZipEncryptionOutputHandler) {
      encryptionEnabled = ((ZipEncryptionOutputHandler) handler).isEncryptionEnabled();
    }
    return encryptionEnabled;
  }

  public static boolean isDecryptionEnabled(de.elvotec.xmaps.transport.InputHandler handler) {
    boolean decryptionEnabled = false;
    if (handler instanceof ZipDecryptionInputHandler) {
      decryptionEnabled = true;
    }
    return decryptionEnabled;
  }

  /**
   * Extracts files from zip by zipEntry to file
   */
  public static void extractFiles(TransportItemContext context, String zipPath, Session session, File rootFile) {
    de.elvotec.xmaps.transport.InputHandler inputHandler = context.getInputHandler();
    try (InputStream in = inputHandler.getInputStream(zipPath)) {
      if (in != null && inputHandler.exists(zipPath)) {

        File outFileTemp = FileAccessUtils.createFile(rootFile.getParentFile(), rootFile.getName() + ".tmp");
        logger.info("extract files: rootFile={}, zipPath={}, outFile={} ", rootFile, zipPath, outFileTemp);
        boolean copied = false;
        try {
          org.apache.commons.io.FileUtils.forceMkdir(rootFile.getParentFile());
          try (OutputStream out = DSIOMonitorUtils.newOutputStream(outFileTemp)) {
            IOUtils.copy(in, out);
            out.flush();
          }
          copied = true;
        } finally {
          if (copied && rootFile.exists() && !org.apache.commons.io.FileUtils.deleteQuietly(rootFile)) {
            logger.warn("TransportPackageImExHelper.extractFiles: can not overwrite file: {}", rootFile);
          }
          if (copied) {
            outFileTemp.renameTo(rootFile);
          }
        }
      } else {

        for (String zipEntry : inputHandler.getChildren(zipPath, ".*")) {
          logger.info("extract files: rootFile={}, zipPath={}, zipEntry={} ", rootFile, zipPath, zipEntry);
          final String fileName = zipEntry.substring(zipPath.length() + 1);
          if (!zipEntry.endsWith(BasicPFS.NEUTRAL_FILE_SEPARATOR)) {
            File outFile = FileAccessUtils.createFile(rootFile, fileName);
            File outFileTemp = FileAccessUtils.createFile(rootFile, fileName + ".tmp");
            boolean copied = false;
            try (InputStream zipInputStream = inputHandler.getInputStream(zipEntry)) {
              if (zipInputStream != null) {
                org.apache.commons.io.FileUtils.forceMkdir(outFileTemp.getParentFile());

                try (OutputStream out = DSIOMonitorUtils.newOutputStream(outFileTemp)) {
                  IOUtils.copy(zipInputStream, out);
                  out.flush();
                }
                copied = true;
              }
              String processInfoKey = context.getProcessInfoKey();
              final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
              processInfo.addToReport(outFile.getAbsolutePath() + " - written");
            } catch (IOException e) {
              logger.warn("Exception thrown trying to obtain input stream for Zip Entry={}", e, zipEntry);
            } finally {
              if (copied && outFile.exists() && !org.apache.commons.io.FileUtils.deleteQuietly(outFile)) {
                logger.warn("TransportPackageImExHelper.extractFiles: can not overwrite file: {}", outFile);
              }
              if (copied) {
                outFileTemp.renameTo(outFile);
              }
            }
          } else {
            File outFile = FileAccessUtils.createFile(rootFile, fileName);
            org.apache.commons.io.FileUtils.forceMkdir(outFile);
          }
        }
      }
    } catch (IOException e) {
      logger.warn("Exception thrown trying to obtain input stream for Zip Entry={}", e, zipPath);
    }
  }

  public static de.elvotec.xmaps.transport.ZipInputHandler getZipInputHandler(Session session, File file) {
    de.elvotec.xmaps.transport.ZipInputHandler zipInputHandler;

    @SuppressWarnings("unchecked")
    Map<String, de.elvotec.xmaps.transport.ZipInputHandler> zips = (Map<String, de.elvotec.xmaps.transport.ZipInputHandler>) session.getValue("transportpackage.zip.cache");
    if (zips == null) {
      zips = new HashMap<>();
      session.putValue("transportpackage.zip.cache", (Serializable) zips);
    }
    zipInputHandler = zips.get(file.getAbsolutePath());
    if (zipInputHandler == null) {
      try {
        zipInputHandler = new de.elvotec.xmaps.transport.ZipInputHandler(file);
        zipInputHandler.init();
        zips.put(file.getAbsolutePath(), zipInputHandler);
      } catch (IOException ex) {
        logger.warn("", ex);
      }
    }

    return zipInputHandler;
  }

  public static InputStream getInputStreamMetadata(Session session, File file, String entry) throws IOException {
    InputStream result = getZipInputHandler(session, file).getInputStreamItemMetadata(entry);
    return result;
  }

  public static Properties isTransportPackageEncrypted(Session session, String zipArchiveName) throws IOException {
    Properties props = null;
    File file = getExportPath(zipArchiveName);
    if (file.exists()) {
      InputStream inputStream = getInputStreamMetadata(session, file, "package-metadata/package.key.properties");
      if (inputStream != null) {
        props = new Properties();
        props.load(inputStream);
      }
    }
    return props;
  }

  public static boolean containsZipEntryMetadata(Session session, String fileName, String entryName) throws IOException {
    boolean result = false;
    File file = new File(fileName);
    if (file.exists()) {
      result = getInputStreamMetadata(session, file, entryName) != null;
    }
    return result;
  }

  public static File getExportPath(String zipArchiveName) {
    return FileAccessUtils.createFile(getExportDir(), zipArchiveName);
  }

}
