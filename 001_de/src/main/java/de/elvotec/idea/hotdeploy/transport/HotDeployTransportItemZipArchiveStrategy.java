/*
 * Writes a hot-deployment point into a transport package and reads it back. Export fetches the
 * point's attribute through an iolet request, then writes the item metadata and the attribute XML
 * under the entry prefix taken from the context. When the item asks for resources and every
 * deployment point is a file location, it also copies the directories and files behind those
 * points. Import reads that XML from a prefix built from the package entry name and lets the item
 * apply it. Aborts and failures go to the process report and the item report instead of being
 * thrown.
 */
package de.elvotec.idea.hotdeploy.transport;

import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.hotdeploy.HotdeployUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeployTransportItemZipArchiveStrategy implements TransportItemStrategy {

  /**
   * Every caught failure in this class is logged here and then reported on the item.
   */
  private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

  /**
   * Resource entries are named with this prefix plus the deployment point's position, e.g. entry0,
   * entry1.
   */
  public static final String ENTRY_PREFIX = "entry";

  @Override
  public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
    String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
    HotDeployTransportItem item = (HotDeployTransportItem) transportItem;
    String hdName = item.getAlias();
    boolean exportResources = item.isExportResources();

    // export HotDeploy DeploymentPoints
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, "GetHotDeploymentPointAttributes", hdName);
    try {
      // The response value is the point's attribute; when it is null the export writes nothing and
      // reports FAILED below.
      IoletResponse response = session.handleRequest(request);
      Attribute hdAttr = (Attribute) response.getValue();
      if (hdAttr != null) {
        HotDeploymentConfig config = HotdeployUtils.newHotDeploymentConfig(hdAttr.getName(),
            new AttributeParameterHandler(hdAttr, AttributeConstants.Source.USER));
        List<String> classpathes = new ArrayList<String>();
        InlineFunctionParser parser = TransportPackageHelper.createInlineFunctionParser(session, item.getAlias());
        // Inline expressions in each deployment point are expanded by a parser bound to this
        // alias, so the scheme checks and file lookups below see the resolved locations.
        for (String classpath : config.getDeploymentPoints()) {
          classpathes.add(parser.replaceInlineExpression(classpath));
        }
        // This is decided before anything is written, so a single non-file point suppresses all
        // resource export while the attribute XML is still written.
        boolean resourcesCanBeExported = resourcesCanBeExported(classpathes);
        /**
         * meta data
         */
        OutputHandler outputHandler = context.getOutHandler();
        TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
        /**
         * HotDeploy attribute
         */
        String attrXmlStr = TransportPackageImExHelper.userAttributeToXml(hdAttr,
            TransportPackageImExHelper.isEncryptionEnabled(outputHandler));
        // From here on the prefix includes data and a separator. The XML therefore lands at prefix
        // + data + separator + alias.xml, and the resource entries are placed below that same data
        // folder.
        zipEntryPrefix = zipEntryPrefix + "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR;
        outputHandler.write(zipEntryPrefix + hdName + ".xml", attrXmlStr, "UTF-8");
        item.addToReport(session, HotDeployTransportPackageHelper.getHotDeployInfoLine(hdName), context, false);
        /**
         * HotDeploy resources
         */
        if (exportResources) {
          if (resourcesCanBeExported) {
            exportResources(session, classpathes, zipEntryPrefix, outputHandler, context, (HotDeployTransportItem) transportItem);
          }
        }
      } else {
        item.addToReport(session, HotDeployTransportPackageHelper.getHotDeployInfoLine(hdName) + " - FAILED", context,
            true);
      }
    } catch (Exception e) {
      // Any failure, including a failed iolet request or a write error, ends this item's export
      // with an EXCEPTION report line instead of propagating.
      transport_packagesLogger.warn("Thrown attempting to export an HotDeployment Point", e);
      item.addToReport(session, HotDeployTransportPackageHelper.getHotDeployInfoLine(hdName) + " - EXCEPTION", context,
          true);
    }
  }

  private void exportResources(Session session, List<String> classpathes, String zipEntryPrefix,
      OutputHandler handler, TransportItemContext context, HotDeployTransportItem transportItem) {
    if (classpathes != null) {
      // Position counter for entry names. It advances for every point, including skipped or
      // failing ones, so entryN always belongs to the Nth deployment point.
      int index = 0;

      final String processInfoKey = context.getProcessInfoKey();
      ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

      for (String classpath : classpathes) {
        // Checked before each point, so a stop request ends the loop before the next point and
        // adds an abort message to the process report.
        if (processInfo.getShallStop()) {
          CisResourceBundle rsrc = session.getResourceBundle();
          processInfo.addToReport(rsrc.get("strMsgProcessAborted"));
          break;
        }
        try {
          URI uri = new URI(classpath);
          // Only file URIs are turned into local files; a point that does not exist on disk is
          // skipped without any report.
          if (uri.getScheme().equals("file")) {
            File file = new File(uri);
            if (file.exists()) {
              // For example, the third point gives prefix + entry2. A directory adds a trailing
              // separator and holds its files by relative path, while a single file becomes
              // exactly that entry.
              String newZipEntryPrefix = zipEntryPrefix + ENTRY_PREFIX + index;
              if (file.isDirectory()) {
                exportDirectory(session, file, file, newZipEntryPrefix + BasicPFS.NEUTRAL_FILE_SEPARATOR, handler,
                    context, transportItem);
              } else if (file.isFile()) {
                exportArchiveFile(session, file, newZipEntryPrefix, handler, context, transportItem);
              }
            }
          }
        } catch (URISyntaxException e) {
          e.printStackTrace(Console.ignore);
          transportItem.addToReport(session, "hotdeployment classpat=" + classpath + " - EXCEPTION", context, true);
        }
        index++;
      }
    }
  }

  private void exportDirectory(Session session, File root, File parent, String zipEntryPrefix, OutputHandler handler,
      TransportItemContext context, HotDeployTransportItem transportItem) {

    final String processInfoKey = context.getProcessInfoKey();
    ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

    // Walks the tree depth first; root stays fixed through the recursion, so every file is named
    // relative to the point's top directory.
    for (File child : FileHandler.decorate(parent).listFiles()) {
      if (child.isFile()) {
        String rootAbsPath = root.getAbsolutePath() + BasicPFS.NEUTRAL_FILE_SEPARATOR;
        String absPath = child.getAbsolutePath();
        // Cuts off the root path and the separator after it by length; for example, root
        // /app/classes and file /app/classes/x/A.class give x/A.class.
        String partialPath = absPath.substring(rootAbsPath.length());
        InputStream in = null;
        try {
          processInfo.addToReport(child.getAbsolutePath() + " - exported");

          // The stop check comes after the exported line but before the write, so the last file
          // named in the report is not written. Return leaves only this recursion level, and each
          // enclosing level stops at its next file when it checks again.
          if (processInfo.getShallStop()) {
            CisResourceBundle rsrc = session.getResourceBundle();
            processInfo.addToReport(rsrc.get("strMsgProcessAborted"));
            return;
          }

          in = DSIOMonitorUtils.newInputStream(child);
          // The relative path goes through FileNames conversion before it is appended to the
          // prefix, and the handler receives processInfo along with the stream.
          handler.write(zipEntryPrefix + FileNames.convertToConsistentNeutralFileSeparator(partialPath), in,
              processInfo);
        } catch (FileNotFoundException e) {
          // A failing file is logged and reported, and the walk continues with the next entry.
          transport_packagesLogger.warn("Thrown accessing file={}", e, child);
          transportItem.addToReport(session, "hotdeployment file not found path=" + absPath + " - EXCEPTION", context,
              true);
        } catch (IOException e) {
          transport_packagesLogger.warn("Thrown accessing file={}", e, child);
          transportItem.addToReport(session, "hotdeployment file path=" + absPath + " - EXCEPTION", context, true);
        } finally {
          IOUtils.closeQuietly(in);
        }
      } else if (child.isDirectory()) {
        // Subdirectories recurse with the same root and prefix, so nested files keep their
        // subfolder path inside the entry.
        exportDirectory(session, root, child, zipEntryPrefix, handler, context, transportItem);
      }
    }
  }

  private void exportArchiveFile(Session session, File classpath, String zipEntryPrefix, OutputHandler handler,
      TransportItemContext context, HotDeployTransportItem transportItem) {
    InputStream in = null;
    try {
      final String processInfoKey = context.getProcessInfoKey();
      ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

      processInfo.addToReport(classpath.getAbsolutePath() + " - exported");
      in = DSIOMonitorUtils.newInputStream(classpath);
      // Unlike exportDirectory, the stop check follows the write, so the whole file is written
      // even when a stop was requested.
      handler.write(zipEntryPrefix, in, processInfo);

      if (processInfo.getShallStop()) {
        CisResourceBundle rsrc = session.getResourceBundle();
        processInfo.addToReport(rsrc.get("strMsgProcessAborted"));
      }

      // Closed explicitly after a successful write; the finally block closes it again quietly on
      // the failure paths.
      in.close();
    } catch (MalformedURLException e) {
      transport_packagesLogger.warn("Thrown creating URL for classpath={}", e, classpath);
      transportItem.addToReport(session, "hotdeployment file path=" + classpath.getAbsolutePath() + " - EXCEPTION",
          context, true);
    } catch (IOException e) {
      transport_packagesLogger.warn("Thrown creating InputStream for URL for classpath={}", e, classpath);
      transportItem.addToReport(session, "hotdeployment file path=" + classpath.getAbsolutePath() + " - EXCEPTION",
          context, true);
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * Purely textual check on the expanded points. It returns true only if each point starts with
   * "file", and true for an empty list; one point such as http:... makes it false.
   */
  private boolean resourcesCanBeExported(List<String> classpathes) {
    boolean result = true;
    for (String classpath : classpathes) {
      if (!classpath.startsWith("file")) {
        result = false;
        break;
      }
    }
    return result;
  }

  @Override
  public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
    TransportItemImportResult result = null;
    HotDeployTransportItem item = (HotDeployTransportItem) transportItem;
    String hdName = item.getAlias();
    String itemNo = (String) context.get("rde.trpackage.packageEntryName");
    // For a package entry name n, the XML is read from hotdeployment + separator + n + separator +
    // data + separator + alias.xml.
    String zipEntryPrefix = "hotdeployment" + BasicPFS.NEUTRAL_FILE_SEPARATOR + itemNo;
    InputHandler inputHandler = context.getInputHandler();
    InputStream in = null;
    try {
      in = inputHandler.getInputStream(zipEntryPrefix + BasicPFS.NEUTRAL_FILE_SEPARATOR + "data"
          + BasicPFS.NEUTRAL_FILE_SEPARATOR + hdName + ".xml");
      String importXml = FileUtils.getSourceCode(in, "UTF-8");
      Attribute hdAttr = TransportPackageImExHelper.xmlToUserAttribute(importXml);
      // Stores this item's package folder, ending with a separator, under the same key that
      // exportItem reads its prefix from; the key is set before importObject runs.
      context.put("rde.trpackage.entryPrefix", zipEntryPrefix + BasicPFS.NEUTRAL_FILE_SEPARATOR);
      result = item.importObject(session, hdAttr, context);
    } catch (Exception e) {
      transport_packagesLogger.warn("Cannot restore HotDeployment Point from zip archive", e);
      item.addToReport(session, HotDeployTransportPackageHelper.getHotDeployInfoLine(hdName) + " - EXCEPTION", context,
          true);
    } finally {
      IOUtils.closeQuietly(in);
    }
    return result;
  }
}
